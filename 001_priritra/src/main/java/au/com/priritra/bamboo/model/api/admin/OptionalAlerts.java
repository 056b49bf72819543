package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.OptionalAlert;

import java.util.List;

/**
 * Wrapper {@code OptionalAlerts} is a list of type {@code OptionalAlert}
 * @see OptionalAlert
 */
public class OptionalAlerts {
    /**
     * Null until setItems is called. The given list is stored and returned as is, not copied.
     */
    private List<OptionalAlert> items;

    public List<OptionalAlert> getItems() {
        return items;
    }
    public void setItems(final List<OptionalAlert> items) {
        this.items = items;
    }
}
