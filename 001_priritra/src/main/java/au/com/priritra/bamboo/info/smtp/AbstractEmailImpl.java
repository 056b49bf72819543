/*
 * Sends mail and builds message bodies from templates, leaving the rendering itself to subclasses.
 * sendEmail fills an empty recipient, sender or subject from the configured defaults and passes
 * each given one through resolve, which may swap a single word for message-bundle text. It sends a
 * plain text message when only text is given and a multipart MIME message otherwise, with optional
 * file attachments. Both generate methods resolve the String values of the caller's map, merge in
 * defaultValues and hand the result to the abstract resolveMessageByFile or resolveMessage.
 * mailSender and messageSource must be set before sending or resolving.
 */
package au.com.priritra.bamboo.info.smtp;

import au.com.priritra.bamboo.info.EmailInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.CollectionUtils;

public abstract class AbstractEmailImpl implements EmailInfo {

	protected static final Log LOG = LogFactory
			.getLog(AbstractEmailImpl.class);

	protected JavaMailSender mailSender;

	/**
	 * Merged into every template model by both generate methods; setting it to null only skips the
	 * merge, since CollectionUtils.isEmpty treats null as empty.
	 */
	protected Map<String, Object> defaultValues = new HashMap<String, Object>();

	protected ResourceBundleMessageSource messageSource;

	/**
	 * Left empty, resolveFile adds no directory or separator, so the template name is used as it
	 * stands.
	 */
	protected String textFileLocation = "";

	protected String htmlFileLocation = "";

	/**
	 * Used verbatim, without resolve, when sendEmail gets a null or empty recipient.
	 */
	protected String defaultTo;

	protected String defaultFrom;

	protected String defaultSubject;

