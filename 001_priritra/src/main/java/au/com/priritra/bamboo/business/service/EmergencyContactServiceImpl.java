/*
 * Spring service for emergency contacts that forwards persistence, lookups and bulk inbound
 * updates to EmergencyContactLogic within transactions. Contacts and their items are handled
 * separately: single items are saved or deleted through their own overloads, and findAllItemsById
 * copies a contact's items into an Items container. findEmergencyContactsApi builds the public
 * view. It registers a Jackson mix-in for BaseModel on the injected mapper, then, for each contact
 * found, copies its bean properties into an EmergencyContactApi and attaches that contact's items.
 * findAllItemsById, hasWeakReferences and findEmergencyContactsInDataGroups have no method-level
 * annotation, so they run under the class-level @Transactional defaults.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.service.logic.EmergencyContactLogic;
import au.com.priritra.bamboo.model.api.admin.EmergencyContacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.api.inbound.EmergencyContactApiRequest;
import au.com.priritra.bamboo.model.api.pub.EmergencyContactApi;
import au.com.priritra.bamboo.model.api.pub.EmergencyContactMixIn;
import au.com.priritra.bamboo.model.api.pub.EmergencyContactsApi;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * EmergencyContactServiceImpl service class used to execute all operations
 * related to the EmergencyContact. Some basic operations are getting the
 * emergency contact by id, finding all the emergency contacts, save/delete an
 * emergency contact.
 * 
 */
@Service("emergencyContactService")
@Transactional
public class EmergencyContactServiceImpl implements EmergencyContactService {
	
	/**
	 * This is a shared injected mapper. Within a request, mix-ins registered on its serialization
	 * config shape that request's response alone.
	 */
	@Autowired
	private ObjectMapper objectMapper;
	
