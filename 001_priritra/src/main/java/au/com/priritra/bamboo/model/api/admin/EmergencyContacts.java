package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.EmergencyContact;

import java.util.List;

/**
 * Wrapper {@code EmergencyContacts} is a list of type {@code EmergencyContact}
 * @see EmergencyContact
 */
public class EmergencyContacts {
    /**
     * Null until setItems is called. The given list is stored and returned as is, not copied.
     */
    private List<EmergencyContact> items;

    public List<EmergencyContact> getItems() {
        return items;
    }
    public void setItems(final List<EmergencyContact> items) {
        this.items = items;
    }
}
