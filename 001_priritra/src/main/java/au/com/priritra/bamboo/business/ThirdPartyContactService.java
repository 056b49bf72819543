/*
 * Declares operations over Contact entities and their child Item entities. Contacts can be saved,
 * renamed and deleted, and a child can be saved under a parent id or deleted. Contacts are looked
 * up by id, external id, data group ids or plan id. Searches return either the admin Contacts
 * wrapper or the public ContactsApi. Inbound ThirdPartyContactApi lists are saved in bulk or
 * deleted by external id.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Contacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApi;
import au.com.priritra.bamboo.model.api.pub.ContactsApi;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface ThirdPartyContactService {

    void save(Contact contact);

    void rename(String newContactId, Contact newContact);

    void save(String parentId, Item child);

    void delete(Contact contact);

    void delete(Item child);

    Contact findById(String id);

    List<Contact> findAll();

    List<Contact> findByDataGroupIds(String dataGroupIds);

    List<Contact> findContactsByPlanId(String planId);

    Contacts findContacts(SearchCriteria searchCriteria);

    Items findAllItemsById(String id);

    boolean hasWeakReferences(String id);

    ContactsApi findContactsApi(SearchCriteria searchCriteria);

    void save(List<ThirdPartyContactApi> contacts);

    void deleteByExternalId(List<ThirdPartyContactApi> contact);

    Contact findByExternalId(String id);
}
