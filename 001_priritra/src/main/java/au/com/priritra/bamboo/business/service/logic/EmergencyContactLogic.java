/*
 * Declares emergency contact operations: saving a contact, a person's contact item or a list of
 * inbound API records; deleting by contact, by item or by the external ids in API records; and
 * renaming. It also declares lookups by id, ids, search criteria, external id or data groups,
 * building a contact with its references from a node, listing all items for an id, a
 * weak-reference check, and collecting the ids of affected persons.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.EmergencyContactApiRequest;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface EmergencyContactLogic {
    void save(EmergencyContact emergencyContact);

    void save(String personId, Item contactItem);

    void delete(final EmergencyContact emergencyContact);

    void rename(final String fromId, final EmergencyContact newContact);

    void delete(Item emergencyContactItem);

    EmergencyContact getInstanceWithRef(Node emergencyContactNode);

    EmergencyContact findById(final String id);

    List<EmergencyContact> findByIds(String[] ids);

    List<EmergencyContact> find(final SearchCriteria searchCriteria);

    ItemList findAllItemsById(final String id);

    boolean hasWeakReferences(String id);

    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);

    List<EmergencyContact> findEmergencyContactsInDataGroups(List<DataGroup> dataGroups);

    void save(List<EmergencyContactApiRequest.EmergencyContactApi> emergencyContactApi);

    EmergencyContact findByExternalId(String externalId);

    void deleteByExternalId(List<EmergencyContactApiRequest.EmergencyContactApi> emergencyContactApi);
}
