/*
 * Spring service for external key contacts that forwards persistence and queries to
 * ExternalKeyContactLogic within transactions, and uses ScenarioLogic for one lookup. Contacts and
 * their items are saved and deleted through separate overloads, and findAllItemsById copies a
 * contact's items into an Items container. The two findContacts overloads draw on different
 * sources. The String overload loads a Scenario and returns its external key contacts, while the
 * SearchCriteria overload searches the contacts and wraps the result in Contacts. findAllItemsById
 * and hasWeakReferences have no method-level annotation, so they run under the class-level
 * @Transactional defaults.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ExternalKeyContactService;
import au.com.priritra.bamboo.business.service.logic.ExternalKeyContactLogic;
import au.com.priritra.bamboo.business.service.logic.ScenarioLogic;
import au.com.priritra.bamboo.model.api.admin.Contacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("externalKeyContactService")
@Transactional
public class ExternalKeyContactServiceImpl implements ExternalKeyContactService {	
	/**
	 * Does storage and query work for contacts and their items.
	 */
	@Autowired
	private ExternalKeyContactLogic externalKeyContactLogic;
	/**
	 * Used only by findContacts(String), to reach a scenario's contacts.
	 */
	@Autowired
	private ScenarioLogic scenarioLogic;

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#findById(
	 * java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true)
	public Contact findById(final String id) {
		// Returns whatever the logic finds for this id, without changing it.
		final Contact contact = externalKeyContactLogic.findById(id);
		return contact;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#save(au.
	 * com.deloitte.bamboo.model.jcr.Contact)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final Contact contact) {	
		// Saves the contact itself; items go through save(String, Item).
		this.externalKeyContactLogic.save(contact);		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#rename(java
	 * .lang.String, au.com.priritra.bamboo.model.jcr.Contact)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(final String fromContactId, final Contact contact) {		
		// The existing id and the contact are handed to the logic unchanged.
		this.externalKeyContactLogic.rename(fromContactId, contact);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#save(java
	 * .lang.String, au.com.priritra.bamboo.model.jcr.Item)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final String contactId, final Item contactItem) {
		// Saves one item under the contact with the given id.
		this.externalKeyContactLogic.save(contactId, contactItem);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#delete(au.
	 * com.deloitte.bamboo.model.jcr.Contact)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final Contact contact) {
		// Deletes the contact entity; the Item overload below deletes one item only.
		this.externalKeyContactLogic.delete(contact);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#delete(au.
	 * com.deloitte.bamboo.model.jcr.Item)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final Item contactItem) {
		this.externalKeyContactLogic.delete(contactItem);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#findAll()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<Contact> findAll() {
		// Passes null criteria to the same find that findContacts(SearchCriteria) uses.
		return externalKeyContactLogic.find(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#
	 * findContacts(java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true)
	public List<au.com.priritra.bamboo.model.jcr.Contact> findContacts(
			final String scenarioId) {
		// Loads the scenario by id and returns its external key contacts directly, without running
		// a contact search.
		final Scenario scenario = scenarioLogic.findById(scenarioId);
		return scenario.getExternalKeyContacts();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#
	 * findContacts(au.com.priritra.bamboo.model.searchcriteria.SearchCriteria)
	 */
	@Override
	@Transactional(readOnly = true)
	public Contacts findContacts(final SearchCriteria searchCriteria) {
		// Wraps the logic's search result in the Contacts container.
		final Contacts contacts = new Contacts();
		final List<au.com.priritra.bamboo.model.jcr.Contact> contactList = externalKeyContactLogic
				.find(searchCriteria);
		contacts.setItems(contactList);
		return contacts;
	}

	/**
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#findAllItemsById(java.lang.String)
	 */
	@Override
	public Items findAllItemsById(final String id) {
		// The logic's item collection is copied into a new ArrayList in iteration order, so the
		// returned Items has its own list.
		final ItemList set = externalKeyContactLogic.findAllItemsById(id);
		final Items contactItems = new Items();
		contactItems.setItems(new ArrayList<au.com.priritra.bamboo.model.jcr.Item>(set.getItems()));
		return contactItems;
	}

	/**
	 * @see au.com.priritra.bamboo.business.ExternalKeyContactService#hasWeakReferences(java.lang.String)
	 */
	@Override
	public boolean hasWeakReferences(final String id) {
		// Delegated check with no method-level transaction annotation.
		return externalKeyContactLogic.hasWeakReferences(id);
	}

}
