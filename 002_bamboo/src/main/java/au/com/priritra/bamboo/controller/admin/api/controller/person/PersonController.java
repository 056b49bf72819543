/*
 * Imports people into the system over JSON POST and DELETE endpoints, each guarded by a server API
 * token that must match the one in the global configuration. The two people endpoints check and
 * save records one at a time: an invalid record is skipped, and a valid one is matched by email to
 * update or create a person and then reconcile their contact items. The person.json endpoints
 * first validate the whole batch, and only if no error was recorded do they hand the full list to
 * PersonService to save or delete. Every check reports through addError and addNotice from
 * ApiController. buildResponse turns those messages into the text written back to the caller.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.person;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.business.TitleService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.api.inbound.ItemApi;
import au.com.priritra.bamboo.model.api.inbound.PersonApiRequest;
import au.com.priritra.bamboo.model.api.inbound.PositionApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Registered under an explicit bean name, so Spring does not use the default derived from the
 * class name.
 */
@Controller("apiPersonController")
public class PersonController extends ApiController {

    private static final Log LOG = LogFactory.getLog(PersonController.class);

    @Autowired
    private PersonService personService;

    @Autowired
    private TitleService titleService;

    @Autowired
    private OfficeService officeService;

    @Autowired
    private DataGroupService dataGroupService;

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Used only during validation, to check that a position's external id exists and to read the
     * data group ids the position allows.
     */
    @Autowired
    private PositionService positionService;
	
    /**
     * Consulted only when a person's email is about to change, to see whether that person has
     * devices.
     */
    @Autowired
    private LicenceeService licenceeService;

    /**
     * Contact item type names. validateContactItem compares them case-sensitively, while
     * updateItems matches phone and mobile ignoring case.
     */
    private static final String TYPE_PHONE = "phone";

    private static final String TYPE_MOBILE = "mobile";

    private static final String TYPE_EMAIL = "email";

    private static final String TYPE_PIN = "pin";

    private static final String TYPE_STRING = "string";

    /**
     * Processes each record independently, so valid records are saved even when others in the same
     * request fail validation. The response lists an error for each skipped record.
     */
    @RequestMapping(value = "/api/people.json", method = RequestMethod.POST)
    public void peopleApi(HttpServletRequest request, HttpServletResponse response, @RequestBody PeopleApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing People API Request");

        long startTime = System.nanoTime();

        // A missing body or token ends the request here, before any configuration or person lookup
        // happens.
        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        } else {
            Configuration configuration = configurationService.findGlobalConfiguration();
            // The token must equal the configured one exactly, including case. A mismatch writes
            // the error response and stops without touching any person.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
        }

