/*
 * Receives batches of emergency contacts from another server as JSON, either to save them or to
 * delete them by external id. Each endpoint first checks the server token against the global
 * configuration and then validates every contact in the list. It calls EmergencyContactService
 * only when the inherited errors collection is still empty, so one bad contact blocks the whole
 * batch. For saves, each contact gets two independent checks, one on its own fields and data
 * groups and one on its contact items, so a contact can add up to two errors. Every path prints
 * the output of the inherited buildResponse to the response writer.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.emergencycontact;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.api.inbound.EmergencyContactApiRequest;
import au.com.priritra.bamboo.model.api.inbound.ItemApi;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.io.IOException;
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

@Controller("apiEmergencyContactController")
public class EmergencyContactController extends ApiController {
    private static final Log LOG = LogFactory.getLog(EmergencyContactController.class);

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private EmergencyContactService emergencyContactService;

    /**
     * These are the accepted values for an item's type, matched exactly and case-sensitively. Only
     * phone, mobile and email get further checks on the value.
     */
    private static final String TYPE_PHONE = "phone";
    private static final String TYPE_MOBILE = "mobile";
    private static final String TYPE_EMAIL = "email";
    private static final String TYPE_EMERGENCY = "emergency";
    private static final String TYPE_STRING = "string";

    @RequestMapping(value = "/api/contact/emergency.json", method = RequestMethod.POST)
    public void emergencyContactApi(final HttpServletRequest request, final HttpServletResponse response,
                                    @RequestBody EmergencyContactApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Emergency Contact post API Request");

        long startTime = System.nanoTime();
        // The body is checked for null before its token is read, so an empty POST gets a token
        // error instead of an exception.
        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        //Check Server Token
        Configuration configuration = configurationService.findGlobalConfiguration();
        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        // With no contact list nothing is validated or saved, yet a response is still written.
        if (requestBody.getEmergencyContacts() != null) {
            for (EmergencyContactApiRequest.EmergencyContactApi emergencyContactApi : requestBody.getEmergencyContacts()) {
                LOG.debug("processing emergency contact: " + emergencyContactApi.getExternalId());
                validate(emergencyContactApi);
                // This runs even if validate already failed for this contact, so one contact can
                // report both a field error and an item error.
                validateContactItem(emergencyContactApi.getContactItems(), emergencyContactApi.getExternalId());
            }
            if (errors.isEmpty()) {
                LOG.debug("Save Emergency Contacts");
                emergencyContactService.save(requestBody.getEmergencyContacts());
            }
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        // Nanoseconds are scaled to seconds, e.g. 1,200,000,000 ns is logged as 1.2 seconds.
        LOG.debug("Time to Process Emergency Contact Import is " + 0.000000001 * duration + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Deletes by external id only. Validation ignores all other fields of each contact.
     */
    @RequestMapping(value = "/api/contact/emergency.json", method = RequestMethod.DELETE)
    public void emergencyContactDelete(final HttpServletRequest request, final HttpServletResponse response,
                                    @RequestBody EmergencyContactApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Emergency Contact Delete API Request");

        long startTime = System.nanoTime();
        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        //Check Server Token
        Configuration configuration = configurationService.findGlobalConfiguration();
        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        if (requestBody.getEmergencyContacts() != null) {
            for (EmergencyContactApiRequest.EmergencyContactApi emergencyContact: requestBody.getEmergencyContacts()) {
                LOG.debug("processing delete emergency contact: " + emergencyContact.getExternalId());
                validateDelete(emergencyContact);
            }
            if (errors.isEmpty()) {
                LOG.debug("Delete Emergency Contacts");
                emergencyContactService.deleteByExternalId(requestBody.getEmergencyContacts());
            }
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        LOG.debug("Time to Process Emergency Contact Import is " + 0.000000001 * duration + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Stops at the first failure: the external id, then the description, then every data group
     * name. The external id and description use isEmpty, so a whitespace-only value passes, while
     * data group names use isBlank and reject whitespace.
     */
    private Boolean validate(EmergencyContactApiRequest.EmergencyContactApi emergencyContact) {
        //validate External Id
        if (StringUtils.isEmpty(emergencyContact.getExternalId())) {
            addError("", getMessage("api.emergencyContact.e1"));
            return false;
        } else if (StringUtils.isEmpty(emergencyContact.getDescription())) {
            addError(emergencyContact.getExternalId(), getMessage("api.emergencyContact.e2"));
            return false;
        } else if (emergencyContact.getDataGroups() != null) {
            for (DataGroupApi dataGroupApi : emergencyContact.getDataGroups()) {
                if (StringUtils.isBlank(dataGroupApi.getName())) {
                    addError(emergencyContact.getExternalId(), getMessage("api.dataGroup.name"));
                    return false;
                }
            }
        }
        return true;
    }

    private Boolean validateDelete(EmergencyContactApiRequest.EmergencyContactApi emergencyContactApi) {
        //validate External Id
        if (StringUtils.isEmpty(emergencyContactApi.getExternalId())) {
            addError("", getMessage("api.emergencyContact.e1"));
            return false;
        }
        return true;
    }

    /**
     * Walks the items in order and returns at the first invalid one, so each contact records at
     * most one item error, keyed by the contact's external id. Name, type and value must be
     * non-blank, and the type must be one of the five constants. Email values must then pass
     * EmailValidator. Phone and mobile values need a non-blank idd that prefixes the value and may
     * contain only digits, spaces and '+'. Emergency and string items have no rules for their
     * value.
     */
    public boolean validateContactItem(List<ItemApi> contactItems, String externalId) {
        for (ItemApi item : contactItems) {
            if (StringUtils.isBlank(item.getName())){
                addError(externalId, getMessage("api.item.e1"));
                return false;
            } else if (StringUtils.isBlank(item.getType())) {
                addError(externalId, getMessage("api.item.e3"));
                return false;
            } else if (StringUtils.isBlank(item.getValue())) {
                addError(externalId, getMessage("api.item.e2"));
                return false;
            } else if (!(TYPE_EMAIL.equals(item.getType())
                    || TYPE_MOBILE.equals(item.getType())
                    || TYPE_PHONE.equals(item.getType())
                    || TYPE_EMERGENCY.equals(item.getType())
                    || TYPE_STRING.equals(item.getType()))) {
                addError(externalId, getMessage("api.item.e4"));
                return false;
            } else {
                if (TYPE_EMAIL.equals(item.getType())) {
                    if (!EmailValidator.getInstance().isValid(item.getValue())) {
                        addError(externalId, getMessage("api.item.e5"));
                        return false;
                    }
                } else if (TYPE_PHONE.equals(item.getType())) {
                    if (StringUtils.isBlank(item.getIdd())) {
                        addError(externalId, getMessage("api.item.e6"));
                        return false;
                    } else if (StringUtils.isNotEmpty(item.getIdd()) && !StringUtils.startsWith(item.getValue(), item.getIdd())) {
                        addError(externalId, getMessage("api.item.e7"));
                        return false;
                    } else if(!EclipseStringUtils.isValidChar(item.getValue(), new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+'})) {
                        addError(externalId, getMessage("api.item.e8"));
                        return false;
                    }
                } else if (TYPE_MOBILE.equals(item.getType())) {
                    if (StringUtils.isBlank(item.getIdd())) {
                        addError(externalId, getMessage("api.item.e6"));
                        return false;
                    } else if (StringUtils.isNotEmpty(item.getIdd()) && !StringUtils.startsWith(item.getValue(), item.getIdd())) {
                        addError(externalId, getMessage("api.item.e7"));
                        return false;
                    } else if (!EclipseStringUtils.isValidChar(item.getValue(), new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+'})) {
                        addError(externalId, getMessage("api.item.e9"));
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
