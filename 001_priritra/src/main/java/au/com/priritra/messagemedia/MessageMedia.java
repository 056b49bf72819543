package au.com.priritra.messagemedia;

import au.com.m4u.smsapi.SmsInterface;
import au.com.m4u.smsapi.SmsReplyList;

public class MessageMedia {

	/**
	 * Messages queue up in this instance until sendMessageQueue clears them.
	 */
	private SmsInterface si;

	public MessageMedia() {
		si = new SmsInterface(2);
	}
	
	/**
	 * 
	 * @param recipientNumber The recipient's number including country code with no spaces
	 * @param messageText The text of the message to be sent
	 * @param messageID The id of the message
	 */
	public void addMessageToQueue(String recipientNumber, String messageText, long messageID) {
		si.addMessage(recipientNumber, messageText, messageID, 0, (short)168, false);
	}
	
	/**
	 * 
	 * @param messageMediaUsername The Message Media username
	 * @param messageMediaPassword The Message Media password
	 * @param systemProxyName The name of the system proxy (can be null)
	 * @param systemProxyPort The port of the system proxy (can be null)
	 * @throws MessageMediaException This method will throw an exception if the messages can't be sent
	 */
	public void sendMessageQueue(String messageMediaUsername, String messageMediaPassword, String systemProxyName, String systemProxyPort)
		throws MessageMediaException {
		si.useSecureMode(true);

		// The proxy is set only when both name and port are non-empty; a non-numeric port throws
		// NumberFormatException to the caller.
		if (systemProxyName != null && !systemProxyName.equals("") && systemProxyPort != null && !systemProxyPort.equals("")) {
			si.setHttpProxy(systemProxyName, Integer.parseInt(systemProxyPort));
		}

		if (si.connect(messageMediaUsername, messageMediaPassword, true)) {
			if (!si.sendMessages()) {
				int responseCode = si.getResponseCode();
				String responseMessage = si.getResponseMessage();
				// The queue is cleared on failure as well as on success, so failed messages are
				// not carried into the next send.
				si.clearMessages();
				throw new MessageMediaException(responseCode, responseMessage);
			} else {
				si.clearMessages();
			}
		} else {
			int responseCode = si.getResponseCode();
			String responseMessage = si.getResponseMessage();
			si.clearMessages();
			throw new MessageMediaException(responseCode, responseMessage);
		}
	}
	
	/**
	 * This method will fetch any replies received by MessageMedia.
	 * 
	 * @param messageMediaUsername The Message Media username
	 * @param messageMediaPassword The Message Media password
	 * @param systemProxyName The name of the system proxy (can be null)
	 * @param systemProxyPort The port of the system proxy (can be null)
	 * @return The replies, or null if connecting or fetching fails
	 */
	public static SmsReplyList checkReplies(String messageMediaUsername, String messageMediaPassword, 
		String systemProxyName, String systemProxyPort) {
		// Uses its own SmsInterface, so messages queued in any wrapper are untouched.
		SmsInterface si = new SmsInterface(2);
		si.useSecureMode(true);
		SmsReplyList srl = null;
     	// Any exception, including a non-numeric proxy port, gives null, just like a failed
     	// connect.
     	try {
     		if (systemProxyName != null && !systemProxyName.equals("") && systemProxyPort != null && !systemProxyPort.equals("")) {
				si.setHttpProxy(systemProxyName, Integer.parseInt(systemProxyPort));
			}
 			if (si.connect(messageMediaUsername, messageMediaPassword, true)) {
 				srl = si.checkReplies();
 				if (srl != null) {
 					return srl;
 				} else {
 					return null;
 				}
 			} else {
 				return null;
 			}
 		} catch (Exception ex) {
			return null;
		}
	}
	
}
