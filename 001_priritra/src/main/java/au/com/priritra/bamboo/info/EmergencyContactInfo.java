/*
 * Declares storage for EmergencyContact objects and their child Item entries, returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface EmergencyContactInfo {

    public void save(EmergencyContact emergencyContact);

    /**
     * This overload pairs an id with an Item, unlike save(EmergencyContact), which takes the whole
     * object.
     */
    public void save(String id, Item item);

    public void delete(EmergencyContact emergencyContact);

    public void delete(Item item);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    /**
     * Takes DataGroup objects rather than ids, unlike ContactInfo, which takes the ids as one
     * String.
     */
    public NodeIterator findEmergencyContactsInDataGroups(List<DataGroup> dataGroups);

    public Node findByExternalId(String externalId);

}
