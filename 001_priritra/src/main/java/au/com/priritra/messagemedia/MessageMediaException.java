/*
 * Unchecked error for the SMS provider; the two-argument form builds its message by joining the
 * response code and text with a dash.
 */
package au.com.priritra.messagemedia;

public class MessageMediaException extends RuntimeException {

	private static final long serialVersionUID = 1191198639459890743L;

	public MessageMediaException(int responseCode, String responseMessage) {
		super("MessageMedia SMS Provider returned the following error: " + responseCode + " - "
				+ responseMessage);
	}

	public MessageMediaException(String message) {
		super(message);
	}
	
}
