package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.EmergencyContacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.api.inbound.EmergencyContactApiRequest;
import au.com.priritra.bamboo.model.api.pub.EmergencyContactsApi;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * EmergencyContact business logic
 */
public interface EmergencyContactService {

	/**
	 * Saves the {@link EmergencyContact}
	 */
	void save(EmergencyContact emergencyContact);

	/**
	 * Saves the {@link Item} on the {@link EmergencyContact}
	 */
	void save(String emergencyContactId, Item item);

	/**
	 * Deletes the {@link EmergencyContact}
	 */
	void delete(EmergencyContact emergencyContact);

	/**
	 * Renames the {@link EmergencyContact}
	 */
	void rename(String name, EmergencyContact emergencyContact);

	/**
	 * Deletes the {@link Item} on the {@link EmergencyContact} 
	 */
	void delete(Item item);

	/**
	 * Finds the {@link EmergencyContact} by id
	 */
	EmergencyContact findById(String id);

	/**
	 * Finds all {@link EmergencyContact}
	 */
	List<EmergencyContact> findAll();

	/**
	 * Finds {@link EmergencyContacts} by search criteria
	 */
	EmergencyContacts findEmergencyContacts(SearchCriteria searchCriteria);

	/**
	 * Finds all {@link Item}
	 */
	Items findAllItemsById(String id);

	/**
	 * Checks to see if any domain objects hold weak references to the EmergencyContact
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Finds {@link EmergencyContactsApi} for a device
	 */
	EmergencyContactsApi findEmergencyContactsApi(SearchCriteria searchCriteria);
	
	/**
	 * Finds {@link EmergencyContacts} for a device using Person's datagroups
	 */
	List<EmergencyContact> findEmergencyContactsInDataGroups(List<DataGroup> dataGroups);

	/**
	 * Saves full set of {@link EmergencyContactApiRequest.EmergencyContactApi}
	 */
	void save(List<EmergencyContactApiRequest.EmergencyContactApi> emergencyContacts);

	/**
	 * Deletes full set of {@link EmergencyContactApiRequest.EmergencyContactApi} based on externalKey
	 */
	void deleteByExternalId(List<EmergencyContactApiRequest.EmergencyContactApi> apiContacts);
	
	/**
	 * Finds the EmergencyContact by external key
	 */
	EmergencyContact findByExternalId(String externalKey);
	
}
