package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * API object to wrap Item list.
 */
public class Items {

    /**
     * Starts empty, as in ItemList, so getItems never returns null unless null is set.
     */
    private List<Item> items = new ArrayList<Item>();

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

}
