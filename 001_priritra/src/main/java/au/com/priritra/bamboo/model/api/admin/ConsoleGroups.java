package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.ConsoleGroup;

import java.util.List;

/**
 * Wrapper {@code ConsoleGroups} is a list of type {@code ConsoleGroup}
 * @see ConsoleGroup
 */
public class ConsoleGroups {
    /**
     * Null until setItems is called. The given list is stored and returned as is, not copied.
     */
    private List<ConsoleGroup> items;

    public List<ConsoleGroup> getItems() {
        return items;
    }
    public void setItems(final List<ConsoleGroup> items) {
        this.items = items;
    }
}
