/*
 * Spring service for message templates, delegating CRUD, copy, rename and search to
 * MessageTemplateLogic inside read-only or REQUIRED transactions. Two read methods wrap the
 * template list differently: an admin MessageTemplates wrapper for a given search, and an
 * ApiMessageTemplates wrapper for the full list after the API mix-in is registered on the injected
 * ObjectMapper. Bulk operations take inbound API items: saves go to the logic as one list, while
 * deletes are matched one by one on external id.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.MessageTemplateService;
import au.com.priritra.bamboo.business.service.logic.MessageTemplateLogic;
import au.com.priritra.bamboo.model.api.admin.MessageTemplates;
import au.com.priritra.bamboo.model.api.inbound.MessageTemplateApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiMessageTemplateMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiMessageTemplates;
import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("messageTemplateService")
@Transactional
public class MessageTemplateServiceImpl implements MessageTemplateService {

    /**
     * Its serialization config gains the template API mix-in each time the no-argument
     * findMessageTemplates runs.
     */
    @Autowired
    private ObjectMapper objectMapper;
    
    @Autowired
    private MessageTemplateLogic messageTemplateLogic;

    @Override
    @Transactional(readOnly = true)
    public MessageTemplate findById(String id) {
    	MessageTemplate messageTemplate = messageTemplateLogic.findById(id);
    	return messageTemplate;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(MessageTemplate messageTemplate) {
    	messageTemplateLogic.save(messageTemplate);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(MessageTemplate messageTemplate) {
    	messageTemplateLogic.delete(messageTemplate);
    }
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void copy(String fromMessageTemplateId, MessageTemplate toMessageTemplate) {
		messageTemplateLogic.copy(fromMessageTemplateId, toMessageTemplate);
	}

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromGroupId, MessageTemplate messageTemplate) {
    	messageTemplateLogic.rename(fromGroupId, messageTemplate);
    }

    @Override
    @Transactional(readOnly = true)
    public List<MessageTemplate> findAll() {
        return messageTemplateLogic.find(null);
    }

    @Override
    @Transactional(readOnly = true)
    public MessageTemplates findMessageTemplates(SearchCriteria searchCriteria) {
        // Criteria go to the logic as given; the result is wrapped for the admin side without any
        // mix-in.
        MessageTemplates messageTemplates = new MessageTemplates();
        List<MessageTemplate> messageTemplateList = messageTemplateLogic.find(searchCriteria);
        messageTemplates.setItems(messageTemplateList);
        return messageTemplates;
    }

    @Override
    @Transactional(readOnly = true)
    public ApiMessageTemplates findMessageTemplates() {
        // The API mix-in is registered on the request's mapper before the template list is
        // serialised.
        objectMapper.getSerializationConfig().addMixInAnnotations(MessageTemplate.class, ApiMessageTemplateMixIn.class); 

        ApiMessageTemplates templates = new ApiMessageTemplates();
        // Null criteria, so this lists templates the same way findAll does.
        List<MessageTemplate> templateList = messageTemplateLogic.find(null);
        templates.setMessageTemplates(templateList);
        return templates;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return messageTemplateLogic.hasWeakReferences(id);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(List<MessageTemplateApiRequest.MessageTemplateApi> messageTemplates) {
        // The whole inbound list goes to the logic in one call inside this transaction.
        messageTemplateLogic.save(messageTemplates);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteByExternalId(List<MessageTemplateApiRequest.MessageTemplateApi> messageTemplates) {
        // A null list throws NullPointerException here, and an empty list deletes nothing. Items
        // whose external id matches no template are skipped without error.
        for (MessageTemplateApiRequest.MessageTemplateApi messageTemplate : messageTemplates) {
        	MessageTemplate templateToDelete = messageTemplateLogic.findByExternalId(messageTemplate.getExternalId());
            if (templateToDelete != null) {
            	// This self-call does not pass through the Spring proxy, so its own annotation is
            	// not re-applied; it runs inside this method's REQUIRED transaction, and a runtime
            	// exception from any delete rolls back every delete made so far.
            	delete(templateToDelete);
            }
        }

    }

	@Override
	@Transactional(readOnly = true)
	public MessageTemplate findByExternalId(String externalId) {
		return messageTemplateLogic.findByExternalId(externalId);
	}

}
