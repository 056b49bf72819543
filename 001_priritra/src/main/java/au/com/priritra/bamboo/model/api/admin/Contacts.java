/*
 * Wraps Contact records in a single items list for the API.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Contact;

import java.util.List;

/**
 * API object to wrap Contact list.
 */
public class Contacts {

    /**
     * Starts null; setItems keeps the caller's list, not a copy.
     */
    private List<Contact> items;

    public List<Contact> getItems() {
        return items;
    }

    public void setItems(List<Contact> items) {
        this.items = items;
    }

}
