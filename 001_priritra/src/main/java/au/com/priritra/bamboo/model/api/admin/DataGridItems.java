package au.com.priritra.bamboo.model.api.admin;

import java.util.List;

/**
 * API object to wrap the rows of a data grid.
 */
public class DataGridItems {

    private final List<?> items;

    public DataGridItems(List<?> items) {
        this.items = items;
    }

    public List<?> getItems() {
        return items;
    }

}
