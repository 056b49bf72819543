package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Office;

import java.util.List;

/**
 * Wrapper {@code Offices} is a list of type {@code Office}
 * @see Office
 */
public class Offices {
    /**
     * Null until setItems is called. The list reference is kept, not copied.
     */
    private List<Office> items;

    public List<Office> getItems() {
        return items;
    }
    public void setItems(final List<Office> items) {
        this.items = items;
    }
}
