/*
 * Response wrapper exposing a list of message templates as the single property messageTemplates;
 * the list is null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.MessageTemplate;

import java.util.List;

public class ApiMessageTemplates {

	private List<MessageTemplate> messageTemplates;

	public void setMessageTemplates(List<MessageTemplate> messageTemplates) {
		this.messageTemplates = messageTemplates;
	}

	public List<MessageTemplate> getMessageTemplates() {
		return messageTemplates;
	}
	
}
