/*
 * Sends individual SMS messages through a MessageMedia client, with the text either supplied or
 * rendered from a template. Registration and install messages build a data map from the person and
 * the global configuration, pick a URL prefix and title from the effective bundle id, render a
 * template through emailInfo, and pass the result to sendSMS. sendSMS and sendAlertSms look up the
 * recipient's mobile numbers and flush the client queue once for each number. postConstruct
 * creates the single client that every send shares.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.EmailInfo;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.messagemedia.MessageMedia;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("smsLogic")
public class SMSMessageMediaProviderLogicImpl implements SMSLogic {

	private static final Log LOG = LogFactory.getLog(SMSMessageMediaProviderLogicImpl.class);

	@Autowired
	@Value("${bamboo.api.redirect.url}")
	private String apiRedirectUrl;

	@Autowired
	private PersonLogic personLogic;

	@Autowired
	private ConfigurationLogic configurationLogic;

	@Autowired
	private EmailInfo emailInfo;

	/**
	 * Created in postConstruct and shared by every send; each send queues on it and flushes it
	 * straight away.
	 */
	private MessageMedia messageMedia;

	@PostConstruct
	public void postConstruct() {
		this.messageMedia = new MessageMedia();
	}

	@Override
	public void sendDeviceRegistrationSMS(Person person) {
		if (person != null) {
			Configuration configuration = this.configurationLogic.findGlobalConfiguration();
			Map<String, Object> data = new HashMap<>();
			data.put("person", person);
			data.put("configuration", configuration);
			// A non-empty bundle id on the person wins; otherwise the configured default is used,
			// and the null check below covers a missing default.
			String bundleId = StringUtils.isEmpty(person.getBundleId()) ? configuration.getDefaultBundleId() : person.getBundleId();
			// A bundle id ending in IOS_MYRESPONSE_URL_PREFIX selects the MYRESPONSE prefix and
			// title; any other value, including null, falls back to the BAMBOO ones.
			if (bundleId != null && bundleId.endsWith(Constants.IOS_MYRESPONSE_URL_PREFIX)) {
				data.put("iosUrlPrefix", Constants.IOS_MYRESPONSE_URL_PREFIX);
				data.put("title", Constants.MYRESPONSE_TITLE);
			} else {
				data.put("iosUrlPrefix", Constants.IOS_BAMBOO_URL_PREFIX);
				data.put("title", Constants.BAMBOO_TITLE);
			}
			// The template receives person, configuration, iosUrlPrefix and title; the false flag
			// is passed through to generateContentByFile unchanged.
			String textMessage = this.emailInfo.generateContentByFile("email/device_registration_sms.vm", data, false);
			sendSMS(person, textMessage);
		}
	}

	@Override
	public void sendInstallSMS(Person person) {
		if (person != null) {
			Configuration configuration = this.configurationLogic.findGlobalConfiguration();
			Map<String, Object> data = new HashMap<>();
			data.put("person", person);
			data.put("configuration", configuration);
			// Same bundle-id selection as in sendDeviceRegistrationSMS.
			String bundleId = StringUtils.isEmpty(person.getBundleId()) ? configuration.getDefaultBundleId() : person.getBundleId();
			if (bundleId != null && bundleId.endsWith(Constants.IOS_MYRESPONSE_URL_PREFIX)) {
				data.put("iosUrlPrefix", Constants.IOS_MYRESPONSE_URL_PREFIX);
				data.put("title", Constants.MYRESPONSE_TITLE);
			} else {
				data.put("iosUrlPrefix", Constants.IOS_BAMBOO_URL_PREFIX);
				data.put("title", Constants.BAMBOO_TITLE);
			}
			// Unlike the registration message, the install template also receives the chosen
			// bundle id itself.
			data.put("bundleId", bundleId);
			String textMessage = this.emailInfo.generateContentByFile("email/sms_install_ipa.vm", data, false);
			sendSMS(person, textMessage);
		}
	}

	/**
	 * virtual phone has different os, will parse the different format as the same in the sms
	 */
	private String parseOSLineBreak(String message) {
		// Precondition: message is not null. CRLF pairs, or LF alone when there is no CR, become
		// the platform line.separator; anything else is returned as is.
		String lineBreak = null;
		if (message.contains("\r\n")) { // windows
			lineBreak = message.replace("\r\n", System.getProperty("line.separator"));
		} else if ((message.contains("\n") && !message.contains("\r"))) { // unix type
			lineBreak = message.replace("\n", System.getProperty("line.separator"));
		} else { // mac type
			lineBreak = message;
		}
		return lineBreak;
	}

	@Override
	public void sendSMS(Person person, String message) {
		Configuration configuration = this.configurationLogic.findGlobalConfiguration();
		// parse the line break
		String parsedMessage = parseOSLineBreak(message);

		// Each returned number gets its own queue-and-send pair, so a person with two numbers
		// causes two separate flushes, each carrying one message with id 0. A null or empty array
		// sends nothing.
		String[] mobileNumbers = this.personLogic.findMobileNumber(person);
		if (mobileNumbers != null && mobileNumbers.length > 0) {
			for (String mobileNumber : mobileNumbers) {
				// send the SMS
				this.messageMedia.addMessageToQueue(mobileNumber, parsedMessage, 0L);
				this.messageMedia.sendMessageQueue(configuration.getMessageMediaUsername(), configuration.getMessageMediaPassword(),
						configuration.getSystemProxyName(), configuration.getSystemProxyPort());
			}
		}
	}

	/**
	 * With Spring async processing enabled, this runs on an executor thread and the caller returns
	 * without waiting for the send.
	 */
	@Async
	@Override
	public void sendAlertSms(Person fromPerson, Person alertPerson, ItemList personItems) {
		Configuration globalConf = this.configurationLogic.findGlobalConfiguration();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("fromPerson", fromPerson);
		data.put("alertPerson", alertPerson);
		data.put("globalConf", globalConf);
		data.put("itemList", personItems);
		// The rendered alert text is queued exactly as produced, without the line-break conversion
		// that sendSMS applies.
		String textMessage = this.emailInfo.generateContentByFile("email/my_alert_button_sms.vm", data, false);
		// alertPerson must not be null, because its email is read for logging in both branches.
		String[] mobileNumbers = this.personLogic.findMobileNumber(alertPerson);
		if (mobileNumbers != null && mobileNumbers.length > 0) {
			for (String mobileNumber : mobileNumbers) {
				if (LOG.isInfoEnabled()) {
					LOG.info("send SMS to " + alertPerson.getEmail() + " on " + mobileNumber);
				}
				// send the SMS
				this.messageMedia.addMessageToQueue(mobileNumber, textMessage, 0L);
				this.messageMedia.sendMessageQueue(globalConf.getMessageMediaUsername(), globalConf.getMessageMediaPassword(),
						globalConf.getSystemProxyName(), globalConf.getSystemProxyPort());
			}
		} else {
			LOG.info("no mobile number found for " + alertPerson.getEmail());
		}
	}

}
