/*
 * Wraps Person records in one items list for the API.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Person;

import java.util.List;

/**
 * API object to wrap Person list.
 */
public class Persons {

    private List<Person> items;

    public List<Person> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setItems(List<Person> items) {
        this.items = items;
    }

}
