package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Contacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Contact business logic
 */
public interface ExternalKeyContactService {

	/**
	 * Saves the {@link Contact}
	 */
	void save(Contact contact);

	/**
	 * Saves the {@link Item} on the {@link Contact}
	 */
	void save(String emergencyContactId, Item item);

	/**
	 * Deletes the {@link Contact}
	 */
	void delete(Contact contact);

	/**
	 * Renames the {@link Contact}
	 */
	void rename(String name, Contact contact);

	/**
	 * Deletes the {@link Item} on the {@link Contact} 
	 */
	void delete(Item item);

	/**
	 * Finds the {@link Contact} by id
	 */
	Contact findById(String id);

	/**
	 * Finds all {@link Contact}
	 */
	List<Contact> findAll();

	/**
	 * Finds {@link Contact} by externalKey
	 */
	List<Contact> findContacts(String id);

	/**
	 * Finds {@link Contacts} by search criteria
	 */
	Contacts findContacts(SearchCriteria searchCriteria);

	/**
	 * Finds all {@link Item}
	 */
	Items findAllItemsById(String id);

	/**
	 * Checks to see if any domain objects hold weak references to the Contact
	 */
	boolean hasWeakReferences(String id);
	

}
