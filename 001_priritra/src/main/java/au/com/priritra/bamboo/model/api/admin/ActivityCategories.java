package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.ActivityCategory;

import java.util.List;

/**
 * Wrapper to a list of {@link ActivityCategory}s
 * @see ActivityCategory
 */
public class ActivityCategories {
    /**
     * Null until setItems is called. The given list is stored and returned as is, not copied.
     */
    private List<ActivityCategory> items;

    public List<ActivityCategory> getItems() {
        return items;
    }
    public void setItems(final List<ActivityCategory> items) {
        this.items = items;
    }
}
