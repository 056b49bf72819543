/*
 * Carries a list of Activity records in one items property for the API.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Activity;

import java.util.List;

/**
 * API object to wrap Activity list.
 */
public class Activities {

    /**
     * No default, so getItems returns null until a list is set.
     */
    private List<Activity> items;

    public List<Activity> getItems() {
        return items;
    }

    public void setItems(List<Activity> items) {
        this.items = items;
    }

}
