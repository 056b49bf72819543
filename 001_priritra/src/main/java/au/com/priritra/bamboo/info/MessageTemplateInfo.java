/*
 * Declares storage for MessageTemplate objects, returning JCR nodes by id, criteria or external
 * id. copy works on two ids.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface MessageTemplateInfo {

    public void save(MessageTemplate messageTemplate);

    public void delete(MessageTemplate messageTemplate);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public void copy(String id, String targetId);

    /**
     * The external id parameter here is named messageId.
     */
    public Node findByExternalId(String messageId);

}
