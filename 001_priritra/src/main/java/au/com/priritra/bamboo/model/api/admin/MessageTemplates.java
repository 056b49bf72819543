package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.MessageTemplate;

import java.util.List;

/**
 * Wrapper {@code MessageTemplates} is a list of type {@code MessageTemplate}
 * @see MessageTemplate
 */
public class MessageTemplates {
    /**
     * Null until setItems is called. The given list is stored and returned as is, so callers share
     * it.
     */
    private List<MessageTemplate> items;

    /**
     * @return items
     */
    public List<MessageTemplate> getItems() {
        return items;
    }
    
    /**
     * @param items
     */
    public void setItems(final List<MessageTemplate> items) {
        this.items = items;
    }
}