        if (requestBody.getPersons() != null) {
            for (PeopleApiRequest.Person person : requestBody.getPersons()) {
                LOG.debug("processing person: " + person.getExternalUserId());

                // validatePerson records its own error for the rejected record, so skipping it
                // here is enough to report it.
                if (!validatePerson(person)) {
                    continue;
                }

                // Email is the key that decides update or create on this path. The external user
                // id is only stored and used in log and error output.
                Person existingPerson = personService.findByEmail(person.getEmail());

                if (existingPerson != null) {
                    LOG.debug("Existing person, doing an update");
                    savePerson(existingPerson, person);
                } else {
                    LOG.debug("New person, creating");
                    savePerson(new Person(), person);
                }
            }
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;

        // Converts nanoseconds to seconds. For example, a duration of 250,000,000 ns is logged as
        // 0.25 seconds.
        LOG.debug("Time to Process People Import is " + 1.0e-9 * duration + " seconds");

        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Same flow as peopleApi, but with the lighter validatePersonBasic and savePersonBasic. These
     * need a data group id instead of an office and ignore external id, office, title and other
     * attributes.
     */
    @RequestMapping(value = "/api/people_basic.json", method = RequestMethod.POST)
    public void peopleBasicApi(HttpServletRequest request, HttpServletResponse response, @RequestBody PeopleApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing People API Request");

        long startTime = System.nanoTime();

        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        } else {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
        }

        if (requestBody.getPersons() != null) {
            for (PeopleApiRequest.Person person : requestBody.getPersons()) {
                LOG.debug("processing person: " + person.getExternalUserId());

                if (!validatePersonBasic(person)) {
                    continue;
                }

                Person existingPerson = personService.findByEmail(person.getEmail());

                if (existingPerson != null) {
                    LOG.debug("Existing person, doing an update");
                    savePersonBasic(existingPerson, person);
                } else {
                    LOG.debug("New person, creating");
                    savePersonBasic(new Person(), person);
                }
            }
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;

        LOG.debug("Time to Process People Import is " + 1.0e-9 * duration + " seconds");

        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Copies request fields onto a new or existing person, links the office and its matching data
     * group, sets the title and default bundle, saves, and then syncs contact items against the
     * stored record. It relies on validatePerson having already confirmed that the office and data
     * group exist and that active is set.
     */
    private void savePerson(Person personToSave, PeopleApiRequest.Person person) {
        personToSave.setFirstName(person.getFirstName());
        personToSave.setLastName(person.getLastName());
        personToSave.setEmail(person.getEmail());
        personToSave.setExternalId(person.getExternalUserId());
        personToSave.setOtherAttributes(person.getOtherAttributes());
        // validatePerson has already rejected a null active flag, so the Boolean unboxing here
        // always has a value.
        personToSave.setStatusCode(person.getActive() ? "active" : "inactive");
        Office office = officeService.findByExternalId(person.getOfficeId());
        personToSave.setOffice(office);
        // The data group is looked up by the office's external id, so each office is expected to
        // have a data group sharing its external id. The contains check keeps a repeat import from
        // adding the same group twice.
        DataGroup foundDatagroup = dataGroupService.findByExternalId(office.getExternalId());
        if (!personToSave.getDataGroups().contains(foundDatagroup)) {
            personToSave.getDataGroups().add(foundDatagroup);
        }

        // Check if title already exist, if not, create title
        if (StringUtils.isNotEmpty(person.getTitle())) {
            Title foundTitle = titleService.findByName(person.getTitle());
            if (foundTitle != null) {
                personToSave.setTitle(foundTitle);
            } else {
                Title title = new Title();
                title.setName(person.getTitle());
                titleService.save(title);
                // After saving a new title, the person is linked to the instance returned by a
                // fresh lookup by name, not to the object built above.
                title = titleService.findByName(person.getTitle());
                personToSave.setTitle(title);
            }
        }

        String defaultBundleId = configurationService.findGlobalConfiguration().getDefaultBundleId();
        // A non-empty default bundle id overwrites the person's bundle on every import. When none
        // is configured, the person's current bundle is left unchanged.
        if (defaultBundleId != null && !StringUtils.isEmpty(defaultBundleId))
            personToSave.setBundleId(defaultBundleId);

        personService.savePersonWithPositionsAndDataGroups(personToSave);
        // need to reload person to get reference of person id
        Person savedPerson = personService.findByEmail(personToSave.getEmail());
        updateItems(savedPerson.getId(), person);
    }

    /**
     * Unlike savePerson, this sets no office, title, external id or other attributes. The data
     * group comes straight from the request's dataGroupId through findById, which
     * validatePersonBasic has already resolved.
     */
    private void savePersonBasic(Person personToSave, PeopleApiRequest.Person person) {
        personToSave.setFirstName(person.getFirstName());
        personToSave.setLastName(person.getLastName());
        personToSave.setEmail(person.getEmail());
        personToSave.setStatusCode(person.getActive() ? "active" : "inactive");
        
        DataGroup foundDatagroup = dataGroupService.findById(person.getDataGroupId());
        if (!personToSave.getDataGroups().contains(foundDatagroup)) {
            personToSave.getDataGroups().add(foundDatagroup);
        }

        String defaultBundleId = configurationService.findGlobalConfiguration().getDefaultBundleId();
        if (defaultBundleId != null && !StringUtils.isEmpty(defaultBundleId))
            personToSave.setBundleId(defaultBundleId);

        personService.savePersonWithPositionsAndDataGroups(personToSave);
        // need to reload person to get reference of person id
        Person savedPerson = personService.findByEmail(personToSave.getEmail());
        updateItems(savedPerson.getId(), person);
    }

    /**
     * Reconciles a saved person's contact items with the request. For example, with stored
     * non-manual items work and home, a manual item pa, and request items work and fax: home is
     * deleted, work is updated, fax is created, and pa is left alone. Manually entered items are
     * never changed by this method.
     */
    private void updateItems(String personId, PeopleApiRequest.Person person) {
        // update contact items
        if (personId != null && person.getContactItems() != null) {
            // The list is read once and reused by the update loop below. Items deleted here are
            // exactly those whose names are absent from the request, so the update loop never
            // matches them.
            List<Item> existingItems = personService.findAllItemsById(personId).getItems();

            // delete non-manual-entry items that is not in api response
            for (Item existingItem : existingItems) {
                if (!existingItem.isManualEntry()) {
                    boolean found = false;
                    for (PeopleApiRequest.Person.Item apiItem : person.getContactItems()) {
                        if (existingItem.getName().equals(apiItem.getName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        personService.delete(existingItem);
                }
            }

            // Items are matched by name among non-manual items only. A manual item with the same
            // name as an API item does not block the API item: a separate non-manual item is
            // created beside it.
            for (PeopleApiRequest.Person.Item apiItem : person.getContactItems()) {
                Item item = null;
                for (Item existingItem : existingItems) {
                    if (existingItem.getName().equals(apiItem.getName()) && !existingItem.isManualEntry()) {
                        item = existingItem;
                        break;
                    }
                }
                if (item == null)
                    item = new Item();

                item.setType(apiItem.getType());
                item.setName(apiItem.getName());
                // Phone and mobile values are passed through getValidPhoneNumber with digits,
                // space and plus as the allowed characters before storing. Any other type keeps
                // its value as sent.
                if (EclipseStringUtils.equalsIgnoreCaseOr(apiItem.getType(), new String[]{TYPE_MOBILE, TYPE_PHONE})) {
                    String validPhoneNumber = EclipseStringUtils.getValidPhoneNumber(apiItem.getValue(),
                            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+'});
                    item.setValue(validPhoneNumber);
                } else {
                    item.setValue(apiItem.getValue());
                }

                personService.save(personId, item);
            }
        }

        // delete non-manual-entry contactItems
        if (personId != null && person.getContactItems() == null) {
            List<Item> existingItems = personService.findAllItemsById(personId).getItems();
            if (existingItems != null) {
                for (Item existingItem : existingItems) {
                    if (!existingItem.isManualEntry())
                        personService.delete(existingItem);
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, recording exactly one error.
     * Errors are keyed by external user id, except that a missing id uses an empty key and office
     * or data group failures use the office id.
     */
    public boolean validatePerson(PeopleApiRequest.Person person) {
        if (StringUtils.isEmpty(person.getExternalUserId())) {
            addError("", getMessage("api.person.e1"));
            return false;
        }

        if (StringUtils.isEmpty(person.getEmail())) {
            addError(person.getExternalUserId(), getMessage("api.person.e2"));
            return false;
        }

        if (StringUtils.isEmpty(person.getFirstName())) {
            addError(person.getExternalUserId(), getMessage("api.person.e3"));
            return false;
        }

        if (StringUtils.isEmpty(person.getLastName())) {
            addError(person.getExternalUserId(), getMessage("api.person.e4"));
            return false;
        }

        // Check if office is exist
        if (StringUtils.isEmpty(person.getOfficeId())) {
            addError(person.getExternalUserId(), getMessage("api.person.e5"));
            return false;
        }

        Office office = null;
        try {
            // A runtime exception from the lookup is treated the same as a missing office, so the
            // caller gets the not-found error instead of a failed request.
            office = officeService.findByExternalId(person.getOfficeId());
        } catch (RuntimeException ex) {
        }

        if (office == null) {
            addError(person.getOfficeId(), getMessage("api.person.e8"));
            return false;
        }

        DataGroup dataGroup = null;
        try {
            // The data group must share the office's external id, which is the same link
            // savePerson relies on when it attaches the group.
            dataGroup = dataGroupService.findByExternalId(office.getExternalId());
        } catch (RuntimeException ex) {
        }
        
        if (dataGroup == null) {
            addError(person.getOfficeId(), getMessage("api.person.e9"));
            return false;
        }

        if (person.getActive() == null) {
            addError(person.getExternalUserId(), getMessage("api.person.e6"));
            return false;
        }

        // Report if title is empty
        if (person.getTitle() == null) {
            // A null title only adds a notice, and the person is still valid. An empty string
            // title is not reported here, and savePerson then leaves the title unset.
            addNotice(person.getExternalUserId(), getMessage("api.person.e7"));
        }

        return true;
    }

    /**
     * Requires email, first and last name, and a data group id that resolves through findById. The
     * active flag is checked only once the data group is found, and no external user id is
     * required.
     */
    public boolean validatePersonBasic(PeopleApiRequest.Person person) {
        if (StringUtils.isEmpty(person.getEmail())) {
            addError(person.getExternalUserId(), getMessage("api.person.e2"));
            return false;
        }

        if (StringUtils.isEmpty(person.getFirstName())) {
            addError(person.getExternalUserId(), getMessage("api.person.e3"));
            return false;
        }

        if (StringUtils.isEmpty(person.getLastName())) {
            addError(person.getExternalUserId(), getMessage("api.person.e4"));
            return false;
        }

        // Check if datagroup is exist
        if (!StringUtils.isEmpty(person.getDataGroupId())) {
            DataGroup dataGroup = null;
            try {
                // A runtime exception from the lookup, for example on a malformed id, counts as a
                // missing data group.
                dataGroup = dataGroupService.findById(person.getDataGroupId());
            } catch (RuntimeException ex) {
            }
            if (dataGroup == null) {
                addError(person.getDataGroupId(), getMessage("api.person.e10"));
                return false;
            }

            if (person.getActive() == null) {
                addError(person.getExternalUserId(), getMessage("api.person.e6"));
                return false;
            }
        }
        else {
            addError(person.getDataGroupId(), getMessage("api.person.e11"));
            return false;
        }

        return true;
    }

    /**
     * All-or-nothing import: every person and their contact items are validated first. The boolean
     * results are not used; the save decision rests only on whether any error was recorded.
     */
    @RequestMapping(value = "/api/person.json", method = RequestMethod.POST)
    public void personApi(HttpServletRequest request, HttpServletResponse response, @RequestBody PersonApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Person API Request");

        long startTime = System.nanoTime();

        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        } else {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
        }

        if (requestBody.getPersons() != null) {
            for (PersonApiRequest.PersonApi person : requestBody.getPersons()) {
                LOG.debug("processing office: " + person.getExternalId());

                validatePerson(person);
                // If has items validate item
                if (person.getContactItems() != null && !person.getContactItems().isEmpty()) {
                    validateContactItem(person.getContactItems(), person.getExternalId());
                }
            }

            // One invalid person anywhere in the batch prevents saving every person in it.
            // Notices, such as a missing title, do not block the save.
            if (errors.isEmpty()) {
                LOG.debug("Save Persons");
                personService.save(requestBody.getPersons());
            }
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;

        LOG.debug("Time to Process Person Import is " + 1.0e-9 * duration + " seconds");

        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Deletes the batch only if every person's external id exists in the system. Any unknown id
     * stops the whole delete.
     */
    @RequestMapping(value = "/api/person.json", method = RequestMethod.DELETE)
    public void personApiDelete(HttpServletRequest request, HttpServletResponse response, @RequestBody PersonApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Person API Request");

        long startTime = System.nanoTime();

        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        } else {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
        }

        if (requestBody.getPersons() != null) {
            for (PersonApiRequest.PersonApi person : requestBody.getPersons()) {
                LOG.debug("processing office: " + person.getExternalId());
                validateDeletePerson(person);
            }

            if (errors.isEmpty()) {
                LOG.debug("Save Persons");
                personService.delete(requestBody.getPersons());
            }
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;

        LOG.debug("Time to Process Person Import is " + 1.0e-9 * duration + " seconds");

        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Stops at the first failed check. The order is: external id, email format and uniqueness,
     * email change with devices, positions and their data groups, names, office, active flag, then
     * data group names. Position checks therefore run before name and office checks.
     */
    public boolean validatePerson(PersonApiRequest.PersonApi person) {
        if (StringUtils.isEmpty(person.getExternalId())) {
            addError("", getMessage("api.person.e1"));
            return false;
        }

        if (StringUtils.isEmpty(person.getEmail())) {
            addError(person.getExternalId(), getMessage("api.person.e2"));
            return false;
        }

        // Prevent two users with the same email
        if (StringUtils.isNotEmpty(person.getEmail())) {
            String email = person.getEmail();
            // The format check runs before the database lookups, so a malformed email never
            // reaches findByEmail.
            EmailValidator emailValidator = EmailValidator.getInstance();
            if(!emailValidator.isValid(email)){
                addError(person.getExternalId(), getMessage("api.person.e14"));
                return false;
            }

            Person personByEmail = personService.findByEmail(email);
            // Rejects the email when another person with a different external id already holds it.
            // The same person keeping their own email passes, and the null-safe equals also
            // handles a stored person with no external id.
            if(StringUtils.isNotEmpty(email)  &&  personByEmail != null && !StringUtils.equals(personByEmail.getExternalId(), person.getExternalId())){
                addError(person.getExternalId(), getMessage("api.person.e12"));
                return false;
            }

            //if email is different, check if the usere have a device
            Person orgPerson = personService.findByExternalId(person.getExternalId());
            if (orgPerson != null && !email.equalsIgnoreCase(orgPerson.getEmail())){
                List<Licencee> devices = licenceeService.findPersonDevices(orgPerson.getId());
                if (devices != null && !devices.isEmpty()){
                    addError(person.getExternalId(), getMessage("api.person.e13"));
                    return false;
                }
            }
        }

        // Every position must exist and must pass the data group check against the person's
        // requested groups. An unknown position fails with e17.
        if (person.getPositions() != null && !person.getPositions().isEmpty()) {
            for (PositionApiRequest.PositionApi positionApi : person.getPositions()) {
                Position positionWithRef = positionService.findByExternalId(positionApi.getExternalId());

                if (positionWithRef != null) {
                    List<DataGroup> personsDataGroups = new ArrayList<>();
                    // A null data group list is treated as empty. Group names that do not resolve
                    // are dropped silently here and do not cause an error at this point.
                    for (DataGroupApi dataGroupApi : person.getDataGroups() != null ? person.getDataGroups() : new ArrayList<DataGroupApi>()) {
                        DataGroup dataGroup = dataGroupService.findByName(dataGroupApi.getName());
                        if (dataGroup != null)
                            personsDataGroups.add(dataGroup);
                    }
                    String positionDataGroupIdsStr = positionWithRef.getDataGroupIds();
                    // The resolved groups are joined with spaces using each DataGroup's toString.
                    // That string is compared with the position's stored data group ids by
                    // stringListContains, and a false result fails with e15.
                    String personDataGroupIdsStr = StringUtils.join(personsDataGroups, " ");
                    boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr, personDataGroupIdsStr);
                    if (!hasPermission) {
                        addError(person.getExternalId(), getMessage("api.person.e15"));
                        return false;
                    }
                } else {
                    addError(person.getExternalId(), getMessage("api.person.e17"));
                    return false;
                }
            }
        }

        if (StringUtils.isEmpty(person.getFirstName())) {
            addError(person.getExternalId(), getMessage("api.person.e3"));
            return false;
        }

        if (StringUtils.isEmpty(person.getLastName())) {
            addError(person.getExternalId(), getMessage("api.person.e4"));
            return false;
        }

        // Check if office is exist
        if (StringUtils.isEmpty(person.getExternalOfficeId())) {
            addError(person.getExternalId(), getMessage("api.person.e5"));
            return false;
        }

        Office office = null;
        try {
            office = officeService.findByExternalId(person.getExternalOfficeId());
        } catch (RuntimeException ex) {
        }
        if (office == null) {
            addError(person.getExternalOfficeId(), getMessage("api.person.e8"));
            return false;
        }

        if (person.getPositions() != null && !person.getPositions().isEmpty()) {
            for (PositionApiRequest.PositionApi positionApi : person.getPositions()) {
                Position position = positionService.findByExternalId(positionApi.getExternalId());
                if (position == null) {
                    addError(positionApi.getExternalId(), getMessage("api.position.e3"));
                }
            }
        }

        if (person.getActive() == null) {
            addError(person.getExternalId(), getMessage("api.person.e6"));
            return false;
        }

        // Report if title is empty
        if (person.getTitle() == null) {
            addNotice(person.getExternalId(), getMessage("api.person.e7"));
        }

        // Every data group entry needs a non-blank name. Only now are blank names rejected, after
        // the position check above has already looked groups up by name.
        if (person.getDataGroups() != null) {
            for (DataGroupApi dataGroupApi : person.getDataGroups()) {
                if (StringUtils.isBlank(dataGroupApi.getName())) {
                    addError(person.getExternalId(), getMessage("api.dataGroup.name"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks only that an external id is present and names an existing person. Other fields in the
     * delete request are not checked.
     */
    public boolean validateDeletePerson(PersonApiRequest.PersonApi person) {
        if (StringUtils.isEmpty(person.getExternalId())) {
            addError("", getMessage("api.person.e1"));
            return false;
        }

        if (!StringUtils.isEmpty(person.getExternalId())) {
            Person personInSystem = personService.findByExternalId(person.getExternalId());
            if (personInSystem == null) {
                addError("", getMessage("api.person.e16"));
                return false;
            }
        }

        return true;
    }

    /**
     * Checks items in order and stops at the first bad one. For each item it checks that name,
     * type and value are non-blank, that the type is one of the five known names (case-sensitive,
     * so Phone is rejected), and then runs the type's own rules. String items need only a
     * non-blank value.
     */
    public boolean validateContactItem(List<ItemApi> contactItems, String externalId) {
        for (ItemApi item : contactItems) {
            if (StringUtils.isBlank(item.getName())) {
                addError(externalId, getMessage("api.item.e1"));
                return false;
            } else if (StringUtils.isBlank(item.getType())) {
                addError(externalId, getMessage("api.item.e3"));
                return false;
            } else if (StringUtils.isBlank(item.getValue())) {
                addError(externalId, getMessage("api.item.e2"));
                return false;
            }

            if (!TYPE_EMAIL.equals(item.getType())
                    && !TYPE_MOBILE.equals(item.getType())
                    && !TYPE_PHONE.equals(item.getType())
                    && !TYPE_PIN.equals(item.getType())
                    && !TYPE_STRING.equals(item.getType())) {

                addError(externalId, getMessage("api.item.e4"));
                return false;
            }

            if (TYPE_EMAIL.equals(item.getType())) {
                EmailValidator emailValidator = EmailValidator.getInstance();
                if(!emailValidator.isValid(item.getValue())) {
                    addError(externalId, getMessage("api.item.e5"));
                    return false;
                }
            } else if (TYPE_PHONE.equals(item.getType())) {
                // Phone and mobile items need an IDD, and the value must start with it. For
                // example, IDD +61 with value +61 2 9999 0000 passes, but 02 9999 0000 fails with
                // e7.
                if (StringUtils.isBlank(item.getIdd())) {
                    addError(externalId, getMessage("api.item.e6"));
                    return false;
                } else {

                    if(StringUtils.isNotEmpty(item.getIdd()) && !StringUtils.startsWith(item.getValue(), item.getIdd())){
                        addError(externalId, getMessage("api.item.e7"));
                        return false;
                    }

                    // After the IDD prefix check, the whole value may contain only digits, spaces
                    // and plus signs. The same rule applies to mobile below, which reports e9
                    // instead of e8.
                    if (!EclipseStringUtils.isValidChar(item.getValue(),
                            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+'})) {
                        addError(externalId, getMessage("api.item.e8"));
                        return false;
                    }
                }
            } else if (TYPE_MOBILE.equals(item.getType())) {
                if (StringUtils.isBlank(item.getIdd())) {
                    addError(externalId, getMessage("api.item.e6"));
                    return false;
                } else {

                    if(StringUtils.isNotEmpty(item.getIdd()) && !StringUtils.startsWith(item.getValue(), item.getIdd())){
                        addError(externalId, getMessage("api.item.e7"));
                        return false;
                    }

                    if (!EclipseStringUtils.isValidChar(item.getValue(),
                            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+'})) {
                        addError(externalId, getMessage("api.item.e9"));
                        return false;
                    }
                }
            } else if (TYPE_PIN.equals(item.getType())) {
                // A pin must be exactly 8 characters long; for example, 1a2B3c4D passes both this
                // check and the character check below.
                if (StringUtils.length(item.getValue()) != 8) {
                    addError(externalId, getMessage("api.item.e10"));
                    return false;
                } else {
                    // pin must be hexadecimal
                    if (!EclipseStringUtils.isValidChar(item.getValue(),
                            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
                            'a', 'b', 'c', 'd', 'e', 'f'})) {
                        addError(externalId, getMessage("api.item.e11"));
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
