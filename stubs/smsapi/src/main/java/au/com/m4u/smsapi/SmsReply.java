/*
 * Stand-in for MessageMedia's SMS client library: one reply read from the stand-in's folder
 * (see SmsInterface).
 */
package au.com.m4u.smsapi;

public class SmsReply {

	private final long messageID;
	private final String phoneNumber;
	private final String message;
	private final long when;

	public SmsReply(long messageID, String phoneNumber, String message, long when) {
		this.messageID = messageID;
		this.phoneNumber = phoneNumber;
		this.message = message;
		this.when = when;
	}

	public long getMessageID() {
		return messageID;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getMessage() {
		return message;
	}

	/** How long ago the reply came in, in milliseconds. */
	public long getWhen() {
		return when;
	}
}
