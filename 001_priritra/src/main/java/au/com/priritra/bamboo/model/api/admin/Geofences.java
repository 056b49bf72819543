package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Geofence;

import java.util.List;

/**
 * Wrapper {@code Geofences} is a list of type {@code Geofence}
 * @see Geofence
 */
public class Geofences {
    /**
     * Null until setItems is called. The given list is stored as is, not copied.
     */
    private List<Geofence> items;

    public List<Geofence> getItems() {
        return items;
    }
    public void setItems(List<Geofence> items) {
        this.items = items;
    }
}
