/*
 * Receives batches of third-party contacts as JSON at one URL: POST saves them and DELETE removes
 * them. Both paths are gated by a server API token, which must equal the one in the global
 * configuration. Each request checks the token first, then validates every contact in the list.
 * Only when the inherited errors collection is still empty does it hand the whole list to
 * ThirdPartyContactService, so one bad contact blocks the entire batch. In every outcome the
 * response body is whatever the inherited buildResponse returns after errors have been recorded
 * through addError.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.thirdpartycontact;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.api.inbound.ItemApi;
import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApi;
import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Contact;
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

@Controller("apiThirdPartyContactController")
public class ThirdPartyContactController extends ApiController {

	private static final Log LOG = LogFactory.getLog(ThirdPartyContactController.class);

	@Autowired
	private ThirdPartyContactService thirdPartyContactService;

	@Autowired
	private ConfigurationService configurationService;

	/**
	 * Allowed values for an item's type; any other value is rejected with api.item.e4, and the
	 * match is case-sensitive, so "Email" fails.
	 */
	private static final String TYPE_PHONE = "phone";
	private static final String TYPE_MOBILE = "mobile";
	private static final String TYPE_EMAIL = "email";
	private static final String TYPE_STRING = "string";

	@RequestMapping(value = "/api/contact/third-party.json", method = RequestMethod.POST)
	public void thirdPartyContactApi(final HttpServletRequest request, HttpServletResponse response,
			@RequestBody final ThirdPartyContactApiRequest requestBody) throws IOException {

		LOG.debug("Start Processing Third Party Contact API Request");
		long startTime = System.nanoTime();

		// A missing body or token stops here before the configuration is read, so the response
		// carries only the missing-token error.
		if (requestBody == null || requestBody.getServerApiToken() == null) {
			addError("apiServerToken", "Missing Server Token");
			String responseStr = buildResponse();
			response.getWriter().print(responseStr);
			return;
		}

		// Check the Server Token
		Configuration configuration = configurationService.findGlobalConfiguration();
		// The token must match exactly, using case-sensitive String.equals; on a mismatch nothing
		// is validated or saved.
		if (configuration.getServerApiToken().equals(requestBody.getServerApiToken()) == false) {
			addError("apiServerToken", "Invalid Server Token");
			String responseStr = buildResponse();
			response.getWriter().print(responseStr);
			return;
		}

		// A null contact list is not treated as an error: validation and saving are skipped and a
		// response is still written.
		if (requestBody.getThirdPartyContacts() != null) {
			for (ThirdPartyContactApi thirdPartyContact : requestBody.getThirdPartyContacts()) {
				LOG.debug("processing third party contact: " + thirdPartyContact.getExternalId());
				// Both checks run for every contact even when validate has already failed, so one
				// contact can add two errors, one for its own fields and one for its items; each
				// check stops at its first failing rule.
				validate(thirdPartyContact);
				if (thirdPartyContact.getContactItems() != null && !thirdPartyContact.getContactItems().isEmpty()) {
					validateContactItem(thirdPartyContact.getContactItems(), thirdPartyContact.getExternalId());
				}
			}

			// Only save if there are no errors during validation
			if (errors.isEmpty()) {
				LOG.debug("Save Third Party Contacts");
				// Reached only when no contact in the batch failed, so the service receives the
				// list exactly as posted, never a filtered subset.
				thirdPartyContactService.save(requestBody.getThirdPartyContacts());
			}

		}

		long endTime = System.nanoTime();
		long duration = (endTime - startTime);
		// Converts nanoseconds to seconds: a duration of 2,500,000 ns is logged as 0.0025 seconds.
		LOG.debug("Time to Process Third Party Contact Import is " + ((double) 1 / 1000000000 * duration)
				+ " seconds");

		String responseStr = buildResponse();
		response.getWriter().print(responseStr);
	}

	@RequestMapping(value = "/api/contact/third-party.json", method = RequestMethod.DELETE)
	public void thirdPartyContactDelete(final HttpServletRequest request, HttpServletResponse response,
			@RequestBody final ThirdPartyContactApiRequest requestBody) throws IOException {

		LOG.debug("Start Processing Third Party Contact API Request");
		long startTime = System.nanoTime();

		if (requestBody == null || requestBody.getServerApiToken() == null) {
			addError("apiServerToken", "Missing Server Token");
			String responseStr = buildResponse();
			response.getWriter().print(responseStr);
			return;
		}

		// Check the Server Token
		Configuration configuration = configurationService.findGlobalConfiguration();
		if (configuration.getServerApiToken().equals(requestBody.getServerApiToken()) == false) {
			addError("apiServerToken", "Invalid Server Token");
			String responseStr = buildResponse();
			response.getWriter().print(responseStr);
			return;
		}

		if (requestBody.getThirdPartyContacts() != null) {
			for (ThirdPartyContactApi thirdPartyContact : requestBody.getThirdPartyContacts()) {
				LOG.debug("processing third party contact: " + thirdPartyContact.getExternalId());
				// Unlike the save path, only the external id is checked here; names, company, data
				// groups and items play no part in deletion.
				validateDelete(thirdPartyContact);
			}

			// Only do deletion if there are no errors with IDs during validation,
			if (errors.isEmpty()) {
				LOG.debug("Save Third Party Contacts");
				// Runs only if every external id resolved to a stored contact, so a single unknown
				// id blocks deletion of the whole batch.
				thirdPartyContactService.deleteByExternalId(requestBody.getThirdPartyContacts());
			}

		}

		long endTime = System.nanoTime();
		long duration = (endTime - startTime);
		LOG.debug("Time to Process Third Party Contact Import is " + ((double) 1 / 1000000000 * duration)
				+ " seconds");

		String responseStr = buildResponse();
		response.getWriter().print(responseStr);
	}

	/**
	 * Checks required fields in a fixed order (external id, first name, last name, company, then
	 * each data group name) and records only the first failure. A missing external id is reported
	 * under an empty key because there is no id to attach it to; later errors are keyed by the
	 * external id. Names count as empty when null or "", while data group names are tested with
	 * isBlank, which also rejects whitespace-only names.
	 */
	private Boolean validate(ThirdPartyContactApi thirdPartyContact) {
		if (StringUtils.isEmpty(thirdPartyContact.getExternalId())) {
			addError("", getMessage("api.thirdPartyContact.e1"));
			return false;
		}
		if (StringUtils.isEmpty(thirdPartyContact.getFirstName())) {
			addError(thirdPartyContact.getExternalId(), getMessage("api.thirdPartyContact.e2"));
			return false;
		}
		if (StringUtils.isEmpty(thirdPartyContact.getLastName())) {
			addError(thirdPartyContact.getExternalId(), getMessage("api.thirdPartyContact.e3"));
			return false;
		}
		if (StringUtils.isEmpty(thirdPartyContact.getCompany())) {
			addError(thirdPartyContact.getExternalId(), getMessage("api.thirdPartyContact.e4"));
			return false;
		}
		if (thirdPartyContact.getDataGroups() != null) {
			for (DataGroupApi dataGroupApi : thirdPartyContact.getDataGroups()) {
				if (StringUtils.isBlank(dataGroupApi.getName())) {
					addError(thirdPartyContact.getExternalId(), getMessage("api.dataGroup.name"));
					return false;
				}
			}
		}

		return true;
	}

	private Boolean validateDelete(ThirdPartyContactApi thirdPartyContact) {
		if (StringUtils.isEmpty(thirdPartyContact.getExternalId())) {
			addError("", getMessage("api.thirdPartyContact.e1"));
			return false;
		}

		if (!StringUtils.isEmpty(thirdPartyContact.getExternalId())) {
			// Calls findByExternalId once per contact, so a batch of N ids means N lookups before
			// any deletion can start.
			Contact tpc = thirdPartyContactService.findByExternalId(thirdPartyContact.getExternalId());
			if (tpc == null) {
				// The unknown-id error is keyed by an empty string, not by the id that failed to
				// resolve.
				addError("", getMessage("api.thirdPartyContact.e5"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Walks the items in order and returns at the first invalid one, so items after it are not
	 * checked. Every item needs a non-blank name, type and value, and its type must be one of the
	 * four constants. Type-specific rules follow; string items need nothing more.
	 */
	public boolean validateContactItem(List<ItemApi> contactItems, String externalId) {
		for (ItemApi item : contactItems) {
			if (StringUtils.isBlank(item.getName())) {
				addError(externalId, getMessage("api.item.e1"));
				return false;
			}

			if (StringUtils.isBlank(item.getType())) {
				addError(externalId, getMessage("api.item.e3"));
				return false;
			}

			if (StringUtils.isBlank(item.getValue())) {
				addError(externalId, getMessage("api.item.e2"));
				return false;
			}

			if (!TYPE_EMAIL.equals(item.getType()) && !TYPE_MOBILE.equals(item.getType())
					&& !TYPE_PHONE.equals(item.getType()) && !TYPE_STRING.equals(item.getType())) {
				addError(externalId, getMessage("api.item.e4"));
				return false;
			}

			if (TYPE_EMAIL.equals(item.getType())) {
				// Email values are checked with the commons-validator EmailValidator singleton; a
				// failure records e5.
				if (!EmailValidator.getInstance().isValid(item.getValue())) {
					addError(externalId, getMessage("api.item.e5"));
					return false;
				}
			} else if (TYPE_PHONE.equals(item.getType())) {
				// Phone and mobile follow the same rules and differ only in the message key for
				// bad characters (e8 versus e9). The value must begin with the idd text itself:
				// with idd "+61", the value "+61 2 1234 5678" passes, while "02 1234 5678" fails
				// with e7.
				if (StringUtils.isBlank(item.getIdd())) {
					addError(externalId, getMessage("api.item.e6"));
					return false;
				}
				if (StringUtils.isNotEmpty(item.getIdd()) && !StringUtils.startsWith(item.getValue(), item.getIdd())) {
					addError(externalId, getMessage("api.item.e7"));
					return false;
				}
				// The value is passed to EclipseStringUtils.isValidChar with the set of digits,
				// space and '+'; a false result records e8 for phone items.
				if (!EclipseStringUtils.isValidChar(item.getValue(),
						new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+' })) {
					addError(externalId, getMessage("api.item.e8"));
					return false;
				}
			} else if (TYPE_MOBILE.equals(item.getType())) {
				if (StringUtils.isBlank(item.getIdd())) {
					addError(externalId, getMessage("api.item.e6"));
					return false;
				}
				if (StringUtils.isNotEmpty(item.getIdd()) && !StringUtils.startsWith(item.getValue(), item.getIdd())) {
					addError(externalId, getMessage("api.item.e7"));
					return false;
				}
				if (!EclipseStringUtils.isValidChar(item.getValue(),
						new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+' })) {
					// Same character check as for phones, but reported with the mobile-specific
					// key e9.
					addError(externalId, getMessage("api.item.e9"));
					return false;
				}
			}
		}

		return true;
	}

}
