package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.AdHoc;

import java.util.List;

/**
 * Wrapper {@code AdHocs} is a list of type {@code AdHoc}
 * @see AdHoc
 */
public class AdHocs {
    /**
     * Null until setItems is called. The list reference is kept, not copied.
     */
    private List<AdHoc> items;

    public List<AdHoc> getItems() {
        return items;
    }
    public void setItems(final List<AdHoc> items) {
        this.items = items;
    }
}
