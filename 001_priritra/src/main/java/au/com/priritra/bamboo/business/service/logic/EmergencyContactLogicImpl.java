/*
 * Manages emergency contacts by passing persistence to emergencyContactInfo and turning repository
 * nodes into EmergencyContact objects whose data groups are loaded through dataGroupLogic. Every
 * read path ends in getInstanceWithAllRef, so contacts returned here always carry their resolved
 * data groups. The batch save(List) walks the request entries in order. For each entry it matches
 * an existing contact by external id or creates a new one, writes it, and then replaces its items.
 * The groups assigned by earlier entries are handed on to later ones. Checked RepositoryException
 * is rethrown as an unchecked RuntimeException.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.EmergencyContactInfo;
import au.com.priritra.bamboo.model.api.inbound.EmergencyContactApiRequest;
import au.com.priritra.bamboo.model.api.inbound.ItemApi;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "emergencyContactLogic")
@Transactional
public class EmergencyContactLogicImpl implements EmergencyContactLogic {
	
	private static final Log LOG = LogFactory.getLog(EmergencyContactLogicImpl.class);

	@Autowired
	private EmergencyContactInfo emergencyContactInfo;
	
	@Autowired
	private DataGroupLogic dataGroupLogic;
	
	@Override
	public void save(EmergencyContact emergencyContact) {
		emergencyContactInfo.save(emergencyContact);
	}
		
	@Override
	public void save(String emergencyContactId, Item emergencyContactItem) {
		emergencyContactInfo.save(emergencyContactId, emergencyContactItem);		
	}

	@Override
	public void delete(EmergencyContact emergencyContact) {
		emergencyContactInfo.delete(emergencyContact);
	}
	
	/**
	 * Only the description is copied from newEmergencyContact. The stored contact keeps the id
	 * fromEmergencyContactId and its other fields, including data groups, and is saved back as
	 * loaded.
	 */
	@Override
	public void rename(String fromEmergencyContactId, EmergencyContact newEmergencyContact){
		EmergencyContact emergencyContact = findById(fromEmergencyContactId);
		emergencyContact.setDescription(newEmergencyContact.getDescription());
		emergencyContactInfo.save(emergencyContact);
	}
	
	@Override
	public void delete(Item emergencyContactItem){
		emergencyContactInfo.delete(emergencyContactItem);
	}

	/**
	 * Goes through the same full mapping as the finders, so a caller holding a node also gets its
	 * data groups resolved.
	 */
	@Override
	public EmergencyContact getInstanceWithRef(Node node) {
		EmergencyContact emergencyContact = getInstanceWithAllRef(node);	
		return emergencyContact;
	}
	
	/**
	 * A null or empty id returns null without touching storage. Otherwise the result is null when
	 * the lookup yields no node.
	 */
	@Override
	public EmergencyContact findById(String id) {
		EmergencyContact emergencyContact = null;
		if (StringUtils.isNotEmpty(id)) {
			Node node = emergencyContactInfo.findById(id);
			emergencyContact = getInstanceWithAllRef(node);	
		}
		return emergencyContact;
	}
	
	/**
	 * Does one lookup per id in array order, so the list has the same length as ids. An id with no
	 * node adds a null entry at that position.
	 */
	@Override
	public List<EmergencyContact> findByIds(String[] ids) {
		List<EmergencyContact> emergencyContactList = new ArrayList<EmergencyContact>();
		for (String id : ids) {
			Node node = emergencyContactInfo.findById(id);
			EmergencyContact emergencyContact = getInstanceWithAllRef(node);
			emergencyContactList.add(emergencyContact);
		}
		return emergencyContactList;	
	}
	
	/**
	 * Each node from the query is mapped with its data groups, in iterator order.
	 */
	@Override
	public List<EmergencyContact> find(SearchCriteria searchCriteria) {
		List<EmergencyContact> emergencyContacts = new ArrayList<EmergencyContact>();
		NodeIterator nodeIterator = emergencyContactInfo.find(searchCriteria);
		while (nodeIterator.hasNext()) {
			Node node = (Node) nodeIterator.next();
			emergencyContacts.add(getInstanceWithAllRef(node));
		}
		return emergencyContacts;	
	}
	
	/**
	 * Builds the item list from the items stored under the contact node;
	 * removeExistingItemsForEmergencyContact uses it to find what to delete.
	 */
	@Override
	public ItemList findAllItemsById(String emergencyContactId) {
		try {
			Node emergencyContactNode = emergencyContactInfo.findById(emergencyContactId);
			ItemList set = ItemList.getInstance(emergencyContactNode);
			return set;
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}
	
	@Override
	public boolean hasWeakReferences(String id) {
		return emergencyContactInfo.hasWeakReferences(id);
	}
	
    /**
     * Reads the strings stored in the node's "dataGroups" property, loads them as ids through
     * dataGroupLogic.findByIds, and builds the contact from both. A null node gives null, so
     * callers can pass lookup results straight through.
     */
    private EmergencyContact getInstanceWithAllRef(Node node){
    	try{
    		return node==null?null:EmergencyContact.getInstance(node, dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
    	}catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
    }
    
    /**
     * Pushes a progress message to the browser, then collects the ids of people assigned to any of
     * the contact's data groups. The set removes repeats: a person assigned to two of the groups
     * appears once. The result is empty when the node has no id, no contact is found or it has no
     * groups.
     */
    @Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa,Node node) {
    	 // The message is the text for "admin.personAffected", a space, then the node's "name"
    	 // property.
    	 BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected")+ " "+NodeUtils.getString(node, "name"));
		final Set<String> personIds = new HashSet<String>();
		final String contactId = NodeUtils.getNodeId(node);
		if (StringUtils.isNotEmpty(contactId)) {
			final EmergencyContact contact = findById(contactId);
			if (contact != null && contact.getDataGroups() != null && !contact.getDataGroups().isEmpty()) {
				for (final DataGroup dataGroup : contact.getDataGroups()) { 
					// Each group is reloaded by id, and its assignTo list is read from the
					// reloaded copy; groups that no longer load are skipped.
					final DataGroup dataGroupWithRef = dataGroupLogic.findById(dataGroup.getId());
					if (dataGroupWithRef != null) {
						final List<Person> persons = dataGroupWithRef.getAssignTo();
						if (persons != null && !persons.isEmpty()) {
							personIds.addAll(Person.getIds(persons));
						}
					}
				}
			}
		}
		return personIds;				
	}

	@Override
	public List<EmergencyContact> findEmergencyContactsInDataGroups(
			List<DataGroup> dataGroups) {
		List<EmergencyContact> emergencyContacts = new ArrayList<EmergencyContact>();
		// A null or empty group list returns an empty list without running a query.
		if(dataGroups!= null && !dataGroups.isEmpty()){
			
		NodeIterator nodeIterator = emergencyContactInfo.findEmergencyContactsInDataGroups(dataGroups);
			while (nodeIterator.hasNext()) {
				Node node = (Node) nodeIterator.next();
				emergencyContacts.add(getInstanceWithAllRef(node));
			}		

		}
		return emergencyContacts;
	}

	/**
	 * Entries are handled in list order; a null list does nothing. After each entry, the groups it
	 * was given join previouslyAddedDataGroups, which the next entry's populateDataGroups call
	 * receives. For example, when two entries name the same group, the second call already has the
	 * group added by the first.
	 */
	@Override
	public void save(List<EmergencyContactApiRequest.EmergencyContactApi> emergencyContactApis) {
		if(emergencyContactApis != null){
			final List<DataGroup> previouslyAddedDataGroups = new ArrayList<DataGroup>(); // this is to avoid duplicates in same request.
			for (final EmergencyContactApiRequest.EmergencyContactApi emergencyContactApi : emergencyContactApis) {
				EmergencyContact emergencyContact = findByExternalId(emergencyContactApi.getExternalId());
				List<DataGroup> dataGroupsAssigned = null;
				if(emergencyContact !=null){
					LOG.debug("Existing Emergency Contact, doing an update");
					dataGroupsAssigned = save(emergencyContact,emergencyContactApi,previouslyAddedDataGroups);
				}else{
					LOG.debug("New Emergency Contact, creating");
					dataGroupsAssigned = save(new EmergencyContact(),emergencyContactApi,previouslyAddedDataGroups);
				}
				
				// The private save returns the contact's current groups, which can be null for a
				// new contact sent without groups.
				if(dataGroupsAssigned != null && !dataGroupsAssigned.isEmpty()){
					previouslyAddedDataGroups.addAll(dataGroupsAssigned);
				}							
			}
		}
	}

	/**
	 * Unlike findById there is no empty-id check here; when no node matches, getInstanceWithAllRef
	 * turns the null node into a null result.
	 */
	@Override
	public EmergencyContact findByExternalId(String externalId) {
		EmergencyContact emergencyContact = null;
		Node node = emergencyContactInfo.findByExternalId(externalId);
		emergencyContact = getInstanceWithAllRef(node);
		return emergencyContact;
	}

	/**
	 * Copies the external id and description from the request. Groups are replaced only when the
	 * request has a non-null group list and populateDataGroups returns a non-empty one; otherwise
	 * the contact keeps its current groups. The contact is saved before its items are touched, and
	 * the items are then keyed by emergencyContact.getId() read after that save.
	 */
	private List<DataGroup> save(
			EmergencyContact emergencyContact,
			EmergencyContactApiRequest.EmergencyContactApi emergencyContactApi,
			List<DataGroup> previouslyAddedDataGroups) {
		emergencyContact.setExternalId(emergencyContactApi.getExternalId());
		emergencyContact.setDescription(emergencyContactApi.getDescription());
		
		if(emergencyContactApi.getDataGroups()!=null){
			List<DataGroup> contactDataGroups = dataGroupLogic.populateDataGroups(emergencyContactApi.getDataGroups(),previouslyAddedDataGroups);
			if(!contactDataGroups.isEmpty()){
				emergencyContact.setDataGroups(contactDataGroups);
			}
		}
		
		emergencyContactInfo.save(emergencyContact);

		// A non-null item list replaces all stored items: old ones are deleted first, then the new
		// ones are added. A null list leaves the items as they are, and an empty list removes them
		// all.
		if(emergencyContactApi.getContactItems() != null){// general information of contact
			removeExistingItemsForEmergencyContact(emergencyContact.getId());
			saveEmergencyContactContactItems(emergencyContact.getId(),emergencyContactApi.getContactItems());
		}

		
		return emergencyContact.getDataGroups();		
	}

	/**
	 * The list itself must be non-null. Null entries and external ids with no stored contact are
	 * skipped.
	 */
	@Override
	public void deleteByExternalId(
			List<EmergencyContactApiRequest.EmergencyContactApi> emergencyContacts) {
		for (final EmergencyContactApiRequest.EmergencyContactApi emergencyContactApi : emergencyContacts) {
			if(emergencyContactApi != null){
				final EmergencyContact contactToDelete = findByExternalId(emergencyContactApi.getExternalId());
				if(contactToDelete != null ){ // delete only if exists else ignore
					delete(contactToDelete);					
				}
			}
		}	
	}

	/**
	 * Each ItemApi becomes a new Item with its name, type and value copied, and is saved one by
	 * one under the contact id through save(String, Item).
	 */
	private void saveEmergencyContactContactItems(String emergencyContactId,
			List<ItemApi> contactItemsList) {
		for(ItemApi apiItem : contactItemsList){
			Item item = new Item();
			item.setName(apiItem.getName());
			item.setType(apiItem.getType());
			item.setValue(apiItem.getValue());
			
			save(emergencyContactId,item);
		}
	}

	/**
	 * Loads the contact's current items and deletes each one through emergencyContactInfo.
	 */
	private void removeExistingItemsForEmergencyContact(String emergencyContactId) {
		List<Item> existingItems = this.findAllItemsById(emergencyContactId).getItems();
		for (Item contactItem : existingItems) {
			this.emergencyContactInfo.delete(contactItem);
		}
	}
}
