package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.HomeScreenContent;

import java.util.List;

/**
 * Wrapper {@code HomeScreenContentItems} is a list of type {@link HomeScreenContent}
 * @see HomeScreenContent
 */
public class HomeScreenContentItems {
    /**
     * Null until setItems is called. The given list is stored and returned as is, without copying.
     */
    private List<HomeScreenContent> items;

    public List<HomeScreenContent> getItems() {
        return items;
    }
    public void setItems(final List<HomeScreenContent> items) {
        this.items = items;
    }
}