	/**
	 * Does all storage and query work for contacts and their items.
	 */
	@Autowired
	private EmergencyContactLogic emergencyContactLogic;

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.EmergencyContactService#findById(java
	 * .lang.String)
	 */
	@Override
	@Transactional(readOnly = true)
	public EmergencyContact findById(final String id) {
		final EmergencyContact emergencyContact = emergencyContactLogic.findById(id);
		return emergencyContact;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.EmergencyContactService#save(au.com.priritra
	 * .bamboo .model.jcr.EmergencyContact)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final EmergencyContact emergencyContact) {		
		// Saves the contact itself; single items go through save(String, Item).
		this.emergencyContactLogic.save(emergencyContact);		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.EmergencyContactService#rename(java.lang.String
	 * , au.com.priritra .bamboo.model.jcr.EmergencyContact)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(final String emergencyContactId, final EmergencyContact newEmergencyContact) {
		// The existing id and the new contact object are handed to the logic unchanged.
		this.emergencyContactLogic.rename(emergencyContactId, newEmergencyContact);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.EmergencyContactService#save(java.lang.String,
	 * au.com.priritra .bamboo.model.jcr.Item)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final String emergencyContactId, final Item emergencyContactItem) {
		// Saves one item under the contact with the given id.
		this.emergencyContactLogic.save(emergencyContactId, emergencyContactItem);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.EmergencyContactService#delete(au.com.priritra
	 * .bamboo.model .jcr.EmergencyContact)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final EmergencyContact emergencyContact) {
		// Deletes the contact entity; the Item overload below deletes one item only.
		this.emergencyContactLogic.delete(emergencyContact);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.EmergencyContactService#delete(au.com
	 * .deloitte.bamboo .model.jcr.Item)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final Item emergencyContactItem) {
		this.emergencyContactLogic.delete(emergencyContactItem);
	}

	/**
	 * @see au.com.priritra.bamboo.business.EmergencyContactService#findAll()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<EmergencyContact> findAll() {
		// Passes null criteria to the same find that findEmergencyContacts uses.
		return emergencyContactLogic.find(null);
	}
	
	/**
	 * @see
	 * au.com.priritra.bamboo.business.EmergencyContactService#findEmergencyContacts(
	 * au.com.priritra.bamboo
	 * .model.searchcriteria.SearchCriteria)
	 */
	@Override
	@Transactional(readOnly = true)
	public EmergencyContacts findEmergencyContacts(final SearchCriteria searchCriteria) {
		// Wraps the logic's search result in the EmergencyContacts container.
		EmergencyContacts emergencyContacts = new EmergencyContacts();
		final List<EmergencyContact> emergencyContactList = emergencyContactLogic.find(searchCriteria);
		emergencyContacts.setItems(emergencyContactList);
		return emergencyContacts;
	}

	/**
	 * @see au.com.priritra.bamboo.business.EmergencyContactService#findAllItemsById(java.lang.String)
	 */
	@Override
	public Items findAllItemsById(final String id) {
		// The logic's item collection is copied into a new ArrayList in iteration order, so the
		// returned Items has its own list.
		final ItemList set = emergencyContactLogic.findAllItemsById(id);
		final Items emergencyContactItems = new Items();
		emergencyContactItems.setItems(new ArrayList<Item>(set.getItems()));
		return emergencyContactItems;
	}
	
	/**
	 * @see au.com.priritra.bamboo.business.EmergencyContactService#hasWeakReferences(java.lang.String)
	 */
	@Override
	public boolean hasWeakReferences(final String id) {
		// Delegated check with no method-level transaction annotation.
		return emergencyContactLogic.hasWeakReferences(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.EmergencyContactService#findEmergencyContactsApi(
	 * au.com.priritra.bamboo
	 * .model.searchcriteria.SearchCriteria)
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Transactional(readOnly = true)
	public EmergencyContactsApi findEmergencyContactsApi(final SearchCriteria searchCriteria) {	
		// This uses the deprecated Jackson 1 mix-in API, hence the suppressed warning. The mix-in
		// is added to the request's mapper config, so it is registered again on every call.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, EmergencyContactMixIn.class);
		// The container and list are filled in the loop below, and the list is attached once at
		// the end.
		EmergencyContactsApi emergencyContactsApi = new EmergencyContactsApi();
		final List<EmergencyContactApi> emergencyContactApiList = new ArrayList<EmergencyContactApi>();
		
		// One item lookup runs per contact found, so the work grows with the number of matches.
		final List<EmergencyContact> emergencyContactList = emergencyContactLogic.find(searchCriteria);
		for(EmergencyContact emergencyContact : emergencyContactList){			
			ItemList itemList = emergencyContactLogic.findAllItemsById(emergencyContact.getId());
			EmergencyContactApi emergencyContactApi = new EmergencyContactApi();
			// copyProperties copies each property that is readable on the contact and writable on
			// EmergencyContactApi under the same name. Items are then set from the logic's lookup
			// rather than copied.
			BeanUtils.copyProperties(emergencyContact, emergencyContactApi);
			emergencyContactApi.setItems(itemList.getItems());
			emergencyContactApiList.add(emergencyContactApi);
		}	
		emergencyContactsApi.setEmergencyContacts(emergencyContactApiList);
		return emergencyContactsApi;
	}

	@Override
	public List<EmergencyContact> findEmergencyContactsInDataGroups(List<DataGroup> dataGroups) {
		List<EmergencyContact> emergencyContacts = new ArrayList<EmergencyContact>();
		// Returns the list the logic finds for the given data groups.
		emergencyContacts = emergencyContactLogic.findEmergencyContactsInDataGroups(dataGroups);
		return emergencyContacts;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final List<EmergencyContactApiRequest.EmergencyContactApi> emergencyContacts) {
		// The whole batch of inbound records is saved in one REQUIRED transaction, so a runtime
		// exception escaping the logic rolls back the entire batch.
		this.emergencyContactLogic.save(emergencyContacts);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void deleteByExternalId(List<au.com.priritra.bamboo.model.api.inbound.EmergencyContactApiRequest.EmergencyContactApi> emergencyContacts) {
		// The inbound records are passed to the logic unchanged, inside one transaction for the
		// batch.
		this.emergencyContactLogic.deleteByExternalId(emergencyContacts);
	}

	@Override
	@Transactional(readOnly = true)
	public EmergencyContact findByExternalId(final String externalId) {
		// Read-only lookup by external id, delegated to the logic.
		return emergencyContactLogic.findByExternalId(externalId);
	}

}
