/*
 * Holds the list of people an alert is assigned to, read from and written to a JCR node.
 * getInstance attaches a person list the caller has already resolved. copyPropertiesToNode writes
 * the matching person nodes as one multi-value assignTo property.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public class MandatoryAlert extends BaseModel {

    private static final long serialVersionUID = -1234530114857255371L;

    private List<Person> assignTo = new ArrayList<Person>();

    /**
     * @param node
     *            the node.
     * @param mandatoryAlertList
     *            the mandatory alert list.
     * @throws RepositoryException
     */
    public static MandatoryAlert getInstance(Node node, List<Person> mandatoryAlertList) throws RepositoryException {
        // Returns null for a null node. The person list is kept by reference, not copied.
        MandatoryAlert mag = null;
        if (node != null) {
            mag = new MandatoryAlert();
            setSystemProperties(node, mag);
            mag.setAssignTo(mandatoryAlertList);
        }
        return mag;
    }

    /**
     * @return the assignTo
     */
    public List<Person> getAssignTo() {
        return assignTo;
    }

    /**
     * @param assignTo
     *            the assignTo to set
     */
    public void setAssignTo(List<Person> assignTo) {
        this.assignTo = assignTo;
    }

    /**
     * @param mandatoryAlert
     *            the mandatory alert.
     * @param node
     *            the node.
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(MandatoryAlert mandatoryAlert, Node node, List<Node> personNodeList)
            throws RepositoryException {
        // A null or empty node list writes an empty Value array instead. Saving with no people
        // therefore replaces assignTo with an empty value rather than keeping the old assignment.
        if (personNodeList != null && !personNodeList.isEmpty()) {
            NodeUtils.setProperty(node, NodeUtils.getName("assignTo"), NodeUtils.getValueArray(personNodeList));
        } else {
            NodeUtils.setProperty(node, NodeUtils.getName("assignTo"), new Value[0]);
        }
    }
}
