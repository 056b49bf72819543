/*
 * Wraps a list of TouchBase items under one items property; the field is null until setItems
 * stores the list it is given.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.TouchBase;

import java.util.List;

/**
 * API object to wrap TouchBase items.
 */
public class TouchBases {

    private List<TouchBase> items;

    public List<TouchBase> getItems() {
        return items;
    }

    public void setItems(List<TouchBase> items) {
        this.items = items;
    }
}
