/*
 * Third-party contact service: contacts saved through save(Contact) and the batch save are given
 * the type "THIRD_PARTY_CONTACT", and searches pass that type to ContactInfo. Most reads build
 * contacts through getInstanceWithAllRef, which resolves their data groups. Items are stored as
 * separate entries that are read back through findAllItemsById. The batch save upserts by external
 * id, rewrites each contact's items, and carries the data groups assigned so far from one contact
 * to the next. findPersonAffectedByThisNode follows the scenarios that reference a contact down to
 * the people whose data groups let them see it.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ContactInfo;
import au.com.priritra.bamboo.model.api.inbound.ItemApi;
import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApi;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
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

@Service("thirdPartyContactLogic")
@Transactional
public class ThirdPartyContactLogicImpl implements ThirdPartyContactLogic {

    private static final Log LOG = LogFactory.getLog(ThirdPartyContactLogicImpl.class);
    @Autowired
    private ContactInfo thirdPartyContactInfo;

    @Autowired
    private DataGroupLogic dataGroupLogic;

    @Autowired
    private ScenarioLogic scenarioLogic;

    @Autowired
    private PlanLogic planLogic;

    @Autowired
    private RolePositionLogic rolePositionLogic;

    @Autowired
    private PersonLogic personLogic;

    @Override
    public void save(Contact thirdPartyContact) {
        // The type is set on every call, so a contact saved here is matched by the type-filtered
        // searches below.
        thirdPartyContact.setType("THIRD_PARTY_CONTACT");
        thirdPartyContactInfo.save(thirdPartyContact);
    }

    @Override
    public void save(String thirdPartyContactId, Item thirdPartyContactItem) {
        thirdPartyContactInfo.save(thirdPartyContactId, thirdPartyContactItem);
    }

    @Override
    public void delete(Contact thirdPartyContact) {
        thirdPartyContactInfo.delete(thirdPartyContact);
    }

    @Override
    public void rename(String fromContactId, Contact newThirdPartyContact) {
        // Only first and last name are copied onto the stored contact; the save goes straight to
        // ContactInfo, so the type is not set here.
        Contact thirdPartyContact = findById(fromContactId);
        thirdPartyContact.setFirstName(newThirdPartyContact.getFirstName());
        thirdPartyContact.setLastName(newThirdPartyContact.getLastName());
        thirdPartyContactInfo.save(thirdPartyContact);
    }

    @Override
    public void delete(Item thirdPartyContactItem) {
        thirdPartyContactInfo.delete(thirdPartyContactItem);

    }

    @Override
    public Contact getInstanceWithRef(Node node) {
        Contact thirdPartyContact = getInstanceWithAllRef(node);
        return thirdPartyContact;
    }

    @Override
    public Contact findById(String id) {
        Contact thirdPartyContact = null;

        // A null or empty id yields null without touching the repository.
        if (StringUtils.isNotEmpty(id)) {
            Node node = thirdPartyContactInfo.findById(id);
            thirdPartyContact = getInstanceWithRef(node);
        }
        return thirdPartyContact;
    }

    @Override
    public List<Contact> findByIds(String[] ids) {
        List<Contact> contactList = new ArrayList<Contact>();
        // Ids are not checked for emptiness here, and each id adds one entry, so the result lines
        // up with the input array; when ContactInfo returns no node, a null element is added.
        for (String id : ids) {
            Node node = thirdPartyContactInfo.findById(id);
            Contact contact = getInstanceWithRef(node);
            contactList.add(contact);
        }
        return contactList;
    }

    @Override
    public List<Contact> find(SearchCriteria searchCriteria) {
        List<Contact> contacts = new ArrayList<Contact>();
        NodeIterator nodeIterator = thirdPartyContactInfo.find(searchCriteria, "THIRD_PARTY_CONTACT");
        while (nodeIterator.hasNext()) {
            Node node = (Node) nodeIterator.next();
            contacts.add(getInstanceWithAllRef(node));
        }
        return contacts;
    }

    @Override
    public ItemList findAllItemsById(String contactId) {
        try {
            Node contactNode = thirdPartyContactInfo.findById(contactId);
            // ItemList.getInstance reads the items from the contact node; checked repository
            // errors become unchecked.
            return ItemList.getInstance(contactNode);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return thirdPartyContactInfo.hasWeakReferences(id);
    }


    @Override
    public void setItems(Contact thirdPartyContact) {
        // Replaces whatever item list the contact held with the one read from the repository.
        ItemList set = findAllItemsById(thirdPartyContact.getId());
        thirdPartyContact.setItemList(set);
    }

    private Contact getInstanceWithAllRef(Node node) {
        try {
            // A null node gives a null contact, which is how the finders return null for a missing
            // node; otherwise the data group ids in the node's "dataGroups" values are resolved in
            // one call.
            return node == null ? null : Contact.getInstance(
                    node,
                    dataGroupLogic.findByIds(NodeUtils.getStrings(node,
                            "dataGroups")));
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {

        // The message is pushed before any check, so it is sent even when the node has no id or no
        // contact behind it.
        BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));

        Set<String> personIds = new HashSet<String>();
        String contactId = NodeUtils.getNodeId(node);
        if (StringUtils.isNotEmpty(contactId)) {
            Contact contact = findById(contactId);
            if (contact != null) {
                String contactDataGroupIds = contact.getDataGroupIds();
                // Scenarios are found through weak references from their "thirdParties" property
                // to this contact node.
                List<Node> scenarioNodes = NodeUtils.getWeakReferences(node, "thirdParties", "bamboo:Scenario");
                for (Node scenarioNode : scenarioNodes) {
                    Scenario scenario = scenarioLogic.findById(NodeUtils.getNodeId(scenarioNode));
                    Plan plan = planLogic.findById(scenario.getPlanId());

                    //Check if the contact and plan are in the same Datagroup
                    String planDataGroupIds = plan.getDataGroupIds();

                    // Three checks must all pass before a person is counted: plan and contact data
                    // groups, then position, then person. The plan check passes the plan's ids
                    // first, while the two later checks pass the contact's ids first.
                    boolean hasPlanContactPermission = EclipseStringUtils.stringListContains(planDataGroupIds, contactDataGroupIds);

                    if (hasPlanContactPermission) {
                        //Get all the Rolepositions for the scenario
                        SingleDependentFieldSearchCriteria rolePositionSearchCriteria = new SingleDependentFieldSearchCriteria();
                        rolePositionSearchCriteria.setDependentId(scenario.getId());
                        List<RolePosition> rolePositions = rolePositionLogic
                                .find(rolePositionSearchCriteria);
                        for (RolePosition rolePosition : rolePositions) {
                            Position position = rolePosition.getPosition();

                            //Check if the position has permissions to view this contact
                            String positionDataGroupIdsStr = position.getDataGroupIds();
                            boolean hasPositionContactPermission = EclipseStringUtils.stringListContains(contactDataGroupIds, positionDataGroupIdsStr);
                            if (hasPositionContactPermission) {
                                //Get the persons assigned to this position
                                List<Person> persons = position.getAssignTo();
                                for (Person person : persons) {
                                    // Each assigned person is reloaded by id, and the reloaded
                                    // record's data groups are checked; because the result is a
                                    // set, a person reached through several positions or scenarios
                                    // appears once.
                                    Person tempPerson = personLogic.findById(person.getId());
                                    //Check if the person has permissions to view this contact
                                    String personDataGroupIds = tempPerson.getDataGroupIds();
                                    boolean hasPermission = EclipseStringUtils.stringListContains(contactDataGroupIds, personDataGroupIds);
                                    if (hasPermission) {
                                        personIds.add(person.getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return personIds;
    }


    @Override
    public List<Contact> findAllItemsByDataGroupIds(String dataGroupIds) {
        List<Contact> contacts = new ArrayList<Contact>();
        // Null or empty ids yield an empty list without a query.
        if (dataGroupIds != null && !dataGroupIds.isEmpty()) {
            if (dataGroupIds != null && !dataGroupIds.isEmpty()) {
                NodeIterator nodeIterator = thirdPartyContactInfo.findByDatagroupIds(dataGroupIds,
                        "THIRD_PARTY_CONTACT");
                while (nodeIterator.hasNext()) {
                    Node node = (Node) nodeIterator.next();
                    contacts.add(getInstanceWithAllRef(node));
                }
            }
        }
        return contacts;
    }

    @Override
    public List<Contact> findContactsInPlanDataGroupsByPlanId(String planId) {
        List<Contact> thirdPartyContacts = new ArrayList<Contact>();
        Plan plan = planLogic.findById(planId);
        // Template plans, and plans without data groups, give an empty list; contacts here are
        // built without resolving their data groups, unlike in the other finders.
        if (!plan.isTemplate()) {
            String dataGroupIds = plan.getDataGroupIds();
            if (StringUtils.isNotEmpty(dataGroupIds)) {
                NodeIterator nodeIterator = thirdPartyContactInfo.findByDatagroupIds(dataGroupIds, "THIRD_PARTY_CONTACT");
                while (nodeIterator.hasNext()) {
                    Node node = (Node) nodeIterator.next();
                    try {
                        thirdPartyContacts.add(Contact.getInstance(node));
                    } catch (RepositoryException re) {
                        throw new RuntimeException(re);
                    }

                }
            }
        }
        return thirdPartyContacts;
    }

    @Override
    public void save(List<ThirdPartyContactApi> thirdPartyContacts) {

        if (thirdPartyContacts != null) {
            List<DataGroup> dataGroupsAssigned = null;
            // Grows across the batch and is passed to populateDataGroups for each contact; e.g. if
            // the first contact is assigned groups A and B, the call for the second contact
            // receives [A, B].
            List<DataGroup> previouslyAddedDataGroups = new ArrayList<DataGroup>();
            for (ThirdPartyContactApi thirdPartyContactApi : thirdPartyContacts) {
                // A contact found by external id is updated in place, otherwise a new Contact is
                // filled in; both paths return the contact's data groups.
                Contact thirdPartyContact = findByExternalId(thirdPartyContactApi.getExternalId());

                if (thirdPartyContact != null) {
                    LOG.debug("Existing Third Party Contact, doing an update");
                    dataGroupsAssigned = save(thirdPartyContact, thirdPartyContactApi, previouslyAddedDataGroups);

                } else {
                    LOG.debug("New Third Party Contact, creating");
                    dataGroupsAssigned = save(new Contact(), thirdPartyContactApi, previouslyAddedDataGroups);
                }
                //Gather the assigned DataGroups as we don't want to add them again during the following iterations
                if (dataGroupsAssigned != null && !dataGroupsAssigned.isEmpty()) {
                    previouslyAddedDataGroups.addAll(dataGroupsAssigned);
                }
            }

        }
    }

    @Override
    public Contact findByExternalId(String externalId) {
        Contact thirdPartyContact = null;
        Node node = thirdPartyContactInfo.findByExternalId(externalId);
        thirdPartyContact = getInstanceWithAllRef(node);
        return thirdPartyContact;
    }

    private List<DataGroup> save(Contact thirdPartyContact, ThirdPartyContactApi thirdPartyContactApi,
                                 List<DataGroup> previouslyAddedDataGroups) {

        thirdPartyContact.setExternalId(thirdPartyContactApi.getExternalId());
        thirdPartyContact.setFirstName(thirdPartyContactApi.getFirstName());
        thirdPartyContact.setLastName(thirdPartyContactApi.getLastName());
        thirdPartyContact.setCompany(thirdPartyContactApi.getCompany());
        thirdPartyContact.setType("THIRD_PARTY_CONTACT");

        // The item list is replaced only when the payload has items; each ItemApi is copied field
        // by field into a new Item.
        if (thirdPartyContactApi.getContactItems() != null) {
            ItemList itemList = new ItemList();
            List<Item> items = new ArrayList<Item>();
            for (ItemApi apiItem : thirdPartyContactApi.getContactItems()) {
                Item item = new Item();
                item.setName(apiItem.getName());
                item.setType(apiItem.getType());
                item.setValue(apiItem.getValue());
                items.add(item);
            }
            itemList.setItems(items);
            thirdPartyContact.setItemList(itemList);
        }

        if (thirdPartyContactApi.getDataGroups() != null) {
            List<DataGroup> thirdPartyContactsDataGroups = dataGroupLogic.populateDataGroups(thirdPartyContactApi.getDataGroups(), previouslyAddedDataGroups);
            // An empty result from populateDataGroups leaves the contact's current data groups as
            // they are.
            if (!thirdPartyContactsDataGroups.isEmpty()) {
                thirdPartyContact.setDataGroups(thirdPartyContactsDataGroups);
            }
        }

        // The contact is saved first; then every stored item is deleted and the contact's items
        // are written again one by one, so the stored items end up equal to its item list.
        thirdPartyContactInfo.save(thirdPartyContact);

        List<Item> existingItems = findAllItemsById(thirdPartyContact.getId()).getItems();
        for (Item contactItem : existingItems) {
            thirdPartyContactInfo.delete(contactItem);
        }

        // With a null or empty item list the contact ends up with no stored items, because the
        // deletion above has already run.
        if (thirdPartyContact.getItemList() != null && !thirdPartyContact.getItems().isEmpty()) {
            for (Item item : thirdPartyContact.getItems()) {
                save(thirdPartyContact.getId(), item);
            }
        }
        // The batch loop adds these to previouslyAddedDataGroups, including groups the contact
        // already had.
        return thirdPartyContact.getDataGroups();
    }
}
