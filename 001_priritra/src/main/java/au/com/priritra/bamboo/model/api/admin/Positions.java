/*
 * Holds a list of Position records as the API's items property.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Position;

import java.util.List;

/**
 * API object to wrap Position list.
 */
public class Positions {

    /**
     * Unset by default, so getItems may return null.
     */
    private List<Position> items;

    public List<Position> getItems() {
        return items;
    }

    public void setItems(List<Position> items) {
        this.items = items;
    }

}
