package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.MyAlertButton;

import java.util.List;

/**
 * Wrapper {@code MyAlertButtons} is a list of type {@link MyAlertButton}
 * @see MyAlertButton
 */

public class MyAlertButtons {
    /**
     * Null until setItems is called. The given list is stored and returned as is, not copied.
     */
    private List<MyAlertButton> items;

    public List<MyAlertButton> getItems() {
        return items;
    }
    public void setItems(final List<MyAlertButton> items) {
        this.items = items;
    }
}
