/*
 * Declares storage, copy, rename and lookup of message templates, an admin search and a public
 * listing, plus bulk save and delete of inbound MessageTemplateApi items matched by external id.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.MessageTemplates;
import au.com.priritra.bamboo.model.api.inbound.MessageTemplateApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiMessageTemplates;
import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface MessageTemplateService {
	void save(MessageTemplate messageTemplate);
	void delete(MessageTemplate messageTemplate);
	void copy(String newName, MessageTemplate messageTemplate);
	/**
	 * Unlike most sibling rename methods, which take oldName, this one takes newName.
	 */
	void rename(String newName, MessageTemplate messageTemplate);
	MessageTemplate findById(String nodeId);
	List<MessageTemplate> findAll();
	MessageTemplates findMessageTemplates(SearchCriteria criteria);
	/**
	 * The no-argument overload returns the public ApiMessageTemplates; the SearchCriteria overload
	 * returns the admin MessageTemplates.
	 */
	ApiMessageTemplates findMessageTemplates();

	boolean hasWeakReferences(String id);


    void save(List<MessageTemplateApiRequest.MessageTemplateApi> templates);

	void deleteByExternalId(List<MessageTemplateApiRequest.MessageTemplateApi> templates);

	MessageTemplate findByExternalId(String externalId);
}
