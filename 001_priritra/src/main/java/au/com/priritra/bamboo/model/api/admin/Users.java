/*
 * Wraps User records in one items list for the API.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.User;

import java.util.List;

/**
 * API object to wrap User list.
 */
public class Users {

    /**
     * No initial list, unlike Items, so it starts null.
     */
    private List<User> items;

    public List<User> getItems() {
        return items;
    }

    public void setItems(List<User> items) {
        this.items = items;
    }

}