	public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}

	public void setDefaultValues(Map<String, Object> defaultValues) {
		this.defaultValues = defaultValues;
	}

	public void setMessageSource(ResourceBundleMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setTextFileLocation(String textFileLocation) {
		this.textFileLocation = textFileLocation;
	}

	public void setHtmlFileLocation(String htmlFileLocation) {
		this.htmlFileLocation = htmlFileLocation;
	}

	public void setDefaultTo(String defaultTo) {
		this.defaultTo = defaultTo;
	}

	public void setDefaultFrom(String defaultFrom) {
		this.defaultFrom = defaultFrom;
	}

	public void setDefaultSubject(String defaultSubject) {
		this.defaultSubject = defaultSubject;
	}

	@Override
	public void sendEmail(final String to, final String from,
			final String subject, final String htmlMessage,
			final String textMessage, final Map<String, Object> values) {
		// Null attachment arrays make the attachment loop below do nothing.
		sendEmail(to, from, subject, htmlMessage, textMessage, null, null,
				values);
	}

	@Override
	public void sendEmail(final String to, final String from,
			final String subject, final String htmlMessage,
			final String textMessage, final String[] attachmentFilenames,
			final String[] attachmentFilePaths, final Map<String, Object> values) {
		try {
			String sendTo = to;
			String sendFrom = from;
			String sendSubject = subject;
			// Defaults are taken as they stand, while given values go through resolve, so a
			// one-word value can be replaced by the message bundle's text for that key.
			if (StringUtils.isEmpty(sendTo)) {
				sendTo = defaultTo;
			} else {
				sendTo = resolve(sendTo);
			}
			if (StringUtils.isEmpty(sendFrom)) {
				sendFrom = defaultFrom;
			} else {
				sendFrom = resolve(sendFrom);
			}
			if (StringUtils.isEmpty(sendSubject)) {
				sendSubject = defaultSubject;
			} else {
				sendSubject = resolve(sendSubject);
			}
			// send a simple mail if we only have text and no html
			if (StringUtils.isEmpty(htmlMessage)
					&& StringUtils.isNotEmpty(textMessage)) {
				// Plain path, taken only when html is empty and text is not; when both are empty
				// the MIME path below sends an empty body.
				SimpleMailMessage message = new SimpleMailMessage();
				// Recipients are separated by semicolons: "a@x;b@y" splits into two and uses the
				// array setter, while a lone address is set as one string.
				if (sendTo.split(";").length == 1) {
					message.setTo(sendTo);
				} else {
					message.setTo(sendTo.split(";"));
				}
				message.setFrom(sendFrom);
				message.setSubject(sendSubject);
				message.setText(textMessage);
				LOG.debug("Sending email to " + sendTo + " from " + sendFrom);
				mailSender.send(message);
			}
			// otherwise send a multipart mime mail
			else {
				final MimeMessage mimeMessage = mailSender.createMimeMessage();
				// The true flag makes the message multipart, which both the text-plus-html
				// alternative and attachments need.
				final MimeMessageHelper mimeHelper = new MimeMessageHelper(
						mimeMessage, true);
				if (sendTo.split(";").length == 1) {
					mimeHelper.setTo(sendTo);
				} else {
					mimeHelper.setTo(sendTo.split(";"));
				}
				mimeHelper.setFrom(sendFrom);
				mimeHelper.setSubject(sendSubject);
				if (StringUtils.isNotEmpty(htmlMessage)
						&& StringUtils.isNotEmpty(textMessage)) {
					// With both bodies, text is the plain alternative and html the rich part.
					mimeHelper.setText(textMessage, htmlMessage);
				} else if (StringUtils.isNotEmpty(htmlMessage)) {
					mimeHelper.setText(htmlMessage, true);
				} else {
					mimeHelper.setText(textMessage, false);
				}
				if (attachmentFilePaths != null) {
					for (int i = 0; i < attachmentFilePaths.length; i++) {
						String attachmentFilename = "";
						// Names are read at the same index as paths, so attachmentFilenames must
						// be non-null and at least as long; a blank name becomes the index, e.g.
						// the third attachment is named "2".
						if ("".equals(StringUtils
								.trimToEmpty(attachmentFilenames[i]))) {
							attachmentFilename = i + "";
						} else {
							attachmentFilename = attachmentFilenames[i];
						}
						mimeHelper.addAttachment(attachmentFilename, new File(
								attachmentFilePaths[i]));
					}
				}
				LOG.debug("Sending email to " + sendTo + " from " + sendFrom);
				mailSender.send(mimeMessage);
			}
		} catch (final MessagingException me) {
			LOG.error("Error sending email!", me);
			throw new MailPreparationException("Error preparing email", me);
		}
	}

	@Override
	public String generateContentByFile(final String messageFileName,
			final Map<String, Object> values, final boolean html) {

		String file;

		// The flag picks the directory: htmlFileLocation "mail/html" with "welcome.vm" gives
		// "mail/html/welcome.vm".
		if (html) {
			file = this.resolveFile(htmlFileLocation, messageFileName);
		} else {
			file = this.resolveFile(textFileLocation, messageFileName);
		}
		final Map<String, Object> resolvedValues = this.resolveValues(values);
		// Defaults are copied in last, so a default replaces a caller value with the same key. The
		// map filled here is the caller's own map, or a new one when the caller passed none.
		if (!CollectionUtils.isEmpty(this.defaultValues)) {
			resolvedValues.putAll(this.defaultValues);
		}
		return resolveMessageByFile(file, resolvedValues);
	}

	@Override
	public String generateContent(final String template, final String logTag,
			final Map<String, Object> values) {
		// Same value handling as the file version, but the template text is given directly and
		// logTag is passed on for the subclass's logging.
		final Map<String, Object> resolvedValues = this.resolveValues(values);
		if (!CollectionUtils.isEmpty(this.defaultValues)) {
			resolvedValues.putAll(this.defaultValues);
		}
		return this.resolveMessage(template, logTag, resolvedValues);
	}

	/**
	 * Receives the path built by resolveFile and the merged values; returns the rendered text.
	 */
	protected abstract String resolveMessageByFile(final String file,
			final Map<String, Object> values);

	protected abstract String resolveMessage(final String template,
			final String logTag, final Map<String, Object> values);

	/**
	 * Values containing a space are kept as literal text; other values are looked up as message
	 * keys with themselves as the default, so an unknown key comes back unchanged. Callers here
	 * pass only non-null values.
	 */
	protected String resolve(final String value) {
		if (value.indexOf(" ") != -1) {
			return value;
		} else {
			final String temp = messageSource.getMessage(value, null, value,
					null);
			if (temp != null) {
				return temp;
			}
		}
		return value;
	}

	/**
	 * Adds a slash only when path is non-empty and lacks one: "mail" or "mail/" with "a.vm" both
	 * give "mail/a.vm", and "" gives "a.vm".
	 */
	protected String resolveFile(final String path, final String value) {
		final StringBuilder file = new StringBuilder(path);
		if (path != null && path.length() > 0 && !path.endsWith("/")) {
			file.append("/");
		}
		file.append(value);
		LOG.debug("Returning resolved file " + file.toString());
		return file.toString();
	}

	/**
	 * Replaces each String value in the same map with its resolved form. Other values, and empty
	 * maps, are left as they are; a null map gives a new empty one.
	 */
	protected Map<String, Object> resolveValues(
			final Map<String, Object> values) {
		if (!CollectionUtils.isEmpty(values)) {
			// Only existing keys are overwritten, so the map's structure does not change during
			// keySet iteration and a HashMap raises no ConcurrentModificationException.
			for (final String key : values.keySet()) {
				if (values.get(key) instanceof String) {
					values.put(key, this.resolve((String) values.get(key)));
				}
			}
		}
		return values != null ? values : new HashMap<String, Object>();
	}
}
