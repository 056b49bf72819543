/*
 * Implements ExternalKeyContactLogic on top of externalKeyContactInfo. Contacts saved through
 * save(Contact) are tagged with type "EXTERNAL_KEY_CONTACT", and find passes that same type to the
 * search. Nodes become Contact objects through Contact.getInstance without their items; setItems
 * attaches the items afterwards through findAllItemsById. Checked RepositoryException is rethrown
 * as RuntimeException.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ContactInfo;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "externalKeyContactLogic")
@Transactional
public class ExternalKeyContactLogicImpl implements ExternalKeyContactLogic {

	@Autowired
	private ContactInfo externalKeyContactInfo;
	
	@Override
	public void save(Contact externalKeyContact) {
		// The type is set on every save through this method, replacing any type the caller set.
		externalKeyContact.setType("EXTERNAL_KEY_CONTACT");
		externalKeyContactInfo.save(externalKeyContact);
	}
	
	@Override
	public void save(String externalKeyContactId, Item externalKeyContactItem) {
		externalKeyContactInfo.save(externalKeyContactId, externalKeyContactItem);
	}

	@Override
	public void delete(Contact externalKeyContact) {
		externalKeyContactInfo.delete(externalKeyContact);
	}

	/**
	 * Only the first and last names are copied. The loaded contact is saved straight through
	 * externalKeyContactInfo, so its stored type and other fields stay as they were.
	 */
	@Override
	public void rename(String fromExternalKeyContactId, Contact newExternalKeyContact){
		Contact externalKeyContact = findById(fromExternalKeyContactId);
		externalKeyContact.setFirstName(newExternalKeyContact.getFirstName());
		externalKeyContact.setLastName(newExternalKeyContact.getLastName());
		externalKeyContactInfo.save(externalKeyContact);
	}
	
	@Override
	public void delete(Item externalKeyContactItem){
		externalKeyContactInfo.delete(externalKeyContactItem);
	}
	
	/**
	 * Maps the node alone; items are not loaded here, and setItems must be called to attach them.
	 */
	@Override
	public Contact getInstanceWithRef(Node node) {
		try{
			Contact externalKeyContact = Contact.getInstance(node);
			return externalKeyContact;
		}catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}
	
	/**
	 * A null or empty id returns null without a lookup.
	 */
	@Override
	public Contact findById(String id) {
		Contact externalKeyContact = null;
		if (StringUtils.isNotEmpty(id)) {
			Node node = externalKeyContactInfo.findById(id);
			externalKeyContact = getInstanceWithRef(node);
		}
		return externalKeyContact;
	}

	/**
	 * Does one lookup per id, so the list keeps the array's order and length.
	 */
	@Override
	public List<Contact> findByIds(String[] ids) {
		List<Contact> externalKeyContactList = new ArrayList<Contact>();
		for (String id : ids) {
			Node node = externalKeyContactInfo.findById(id);
			Contact externalKeyContact = getInstanceWithRef(node);
			externalKeyContactList.add(externalKeyContact);
		}
		return externalKeyContactList;
	}

	/**
	 * The type string restricts the search to contacts saved as external key contacts.
	 */
	@Override
	public List<Contact> find(SearchCriteria searchCriteria) {
		List<Contact> externalKeyContacts = new ArrayList<Contact>();
		try{
			NodeIterator nodeIterator = externalKeyContactInfo.find(searchCriteria, "EXTERNAL_KEY_CONTACT");
			while (nodeIterator.hasNext()) {
				Node node = (Node) nodeIterator.next();
				externalKeyContacts.add(Contact.getInstance(node));
			}
			return externalKeyContacts;
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public ItemList findAllItemsById(String contactId) {
		try {
			Node contactNode = externalKeyContactInfo.findById(contactId);
			ItemList set = ItemList.getInstance(contactNode);
			return set;
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return externalKeyContactInfo.hasWeakReferences(id);
	}
	
	/**
	 * The contact must already have an id; its items are fetched by that id and set on it.
	 */
	@Override
	public void setItems(Contact extKeyContact){
		ItemList set = findAllItemsById(extKeyContact.getId());
		extKeyContact.setItemList(set);
	}
}
