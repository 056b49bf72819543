/*
 * Wraps a list of Relocation items in one object; the items field stays null until setItems stores
 * the given list reference.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Relocation;

import java.util.List;

/**
 * API object to wrap Relocation items.
 */
public class Relocations {

    private List<Relocation> items;

    public List<Relocation> getItems() {
        return items;
    }

    public void setItems(List<Relocation> items) {
        this.items = items;
    }
}
