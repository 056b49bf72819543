package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Procedure;

import java.util.List;

/**
 * Wrapper {@code Procedures} is a list of type {@code Procedure}
 * @see Procedure
 */
public class Procedures {
    /**
     * Null until setItems is called. The given list is stored as is, not copied.
     */
    private List<Procedure> items;

    public List<Procedure> getItems() {
        return items;
    }
    public void setItems(final List<Procedure> items) {
        this.items = items;
    }
}
