package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.MessageTemplateApiRequest;
import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Templates are addressed by repository id, by external id or by search criteria. copy and rename
 * take the source id separately from the template that carries the new values.
 */
public interface MessageTemplateLogic {

    /**
     * Save.
     * 
     * @param messageTemplate the message template
     */
    void save(MessageTemplate messageTemplate);

    /**
     * Delete.
     * 
     * @param messageTemplate the message template
     */
    void delete(MessageTemplate messageTemplate);
    
    /**
     * Copy.
     * 
     * @param fromId the id of the template to copy
     * @param messageTemplate the message template
     */
    void copy(String fromId, MessageTemplate messageTemplate);

    /**
     * Rename.
     * 
     * @param fromId the id of the template to rename
     * @param messageTemplate the message template
     */
    void rename(String fromId, MessageTemplate messageTemplate);

    /**
     * Find by id.
     * 
     * @param id the id
     * @return the message template
     */
    MessageTemplate findById(String id);

    /**
     * Find by ids.
     * 
     * @param ids the ids
     * @return the list
     */
    List<MessageTemplate> findByIds(String[] ids);

    /**
     * Find by search criteria.
     * 
     * @param searchCriteria
     * @return the list
     */
    List<MessageTemplate> find(SearchCriteria searchCriteria);

    /**
     * hasWeakReferences.
     * 
     * @param id
     * @return
     */
    boolean hasWeakReferences(String id);

    /**
     * Find person affected by this node.
     * 
     * @param msa
     * @param nodeToDelete
     * @return the ids of the affected persons
     */
    Set<String> findPersonAffectedByThisNode(final MessageSourceAccessor msa, final Node nodeToDelete);

    /**
     * Saves a batch of templates given in the inbound API request form rather than as
     * MessageTemplate objects.
     */
    void save(List<MessageTemplateApiRequest.MessageTemplateApi> messageTemplateApis);
    
    /**
     * Looks up a template by its external identifier instead of the repository id.
     */
    MessageTemplate findByExternalId(String externalId);
}
