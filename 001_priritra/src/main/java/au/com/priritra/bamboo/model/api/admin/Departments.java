/*
 * Gives the API one items property holding a list of Department records.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Department;

import java.util.List;

/**
 * API object to wrap Department list.
 */
public class Departments {

    /**
     * Null until setItems is called with a list.
     */
    private List<Department> items;

    public List<Department> getItems() {
        return items;
    }

    public void setItems(List<Department> items) {
        this.items = items;
    }

}
