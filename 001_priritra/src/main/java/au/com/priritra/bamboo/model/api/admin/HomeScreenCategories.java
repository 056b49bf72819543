package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;

import java.util.List;

/**
 * Wrapper {@code HomeScreenCategories} is a list of type {@code HomeScreenCategory}
 * @see HomeScreenCategory
 */
public class HomeScreenCategories {
    /**
     * Null until setItems is called. The given list is stored and returned as is, without copying.
     */
    private List<HomeScreenCategory> items;

    public List<HomeScreenCategory> getItems() {
        return items;
    }
    public void setItems(final List<HomeScreenCategory> items) {
        this.items = items;
    }
}
