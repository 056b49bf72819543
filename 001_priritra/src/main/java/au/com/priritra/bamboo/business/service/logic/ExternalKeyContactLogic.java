/*
 * Contract for external key contacts stored as Contact records. It covers saving and deleting
 * contacts and their items, renaming, looking them up by node, id, ids or search criteria,
 * checking weak references, and loading a contact's items onto it.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import javax.jcr.Node;

public interface ExternalKeyContactLogic {

    void save(Contact externalKeyContact);
    
    void save(String externalKeyContactId, Item externalKeyContactItem);

    void delete(Contact externalKeyContactId);

    void rename(String externalKeyContactId, Contact newExternalKeyContactId);

    void delete(Item externalKeyContact);

    Contact getInstanceWithRef(Node node);

    Contact findById(String id);

    List<Contact> findByIds(String[] ids);

    List<Contact> find(SearchCriteria searchCriteria);
    
    ItemList findAllItemsById(String id);

    boolean hasWeakReferences(String id);
    
    /**
     * Fills in the given contact's item list in place instead of returning it.
     */
    void setItems(Contact extKeyContact);

}
