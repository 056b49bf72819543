/*
 * Maps a named title and its data groups between a JCR node and a JSON-detectable model.
 * getInstance reads only the name from the node and takes the DataGroup models from the caller.
 * copyPropertiesToNode writes the name, a value array built from caller-supplied group nodes, and
 * an id string taken from the model's own list.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class Title extends BaseModel {

    private String name;
    /**
     * Starts as an empty list, so getDataGroupIds gives "" on a fresh title; setDataGroups may
     * later replace it with null.
     */
    private List<DataGroup> dataGroups = new ArrayList<DataGroup>();

    /**
     * Returns null for a null node; otherwise the groups come only from the parameter, never from
     * the node.
     */
    public static Title getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
        Title title = null;
        if (node != null) {
            title = new Title();
            setSystemProperties(node, title);
            title.setName(NodeUtils.getString(node, "name"));
            title.setDataGroups(dataGroups);
        }
        return title;
    }

    public static void copyPropertiesToNode(Title title, Node node, List<Node> dataGroups) throws RepositoryException {
        node.setProperty(NodeUtils.getName("name"), title.getName());
        node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
        node.setProperty(NodeUtils.getName("dataGroupIds"), title.getDataGroupIds());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Sorts in place and returns the same reference, or null for null input. Names are trimmed and
     * null becomes "", so unnamed titles sort first; comparison is case-sensitive, so "Zoo"
     * precedes "apple".
     */
    public static List<Title> sortByName(List<Title> titles) {
        if (titles != null) {
            Collections.sort(titles, new Comparator<Title>() {
                @Override
                public int compare(Title o1, Title o2) {
                    String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
                    String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return titles;
    }

    public void setDataGroups(List<DataGroup> dataGroups) {
        this.dataGroups = dataGroups;
    }

    public List<DataGroup> getDataGroups() {
        return dataGroups;
    }

    @JsonIgnore
    public String getDataGroupIds() {
        // Joins each group's string form with single spaces; a null or empty list gives "".
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }

}
