/*
 * Wraps Role records in a single items list for the API.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Role;

import java.util.List;

/**
 * API object to wrap Role list.
 */
public class Roles {

    /**
     * Null until setItems is called.
     */
    private List<Role> items;

    public List<Role> getItems() {
        return items;
    }

    public void setItems(List<Role> items) {
        this.items = items;
    }

}
