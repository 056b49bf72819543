/*
 * Backs the message template pages and API calls. It carries the template being edited or created,
 * the search criteria for the list API, and a source id that copy and rename use to find the
 * existing template.
 */
package au.com.priritra.bamboo.ui.controller.admin.messagetemplate;

import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

/**
 * Form object for Message Template
 */
public class MessageTemplateForm {
	private MessageTemplate messageTemplate;
	private SingleFieldSearchCriteria searchCriteria;
	/**
	 * Read only by the copy and rename endpoints, which use it to find the source template. The
	 * new name arrives in messageTemplate.
	 */
	private String fromMessageTemplateId;
	
	/**
	 * @return the messageTemplate
	 */
	public MessageTemplate getMessageTemplate() {
		return messageTemplate;
	}
	/**
	 * @param messageTemplate the messageTemplate to set
	 */
	public void setMessageTemplate(MessageTemplate messageTemplate) {
		this.messageTemplate = messageTemplate;
	}
	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}
	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}
	public void setFromMessageTemplateId(String fromMessageTemplateId) {
		this.fromMessageTemplateId = fromMessageTemplateId;
	}
	public String getFromMessageTemplateId() {
		return fromMessageTemplateId;
	}
}
