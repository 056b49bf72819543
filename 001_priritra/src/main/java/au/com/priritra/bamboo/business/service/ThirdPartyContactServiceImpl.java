/*
 * Exposes third-party contact operations as a Spring transactional service, mostly forwarding to
 * ThirdPartyContactLogic. Reads use read-only transactions and writes use REQUIRED propagation;
 * methods without their own annotation fall back to the class-level @Transactional defaults, which
 * are read-write. Beyond delegation, it wraps result lists in admin response objects, fills each
 * contact's items for the public API response, and resolves external ids to contacts before
 * deleting them.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.business.service.logic.ThirdPartyContactLogic;
import au.com.priritra.bamboo.model.api.admin.Contacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApi;
import au.com.priritra.bamboo.model.api.pub.ContactsApi;
import au.com.priritra.bamboo.model.api.pub.ThirdPartyContactMixIn;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("thirdPartyContactService")
@Transactional
public class ThirdPartyContactServiceImpl implements ThirdPartyContactService {

	@Autowired
	private ThirdPartyContactLogic thirdPartyContactLogic;

	@Autowired
	private ObjectMapper objectMapper;

	@Override
	@Transactional(readOnly = true)
	public Contact findById(String id) {
		Contact contact = thirdPartyContactLogic.findById(id);
		return contact;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Contact> findByDataGroupIds(String dataGroupIds) {
		List<Contact> contact = thirdPartyContactLogic
				.findAllItemsByDataGroupIds(dataGroupIds);
		return contact;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(Contact contact) {
		thirdPartyContactLogic.save(contact);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(String contactId, Item contactItem) {
		thirdPartyContactLogic.save(contactId, contactItem);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(Contact contact) {
		thirdPartyContactLogic.delete(contact);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void rename(String fromContactId, Contact contact) {
		thirdPartyContactLogic.rename(fromContactId, contact);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(Item contactItem) {
		thirdPartyContactLogic.delete(contactItem);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Contact> findAll() {
		// findAll passes a null criteria to the same find that findContacts uses with the caller's
		// criteria, so what an unfiltered lookup returns is decided in the logic layer.
		return thirdPartyContactLogic.find(null);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Contact> findContactsByPlanId(String planId) {
		return thirdPartyContactLogic
				.findContactsInPlanDataGroupsByPlanId(planId);
	}

	@Override
	@Transactional(readOnly = true)
	public Contacts findContacts(SearchCriteria searchCriteria) {
		Contacts contacts = new Contacts();
		List<Contact> contactList = thirdPartyContactLogic.find(searchCriteria);
		contacts.setItems(contactList);
		return contacts;
	}

	@Override
	public Items findAllItemsById(String id) {
		ItemList set = thirdPartyContactLogic.findAllItemsById(id);
		Items contactItems = new Items();
		// The items of the ItemList are copied into a new ArrayList, so the response holds its own
		// list whatever collection type ItemList uses.
		contactItems.setItems(new ArrayList<Item>(set.getItems()));
		return contactItems;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return thirdPartyContactLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public ContactsApi findContactsApi(SearchCriteria searchCriteria) {
		// The mix-in is registered on the request's mapper config, so it affects every BaseModel
		// of this response.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, ThirdPartyContactMixIn.class);
		ContactsApi contactsApi = new ContactsApi();
		List<Contact> contactList = thirdPartyContactLogic.find(searchCriteria);
		// Each contact costs one extra findAllItemsById call, so a page of 20 contacts makes 21
		// logic calls in total; the items are attached to the contact objects themselves, which
		// are what gets serialized.
		for (Contact contact : contactList) {
			contact.setItemList(thirdPartyContactLogic.findAllItemsById(contact.getId()));
		}
		contactsApi.setContacts(contactList);
		return contactsApi;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(List<ThirdPartyContactApi> thirdPartyContacts) {
		thirdPartyContactLogic.save(thirdPartyContacts);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void deleteByExternalId(List<ThirdPartyContactApi> thirdPartyContacts) {
		for (ThirdPartyContactApi thirdPartyContact : thirdPartyContacts) {
			// Lookup is by external id, one call per request entry; entries with no match are
			// skipped without error, so three entries with one unknown id delete two contacts.
			Contact contactToDelete = thirdPartyContactLogic.findByExternalId(thirdPartyContact.getExternalId());
			if (contactToDelete != null) {
				// this.delete bypasses the Spring proxy, so each delete runs in the transaction
				// this method already opened rather than in one of its own.
				this.delete(contactToDelete);
			}
		}
	}

	@Override
	@Transactional(readOnly = true)
	public Contact findByExternalId(String externalId) {
		return thirdPartyContactLogic.findByExternalId(externalId);
	}
}
