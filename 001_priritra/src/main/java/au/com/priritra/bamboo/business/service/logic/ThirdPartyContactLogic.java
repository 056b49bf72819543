/*
 * Contract for third-party contact operations: saving, renaming and deleting contacts and their
 * items, and lookups by id, external id, search criteria and data groups. It also covers a batch
 * upsert from inbound API payloads and finding the person ids affected when a contact node
 * changes.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApi;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface ThirdPartyContactLogic {

	public abstract void save(Contact contact);

	public abstract void save(String contactId, Item item);

	public void delete(Contact thirdPartyContact);

	public void rename(String fromContactId, Contact thirdPartyContact);

	void delete(Item thirdPartyContactItem);

	Contact getInstanceWithRef(Node node);

	public Contact findById(String id);

	public List<Contact> findByIds(String[] ids);

	public List<Contact> find(SearchCriteria searchCriteria);

	ItemList findAllItemsById(String thirdPartyContactId);

	public boolean hasWeakReferences(String id);

	/**
	 * The data group ids arrive as one string, not as a list.
	 */
	List<Contact> findAllItemsByDataGroupIds(String sessionUserDataGroups);

	void setItems(Contact thirdPartyContact);

	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa,
			Node node);

	List<Contact> findContactsInPlanDataGroupsByPlanId(String planId);

	void save(List<ThirdPartyContactApi> thirdPartyContacts);

	public Contact findByExternalId(String externalId);

}
