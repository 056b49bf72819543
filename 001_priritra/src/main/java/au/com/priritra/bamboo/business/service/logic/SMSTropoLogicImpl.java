/*
 * Sends SMS messages through Tropo by opening a session with the configured message token and
 * passing the recipient and text as session headers. The recipient's number is the value of a
 * mobile-type item found through personLogic, and sending stops silently when there is no number
 * or no token. Install messages carry a redirect URL built from the global configuration and the
 * bundle's download settings. Registration messages carry a rendered template.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.EmailInfo;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.tropo.TropoCreateSessionExtensions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods run in Spring-managed transactions when called through the bean proxy; calls
 * between methods of this class do not pass through the proxy.
 */
@Transactional
public class SMSTropoLogicImpl implements SMSLogic {

	private static final Log LOG = LogFactory.getLog(SMSTropoLogicImpl.class);

	@Autowired
	@Value("${bamboo.api.redirect.url}")
	private String apiRedirectUrl;

	@Autowired
	private PersonLogic personLogic;
	/**
	 * Item type that marks a mobile number in a person's item list.
	 */
	private static final String TYPE_MOBILE = "mobile";

	@Autowired
	private ConfigurationLogic configurationLogic;

	@Autowired
	private EmailInfo emailInfo;

	@Override
	public void sendSMS(Person person, String message) {
		// A null person, or a null or empty message, is ignored without logging.
		if (person != null && StringUtils.isNotEmpty(message)) {
			// find the token from the configuration
			Configuration configuration = this.configurationLogic.findGlobalConfiguration();
			String token = configuration.getTropoMessageSessionToken();

			// find the mobile number
			String mobileNumber = findMobileNumber(person);
			// Nothing is logged here either, so a missing token or number goes unreported.
			if (mobileNumber == null || token == null) { // no mobile number or token, cannot continue
				return;
			}
			// These keys and values are handed to createSession as given: a text channel over SMS
			// to the found number.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("channelType", "TEXT");
			headers.put("networkType", "SMS");
			headers.put("to", mobileNumber);
			headers.put("message", message);
			BufferedReader reader = null;
			InputStream in = null;

			try {
				in = TropoCreateSessionExtensions.createSession(token, headers);
				reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				// The response body is read only to be logged at debug level, with each line
				// ending normalised to LF.
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				LOG.debug(stringBuilder.toString());
			} catch (Exception ex) {
				LOG.error(ex);
			} finally {
				// Closing the reader also closes the wrapped stream; if createSession threw,
				// reader is still null and closeQuietly ignores it.
				IOUtils.closeQuietly(reader);
			}
		}
	}

	/**
	 * Scans every item and keeps the last one of type mobile, so with two mobile items the later
	 * one wins. Each item's type must be non-null, because equals is called on it. Returns null
	 * when there are no items or no mobile item.
	 */
	private String findMobileNumber(Person person) {
		String mobileNumber = null;
		ItemList itemList = this.personLogic.findAllItemsById(person.getId());
		if (itemList != null && itemList.getItems() != null) {
			for (Item item : itemList.getItems()) {
				if (item.getType().equals(TYPE_MOBILE)) {
					mobileNumber = item.getValue();
				}
			}
		}
		return mobileNumber;
	}

	private String generateBundleUrl(Person person) {
		Configuration configuration = this.configurationLogic.findGlobalConfiguration();
		String bundleId = StringUtils.isEmpty(person.getBundleId()) ? configuration.getDefaultBundleId() : person.getBundleId();
		// find authentication in ipaconfiguration
		String userpass = "";
		// With no IphoneIpa for this bundle id, the URL carries no credentials.
		IphoneIpa iphoneIpa = this.configurationLogic.findIphoneIpa(bundleId);
		if (iphoneIpa != null) {
			if (iphoneIpa.isAuthenticateDownload()) {
				userpass = iphoneIpa.getUsername() + ":" + iphoneIpa.getPassword() + "@";
			}
		}
		String installUrl = configuration.getTransport() + "://" + userpass + configuration.getServerUrl()
				+ configuration.getIphoneDownloadPath() + "index.html?bundleId=" + bundleId;
		// redirect url carrying the install url as parameter
		String redirectUrl = configuration.getTransport() + "://" + configuration.getServerUrl() + this.apiRedirectUrl + "?url="
				+ StringUtils.replace(installUrl, "@", "*");
		LOG.debug("install url created for bundleId=" + bundleId);
		return redirectUrl;
	}

	@Override
	public void sendInstallSMS(Person person) {
		if (person != null) {
			// The message text is the bare redirect URL.
			sendSMS(person, generateBundleUrl(person));
		}
	}

	@Override
	public void sendDeviceRegistrationSMS(Person person) {
		if (person != null) {
			Configuration configuration = this.configurationLogic.findGlobalConfiguration();
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("person", person);
			data.put("configuration", configuration);
			// Unlike the MessageMedia sender, this template receives only person and
			// configuration, with no URL prefix or title.
			String textMessage = this.emailInfo.generateContentByFile("email/device_registration_sms.vm", data, false);
			sendSMS(person, textMessage);
		}
	}

	@Override
	public void sendAlertSms(Person fromPerson, Person alertPerson, ItemList personItems) {
	}

}
