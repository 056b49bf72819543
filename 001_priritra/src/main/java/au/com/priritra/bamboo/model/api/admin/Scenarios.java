/*
 * Wraps a list of Scenario items under one items property; the field stays null until setItems
 * stores the given list.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Scenario;

import java.util.List;

/**
 * API object to wrap Scenario items.
 */
public class Scenarios {

    private List<Scenario> items;

    public void setItems(List<Scenario> items) {
        this.items = items;
    }

    public List<Scenario> getItems() {
        return items;
    }
}
