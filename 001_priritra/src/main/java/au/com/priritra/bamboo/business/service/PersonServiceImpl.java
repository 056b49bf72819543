/*
 * Manages person records: most methods open a transaction and pass the work to PersonLogic, while
 * the rest keep a person's links to positions, console groups, data groups, titles, departments
 * and contact items in step with the person. Saves run in a fixed order: the person first, then
 * positions, then data groups depending on who is logged in. Deletion reuses those saves with
 * emptied lists, then detaches, deletes and removes the person's devices. Several finders register
 * Jackson mixins on the shared ObjectMapper to choose which fields a response exposes. Bulk
 * imports match people by external id and create missing titles and departments as they go.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.DepartmentService;
import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.business.TitleService;
import au.com.priritra.bamboo.business.service.logic.AuthLogic;
import au.com.priritra.bamboo.business.service.logic.ConsoleGroupLogic;
import au.com.priritra.bamboo.business.service.logic.DataGroupLogic;
import au.com.priritra.bamboo.business.service.logic.EmailLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.PositionLogic;
import au.com.priritra.bamboo.business.service.logic.SMSLogic;
import au.com.priritra.bamboo.business.service.logic.ScenarioLogic;
import au.com.priritra.bamboo.business.service.logic.XMPPLogic;
import au.com.priritra.bamboo.model.CustomTimeZone;
import au.com.priritra.bamboo.model.api.admin.BulkSend;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.api.admin.PersonListMixIn;
import au.com.priritra.bamboo.model.api.admin.PersonLocationListMixIn;
import au.com.priritra.bamboo.model.api.admin.Persons;
import au.com.priritra.bamboo.model.api.inbound.ItemApi;
import au.com.priritra.bamboo.model.api.inbound.PersonApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiPersonListMixIn;
import au.com.priritra.bamboo.model.api.pub.BaseModelWithoutSortOrderMixIn;
import au.com.priritra.bamboo.model.api.pub.CallTreeMixIn;
import au.com.priritra.bamboo.model.api.pub.CallTrees;
import au.com.priritra.bamboo.model.api.pub.DepartmentApiMixIn;
import au.com.priritra.bamboo.model.api.pub.OfficeApiMixIn;
import au.com.priritra.bamboo.model.api.pub.PersonApiMixIn;
import au.com.priritra.bamboo.model.api.pub.PersonsApi;
import au.com.priritra.bamboo.model.api.pub.TitleApiMixIn;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.model.jcr.Picklist;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("personService")
@Transactional
public class PersonServiceImpl implements PersonService {
    private static final Log LOG = LogFactory.getLog(PersonServiceImpl.class);

    @Autowired
    private PersonLogic personLogic;

    @Autowired
    private EmailLogic emailLogic;

    @Autowired
    private PositionLogic positionLogic;
    
    @Autowired
    private LicenceeService licenceeService;

    /**
     * Shared mapper whose serialization config the finders below change by registering mixins.
     */
    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ScenarioLogic scenarioLogic;

    @Autowired
    private SMSLogic smsLogic;

    @Autowired
    private AuthLogic authLogic;

    @Autowired
    private DataGroupLogic dataGroupLogic;

    @Autowired
    private ConsoleGroupLogic consoleGroupLogic;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private PositionService positionService;

    @Autowired
    private DepartmentService departmentService;

    @Autowired
    private XMPPLogic xmppLogic;

    @Autowired
    private TitleService titleService;
    
    @Autowired
    private OfficeService officeService;

    @Override
    @Transactional(readOnly = true)
    public Person findById(String id) {
        // Loads every reference of the person by default; use the two-argument overload to load
        // less.
        return findById(id, PersonLogic.LOAD_TYPES.LOAD_ALL_REFS);
    }

    @Override
    @Transactional(readOnly = true)
    public Person findById(String id, PersonLogic.LOAD_TYPES loadTypes) {
        Person person = personLogic.findById(id, loadTypes);
        return person;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(Person person) {
        personLogic.save(person);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void savePersonWithConsoleGroups(Person person) {
        personLogic.save(person);

        updateConsoleGroups(person);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void savePersonWithPositionsAndDataGroups(Person person) {
        // Whether the person is new is read from the id before saving; the steps after the save
        // look the person up by id, so they rely on the save having given it one.
        boolean newPerson = StringUtils.isEmpty(person.getId());

        personLogic.save(person);

        // Positions are always synced; unlike data groups, this step does not depend on the
        // caller's roles.
        updatePositions(person);
        
        // The only case that leaves data groups untouched is an existing person saved by a
        // logged-in user who has neither ROLE_MANAGE_DATA_GROUP nor ROLE_SYSTEM_ADMIN.
        if(newPerson) {
            //when creating new person update data groups should always be done
            updateDataGroups(person);
        } else if(Constants.getLoggedInUser() != null
                && (Constants
                        .getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP") || Constants
                        .getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))) {
            //when updating person, data groups are only updated by users allowed to manage them
            updateDataGroups(person);
        } else if(Constants.getLoggedInUser() == null) {
            //when running in batch non logged in, we should still update data groups
            updateDataGroups(person);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(String personId, Item personItem) {
        personLogic.save(personId, personItem);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(String personId, PersonLocation personLocation) {
        personLogic.save(personId, personLocation);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Person person) {
        // The id is kept before the parameter is replaced by the fully loaded person, so the
        // data-group and device clean-up below still has it.
        String personId = person.getId();
        person = findById(person.getId());
        // Held positions are captured before the list is emptied, because the loop below needs
        // them to detach the person after the saves.
        List<Position> heldPositions = person.getPositions();
        person.setTitle(null);
        person.setOffice(null);
        person.setDepartment(null);
        person.setBundleId(null);
        person.setDataGroups(new ArrayList<DataGroup>());
        person.setPositions(new ArrayList<Position>());
        person.setConsoleGroups(new ArrayList<ConsoleGroup>());
        // Both saves are needed. The first syncs console groups, the second positions and data
        // groups. Positions and data groups those saves skip are detached directly below.
        savePersonWithConsoleGroups(person);
        savePersonWithPositionsAndDataGroups(person);
        if (heldPositions != null) {
            for (Position position : heldPositions) {
                Position savedPosition = positionLogic.findById(position.getId());
                // The position is reloaded and saved only when remove actually took the person out
                // of its assignTo list, so positions that no longer list the person are not
                // written again.
                if (savedPosition.getAssignTo() != null && savedPosition.getAssignTo().remove(person)) {
                    // Detaching the person is a membership change only, so the position's
                    // last-modified time is left as it was.
                    savedPosition.setSkipUpdateLastModifiedDatetime(true);
                    positionLogic.save(savedPosition);
                }
            }
        }
        // Clears the person from data groups by id before the person node is deleted, so no group
        // keeps a reference to it.
        dataGroupLogic.removePersonFromDatagroups(personId);
        personLogic.delete(person);
        // Devices are looked up by the saved id after the person is gone; each device found is
        // deleted in the same transaction.
        List<Licencee> licencees = licenceeService.findPersonDevices(personId);
        for(Licencee licencee: licencees){
        	licenceeService.delete(licencee);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String personId, Person person) {
        personLogic.rename(personId, person);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Item personItem) {
        personLogic.delete(personItem);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Person> findAll() {
        // A null criteria with false asks PersonLogic for every person, unfiltered.
        return personLogic.find(null, false);
    }

    @Override
    public PersonsApi findAllApi() {
        // Mixins are registered on the serialization config of the request's mapper. They shape
        // this response until another mixin is registered for the same class. The other finders
        // that register mixins do the same.
        objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, PersonApiMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Department.class, DepartmentApiMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Office.class, OfficeApiMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Title.class, TitleApiMixIn.class);
        PersonsApi persons = new PersonsApi();
        // The mixins above are registered before findAll runs, so the list is serialized with the
        // public API field set.
        persons.setPersons(findAll());
        return persons;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Picklist> findByKeyword(SearchCriteria searchCriteria) {
        return personLogic.findByKeyword(searchCriteria);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Person> findContacts(String scenarioId) {
        Scenario scenario = scenarioLogic.findById(scenarioId);
        // Returns the scenario's internal key contacts as stored on the scenario, not a fresh
        // person query.
        return scenario.getInternalKeyContacts();
    }

    @Override
    @Transactional(readOnly = true)
    public Persons findPersons(SearchCriteria searchCriteria) {
        // Serializes each Person with ApiPersonListMixIn; it differs from findPersonListWithAction
        // only in this mixin and in the false flag passed to find.
        objectMapper.getSerializationConfig().addMixInAnnotations(Person.class, ApiPersonListMixIn.class);
        Persons persons = new Persons();
        List<Person> personList = personLogic.find(searchCriteria, false);
        persons.setItems(personList);
        return persons;
    }

    @Override
    @Transactional(readOnly = true)
    public Persons findPersonListWithAction(SearchCriteria searchCriteria) {
        // Same shape as findPersons, but with PersonListMixIn and true as the second argument of
        // find.
        objectMapper.getSerializationConfig().addMixInAnnotations(Person.class, PersonListMixIn.class);
        Persons persons = new Persons();
        List<Person> personList = personLogic.find(searchCriteria, true);
        persons.setItems(personList);
        return persons;
    }

    @Override
    @Transactional(readOnly = true)
    public Items findAllItemsById(String id) {
        ItemList set = personLogic.findAllItemsById(id);
        Items personItems = new Items();
        // When PersonLogic finds no item set, the returned Items is left with its items unset
        // rather than holding an empty list.
        if (set != null) {
            // Copies the stored items into a new ArrayList so the response holds a list of its
            // own.
            personItems.setItems(new ArrayList<>(set.getItems()));
        }
        return personItems;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return personLogic.hasWeakReferences(id);
    }

    @Override
    @Transactional(readOnly = true)
    public Person findByEmail(String email) {
        Person person = personLogic.findByEmail(email);
        return person;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void sendRegistrationEmail(String id) {
        // The person is loaded with PersonLogic's single-argument findById and handed to the email
        // logic as is.
        Person person = personLogic.findById(id);
        emailLogic.sendDeviceRegistrationEmail(person);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void sendRegistrationSMS(String id) {
        Person person = personLogic.findById(id);
        smsLogic.sendDeviceRegistrationSMS(person);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void sendInstallEmail(String id) {
        Person person = personLogic.findById(id);
        emailLogic.sendInstallEmail(person);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void sendInstallSMS(String id) {
        Person person = personLogic.findById(id);
        smsLogic.sendInstallSMS(person);
    }

    @Override
    @Transactional(readOnly = true)
    public BulkSendResult sendBulkMessages(List<String> personIds, BulkSend msgType, String message) {
        // E-mails and push messages are sent on background threads; SMS are sent here, one a mobile number.
        boolean queued = msgType == BulkSend.INSTALL_EMAIL || msgType == BulkSend.REG_EMAIL
                || msgType == BulkSend.SEND_MESSAGE;
        int sent = 0;
        for (String id : personIds) {
            if (msgType == BulkSend.INSTALL_EMAIL) {
                sendInstallEmail(id);
            } else if (msgType == BulkSend.INSTALL_SMS) {
                sendInstallSMS(id);
            } else if (msgType == BulkSend.REG_EMAIL) {
                sendRegistrationEmail(id);
            } else if (msgType == BulkSend.REG_SMS) {
                sendRegistrationSMS(id);
            } else if (msgType == BulkSend.SEND_MESSAGE) {
                notificationService.broadcastMessageToPerson(id, message);
            } else if (msgType == BulkSend.SEND_SMS) {
                // SEND_SMS loads the person through this service, which loads all references,
                // before sending the free-text message.
                Person person = findById(id);
                smsLogic.sendSMS(person, message);
            }
            // For SMS types the count is the number of mobile numbers per person; a missing person
            // adds 0. Example: three ids with INSTALL_SMS whose persons have 1, 2 and 0 numbers
            // give sent = 3.
            if (!queued) {
                Person person = personLogic.findById(id);
                sent += person == null ? 0 : personLogic.findMobileNumber(person).length;
            }
        }
        // For queued types the third value is simply the number of ids, since sending happens
        // later; for the example above the result is (false, 3, 3).
        return new BulkSendResult(queued, personIds.size(), queued ? personIds.size() : sent);
    }

    @Override
    @Transactional(readOnly = true)
    public CallTrees getCallTrees(String email) {
        // Call-tree responses use CallTreeMixIn for BaseModel and strip sort order from titles,
        // offices, departments and items.
        objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, CallTreeMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Title.class, BaseModelWithoutSortOrderMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Office.class, BaseModelWithoutSortOrderMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Department.class, BaseModelWithoutSortOrderMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Item.class, BaseModelWithoutSortOrderMixIn.class);

        // The call trees are looked up by the id of the person matching the email.
        Person person = personLogic.findByEmail(email);
        return personLogic.getCallTrees(person.getId());
    }


    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public boolean emailAccountDetails(Person person) {
        return personLogic.emailAccountDetails(person);
    }

    @Override
    @Transactional(readOnly = true)
    public List<CustomTimeZone> getTimezones() {
        List<CustomTimeZone> timeZones = new ArrayList<>();
        // One CustomTimeZone is built for each id the JVM reports, in the order
        // TimeZone.getAvailableIDs returns them.
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            timeZones.add(new CustomTimeZone(TimeZone.getTimeZone(id)));
        }
        return timeZones;
    }

    @Override
    @Transactional(readOnly = true)
    public Person findLoggedInUser() {
        // The logged-in user's id from AuthLogic is used as the person id.
        return personLogic.findById(authLogic.getLoggedInUser().getUserId());
    }

    /**
     * Add and remove references + modify positions that have this person assigned
     */
    private void updatePositions(Person person) {
        // Compares against the person as now stored, so the positions just passed in are diffed
        // against what was saved before.
        Person savedPerson = personLogic.findById(person.getId());
        List<Position> savedPositions = savedPerson.getPositions();
        // The caller's accessible positions limit what may be removed, not what may be added.
        List<Position> currentPersonAccessiblePositions = positionService.findAll(false);
        List<Position> currentPersonNewPositions = person.getPositions();

        List<Position> positionListToBeAdded = new ArrayList<>();
        List<Position> positionListToBeRemoved = new ArrayList<>();

        if (currentPersonNewPositions == null) {
            currentPersonNewPositions = new ArrayList<>();
        }
        for (Position position : currentPersonNewPositions) {
            // Membership tests use Position.equals, so matching depends on how positions compare.
            if (!savedPositions.contains(position)) {
                positionListToBeAdded.add(position);
            }
        }
        for (Position position : savedPositions) {
            // A saved position is dropped only when it is missing from the new list and the caller
            // can access it. Example: saved {A, B}, new {B, C}, accessible {A, B, C} gives add C,
            // remove A; if A is not accessible it stays assigned.
            if (!currentPersonNewPositions.contains(position) && currentPersonAccessiblePositions.contains(position)) {
                positionListToBeRemoved.add(position);
            }
        }
        for (Position position : positionListToBeAdded) {
            Position savedPosition = positionLogic.findById(position.getId());
            // A position with no assignTo list gets an empty one before the person is added.
            if (savedPosition.getAssignTo() == null) {
                savedPosition.setAssignTo(new ArrayList<Person>());
            }
            savedPosition.getAssignTo().add(person);
            savedPosition.setSkipUpdateLastModifiedDatetime(true);
            // Additions are saved through PositionService while removals below go straight to
            // PositionLogic.
            positionService.save(savedPosition);
            LOG.debug("Added person " + person.getName() + " to position " + position.getName());
        }
        for (Position position : positionListToBeRemoved) {
            Position savedPosition = positionLogic.findById(position.getId());
            savedPosition.getAssignTo().remove(person);
            savedPosition.setSkipUpdateLastModifiedDatetime(true);
            positionLogic.save(savedPosition);
            LOG.debug("Removed person " + person.getName() + " from position " + position.getName());
        }
    }

    /**
     * Add and remove references + modify console groups that have this person assigned
     */
    private void updateConsoleGroups(Person person) {
        // Every console group is loaded and checked, since the groups, not the person, hold the
        // membership list.
        List<ConsoleGroup> consoleGroups = consoleGroupLogic.find(null, true);
        List<ConsoleGroup> personConsoleGroups = person.getConsoleGroups();
        // A null list is treated as empty, so the person is removed from every group that lists
        // them.
        if (personConsoleGroups == null) {
            personConsoleGroups = new ArrayList<>();
        }
        if (consoleGroups != null && !consoleGroups.isEmpty()) {
            for (ConsoleGroup consoleGroup : consoleGroups) {
                if (consoleGroup.getAssignTo() == null) {
                    consoleGroup.setAssignTo(new ArrayList<Person>());
                }
                // A group is saved only when its membership actually changes; groups that already
                // match the person's list are not written.
                if (personConsoleGroups.contains(consoleGroup) && !consoleGroup.getAssignTo().contains(person)) {
                    consoleGroup.getAssignTo().add(person);
                    consoleGroupLogic.save(consoleGroup);
                    LOG.debug("Added person " + person.getFirstName() + " to consoleGroup " + consoleGroup.getName());
                } else if (!personConsoleGroups.contains(consoleGroup) && consoleGroup.getAssignTo().contains(person)) {
                    consoleGroup.getAssignTo().remove(person);
                    consoleGroupLogic.save(consoleGroup);
                    LOG.debug("Removed person " + person.getFirstName() + " from consoleGroup "
                            + consoleGroup.getName());
                }
            }
        }
    }

    /**
     * Membership is rebuilt by removing the person from all data groups and adding them back from
     * the person's current data groups.
     */
    private void updateDataGroups(Person person) {
        // Remove person from all datagroups
        dataGroupLogic.removePersonFromDatagroups(person.getId());
        // TODO some mechanism that works much more efficiently than the above
        dataGroupLogic.addPersonToDataGroups(person);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DataGroup> findDataGroups(String personId) {
        // Delegates to PersonLogic to list the data groups the person belongs to.
        return personLogic.findDataGroups(personId);
    }

    @Override
    public LdapUtils.LdapResult addUserToLdap(Person person) {
        return personLogic.addUserToLdap(person);
    }

    @Override
    public LdapUtils.LdapResult changeUserPassword(Person person) {
        return personLogic.changeUserPassword(person);
    }

    @Override
    public LdapUtils.LdapResult changePassword(String username, String currentPassword, String newPassword) {
        return personLogic.changePassword(username, currentPassword, newPassword);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PersonLocation> findPersonLocations(DataGroupAndFieldSearchCriteria searchCriteria) {
        objectMapper.getSerializationConfig().addMixInAnnotations(PersonLocation.class, PersonLocationListMixIn.class);
        return personLogic.findPersonLocations(searchCriteria);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> reverseGeocode(String longitude, String latitude) {
        String address = personLogic.reverseGeocode(longitude, latitude);
        Map<String, String> results = new HashMap<>();
        // The single address is returned under the key "address".
        results.put("address", address);
        return results;
    }

    @Override
    @Transactional(readOnly = true)
    public void requestLocation(DataGroupAndFieldSearchCriteria searchCriteria, boolean emergency) {
        personLogic.requestLocation(searchCriteria, emergency);
    }

    @Override
    public void removeUserFromXMPP(Person person) {
        // Deletes the person's XMPP account; the person record itself is not touched.
        xmppLogic.deletePerson(person);
    }

    @Override
    public List<Person> findPersonsInDataGroups(List<DataGroup> dataGroups) {
        List<Person> persons = new ArrayList<>();
        // The list comes straight from PersonLogic.
        persons = personLogic.findPersonsInDataGroups(dataGroups);
        return persons;
    }

    @Override
    public void save(List<PersonApiRequest.PersonApi> persons) {
        if (persons != null) {
            // Names of titles and departments already handled in this batch; the private save
            // checks them so a name missing from the store is created only once per batch.
            List<String> titlesAdded = new ArrayList<>();
            List<String> departmentsAdded = new ArrayList<>();
            for (PersonApiRequest.PersonApi personApi : persons) {
                // People are matched by external id: a hit is updated in place, otherwise a new
                // Person is filled and saved.
                Person person = findByExternalId(personApi.getExternalId());
                if (person != null) {
                    LOG.debug("Existing office, doing an update");
                    save(person, personApi, titlesAdded, departmentsAdded);
                } else {
                    LOG.debug("New office, creating");
                    save(new Person(), personApi, titlesAdded, departmentsAdded);
                }
                // Names are recorded after the person is saved, so the first person in the batch
                // naming a missing title or department is the one that creates it; blank or null
                // names are recorded too.
                titlesAdded.add(personApi.getTitle());
                departmentsAdded.add(personApi.getDepartment());
            }
        }
    }
    
    private void save(Person person, PersonApiRequest.PersonApi personApi, List<String> titlesAdded,
            List<String> departmentsAdded) {
        person.setEmail(personApi.getEmail());
        person.setExternalId(personApi.getExternalId());
        person.setFirstName(personApi.getFirstName());
        person.setLastName(personApi.getLastName());
        // Positions are replaced only when the request lists at least one; a null or empty list
        // keeps the existing positions.
        if (personApi.getPositions() != null && !personApi.getPositions().isEmpty()) {
            person.setPositions(positionLogic.populatePositions(personApi.getPositions()));
        }
        
        // Resolve the requested data groups (optional: none given resolves to none)
        List<DataGroup> personDataGroups = personApi.getDataGroups() == null ? new ArrayList<DataGroup>()
                : dataGroupLogic.populateDataGroups(personApi.getDataGroups(), null);
        
        // Add Department if not-null
        if (!StringUtils.isBlank(personApi.getDepartment())) {
            Department department = departmentService.findByName(personApi.getDepartment());
            if (department == null) {
                // When the name is absent from the store but already seen in this batch, no
                // department is created and the person gets whatever findByName returned.
                boolean createDepartment = true;
                for (String addedDepartment : departmentsAdded) {
                    if (StringUtils.equals(addedDepartment, personApi.getDepartment())) {
                        createDepartment = false;
                    }
                }
                if (createDepartment) {
                    department = new Department();
                    department.setName(personApi.getDepartment());
                    // A department created here gets the data groups resolved from this person's
                    // request.
                    department.setDataGroups(personDataGroups);
                    departmentService.save(department);
                }
            }
            person.setDepartment(department);
        }
        // Add Title if not-null
        if (!StringUtils.isBlank(personApi.getTitle())) {
            Title title = titleService.findByName(personApi.getTitle());
            if (title == null) {
                // Same rule as departments: a missing title is created at most once per batch,
                // carrying this person's resolved data groups.
                boolean createTitle = true;
                for (String addedTitle : titlesAdded) {
                    if (StringUtils.equals(addedTitle, personApi.getTitle())) {
                        createTitle = false;
                    }
                }
                if (createTitle) {
                    title = new Title();
                    title.setName(personApi.getTitle());
                    title.setDataGroups(personDataGroups);
                    titleService.save(title);
                }
            }
            person.setTitle(title);
        }
        // Adding office by external id if not-null
        if (!StringUtils.isBlank(personApi.getExternalOfficeId())) {
            // Offices are matched by external id only and never created; the person's office is
            // set to the lookup result.
            Office office = officeService.findByExternalId(personApi.getExternalOfficeId());
            person.setOffice(office);
        }
        // Add datagroups if they exist
        if (personApi.getDataGroups() != null && !personDataGroups.isEmpty()) {
            person.setDataGroups(personDataGroups);
        }
        // Saving through this method also syncs positions and, depending on the caller's roles,
        // data groups.
        savePersonWithPositionsAndDataGroups(person);

        // Add person to DataGroup in case of newly created DataGroups
        dataGroupLogic.addPersonToDataGroups(person);

        // Contact items are replaced as a whole when the request includes a list, even an empty
        // one; a null list leaves existing items alone.
        if (personApi.getContactItems() != null) {
            // Existing items are deleted before the new ones are saved, so the person ends with
            // exactly the request's items.
            removeExistingItemsForPerson(person.getId());
            savePersonItems(person.getId(), personApi.getContactItems());
        }
    }
    
    private void savePersonItems(String id, List<ItemApi> contactItemsList) {
        for (ItemApi apiItem : contactItemsList) {
            Item item = new Item();
            item.setName(apiItem.getName());
            item.setType(apiItem.getType());
            item.setValue(apiItem.getValue());
            // The international dialling code is kept only for mobile and phone items.
            if ("mobile".equals(apiItem.getType()) || "phone".equals(apiItem.getType())) {
                item.setIdd(apiItem.getIdd());
            }
            // Each item is saved separately against the person id through PersonLogic.
            this.save(id, item);
        }
    }
    
    private void removeExistingItemsForPerson(String id) {
        // Reads the current items through findAllItemsById and deletes each through PersonLogic.
        List<Item> existingItems = this.findAllItemsById(id).getItems();
        for (Item contactItem : existingItems) {
            personLogic.delete(contactItem);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Person findByExternalId(String externalId) {
        // Used by the bulk save to decide between updating an existing person and creating a new
        // one.
        return personLogic.findByExternalId(externalId);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(List<PersonApiRequest.PersonApi> persons) {
        // Bulk deletes are handled entirely by PersonLogic; the position, data-group and device
        // clean-up that delete(Person) performs is not done here.
        personLogic.delete(persons);
    }

}
