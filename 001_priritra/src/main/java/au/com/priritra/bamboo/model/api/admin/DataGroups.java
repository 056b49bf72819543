package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.DataGroup;

import java.util.List;

/**
 * Wrapper {@code DataGroups} is a list of type {@code DataGroup}
 * @see DataGroup
 */
public class DataGroups {
    /**
     * Null until setItems is called. The given list is stored as is, not copied.
     */
    private List<DataGroup> items;

    public List<DataGroup> getItems() {
        return items;
    }
    public void setItems(final List<DataGroup> items) {
        this.items = items;
    }
}
