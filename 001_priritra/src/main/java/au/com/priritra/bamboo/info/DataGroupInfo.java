/*
 * Declares storage for DataGroup objects and for keeping a person's data group membership up to
 * date.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

public interface DataGroupInfo {

    public void save(DataGroup dataGroup);

    public void delete(DataGroup dataGroup);

    public Node findById(String id);

    public Node findByName(String name);

    public Node findByExternalId(String externalId);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    /**
     * The caller supplies the JCR Session, so the nodes returned belong to that caller's session.
     */
    public List<Node> convert(Session session, List<DataGroup> dataGroups);

    /**
     * Removal takes only a person id, while adding takes the whole Person object.
     */
    public void removePersonFromDatagroups(String personId);

    public void addPersonToDataGroups(Person person);

}
