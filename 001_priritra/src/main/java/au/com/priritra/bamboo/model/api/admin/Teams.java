/*
 * Carries Team records for the API in one items list.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Team;

import java.util.List;

/**
 * API object to wrap Team list.
 */
public class Teams {

    private List<Team> items;

    public List<Team> getItems() {
        return items;
    }

    /**
     * Keeps the passed list itself; a null argument clears it.
     */
    public void setItems(List<Team> items) {
        this.items = items;
    }

}
