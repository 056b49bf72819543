/*
 * Wraps a list of RolePosition items under one items property; setItems keeps the list it is given
 * and getItems returns it unchanged.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.RolePosition;

import java.util.List;

/**
 * API object to wrap RolePosition items.
 */
public class RolePositions {

    private List<RolePosition> items;

    public List<RolePosition> getItems() {
        return items;
    }

    public void setItems(List<RolePosition> items) {
        this.items = items;
    }
}
