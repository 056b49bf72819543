/*
 * Declares SMS messages queued per mobile number, optionally with a timestamp, sent as a queue,
 * with reply checking and a message id.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.m4u.smsapi.SmsReplyList;

public interface SMSBatchLogic {

	public void addMessageToQueue(String mobilenum, String msg);

	public void sendMessageQueue();

	public String getMessageId();

	public SmsReplyList checkResponses();
	
	public void addMessageToQueue(String mobilenum, String msg, long timestamp);
}
