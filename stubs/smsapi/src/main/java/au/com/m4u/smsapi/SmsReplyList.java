/*
 * Stand-in for MessageMedia's SMS client library: the replies one checkReplies call found.
 */
package au.com.m4u.smsapi;

import java.util.ArrayList;

public class SmsReplyList {

	private final ArrayList<SmsReply> replies = new ArrayList<SmsReply>();

	void add(SmsReply reply) {
		replies.add(reply);
	}

	public int size() {
		return replies.size();
	}

	public SmsReply getReply(int index) {
		return replies.get(index);
	}
}
