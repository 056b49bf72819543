/*
 * Queues SMS messages for a batch send through a MessageMedia client, then flushes the queue with
 * credentials and proxy settings read from the global configuration at send time. postConstruct
 * must run before any other call, because it creates the client and fixes the messageId shared by
 * the two-argument addMessageToQueue and getMessageId. checkResponses polls replies through a
 * static call and does not touch the queue.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.messagemedia.MessageMedia;
import au.com.m4u.smsapi.SmsReplyList;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMSMessageMediaProviderBatchLogicImpl implements SMSBatchLogic {

	private static final Log LOG = LogFactory.getLog(SMSMessageMediaProviderBatchLogicImpl.class);

	/**
	 * Base instant in epoch milliseconds, subtracted in postConstruct to derive messageId.
	 */
	private static final long TIMESTAMP_20110101 = 1293838188806L;

	private ConfigurationLogic configurationLogic;

	private MessageMedia messageMedia;

	// represents a valid messageId to send all the messages
	private long messageId;

	/**
	 * Runs once after injection. messageId is whole seconds since TIMESTAMP_20110101: if the clock
	 * reads TIMESTAMP_20110101 + 90500 ms, integer division gives 90. The value then stays fixed
	 * for the life of this bean.
	 */
	@PostConstruct
	public void postConstruct() {
		this.messageMedia = new MessageMedia();
		this.messageId = (System.currentTimeMillis() - TIMESTAMP_20110101) / 1000;
	}

	@Override
	public void addMessageToQueue(String mobile, String message) {
		// remove the spaces from the mobile number
		mobile = StringUtils.remove(mobile, " ");
		// StringUtils.remove returns null for null input, so a null or all-space number is only
		// logged and nothing is queued.
		if (StringUtils.isEmpty(mobile)) {
			LOG.info("mobile number is empty");
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("sending sms to number=" + mobile + " messageId=" + messageId);
			}
			// The text is queued as given, with no line-break conversion, under the bean-wide
			// messageId.
			this.messageMedia.addMessageToQueue(mobile, message, messageId);
		}
	}

	@Override
	public void sendMessageQueue() {
		// Configuration is looked up on every flush, so credential or proxy changes take effect
		// without recreating the bean.
		Configuration configuration = this.configurationLogic.findGlobalConfiguration();
		this.messageMedia.sendMessageQueue(configuration.getMessageMediaUsername(),
				configuration.getMessageMediaPassword(),
				configuration.getSystemProxyName(),
				configuration.getSystemProxyPort());
	}

	@Override
	public String getMessageId() {
		// The concatenation never yields null or padding, so this is the plain decimal form; for
		// example 90 becomes "90".
		return StringUtils.trimToEmpty(messageId + "");
	}

	@Override
	public SmsReplyList checkResponses() {
		Configuration configuration = this.configurationLogic.findGlobalConfiguration();
		return MessageMedia.checkReplies(configuration.getMessageMediaUsername(),
				configuration.getMessageMediaPassword(),
				configuration.getSystemProxyName(),
				configuration.getSystemProxyPort());
	}

	/**
	 * virtual phone has different os, will parse the different format as the same in the sms
	 */
	private String parseOSLineBreak(String message) {
		// Precondition: message is not null. If it contains a CRLF pair, each pair becomes the
		// platform line.separator. If it contains only LF, each LF is replaced, so "a\nb" becomes
		// "a\r\nb" where the separator is CRLF. Text with a lone CR or no breaks is returned
		// unchanged, and when CRLF and lone LF are mixed only the pairs are rewritten.
		String lineBreak = null;
		if (message.contains("\r\n")) { // windows
			lineBreak = message.replace("\r\n", System.getProperty("line.separator"));
		} else if (message.contains("\n") && !message.contains("\r")) { // unix type
			lineBreak = message.replace("\n", System.getProperty("line.separator"));
		} else { // mac type
			lineBreak = message;
		}
		return lineBreak;
	}

	/**
	 * Unlike the two-argument form, this one converts line breaks and queues under the caller's id
	 * rather than the bean-wide messageId.
	 */
	@Override
	public void addMessageToQueue(String mobile, String message, long idOfMessage) {
		// remove the spaces from the mobile number
		mobile = StringUtils.remove(mobile, " ");
		// parse the line break
		message = parseOSLineBreak(message);
		if (StringUtils.isEmpty(mobile)) {
			LOG.info("mobile number is empty");
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("sending sms to number=" + mobile + " messageId=" + idOfMessage);
			}
			this.messageMedia.addMessageToQueue(mobile, message, idOfMessage);
		}
	}

	/**
	 * Must be set before sendMessageQueue or checkResponses, which both dereference it.
	 */
	public void setConfigurationLogic(ConfigurationLogic configurationLogic) {
		this.configurationLogic = configurationLogic;
	}

}
