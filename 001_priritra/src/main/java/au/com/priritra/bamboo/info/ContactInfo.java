/*
 * Declares storage for Contact objects and their child Item entries, returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ContactInfo {

    public void save(Contact contact);

    /**
     * This overload pairs an id with an Item, unlike save(Contact), which takes the whole object.
     */
    public void save(String id, Item item);

    public void delete(Contact contact);

    public void delete(Item item);

    public Node findById(String id);

    /**
     * Search here also needs a node id beside the criteria, unlike the plain find in most other
     * interfaces.
     */
    public NodeIterator find(SearchCriteria searchCriteria, String nodeId);

    public boolean hasWeakReferences(String id);

    /**
     * Data group ids come in as one String, not a list.
     */
    public NodeIterator findByDatagroupIds(String datagroupIds, String nodeId);

    public Node findByExternalId(String externalId);

}
