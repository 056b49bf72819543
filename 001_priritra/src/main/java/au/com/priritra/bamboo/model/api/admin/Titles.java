/*
 * Wraps a list of Title items under one items property; setItems keeps the passed list and
 * getItems returns that same reference.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Title;

import java.util.List;

/**
 * API object to wrap Title list.
 */
public class Titles {

    private List<Title> items;

    public List<Title> getItems() {
        return items;
    }

    public void setItems(List<Title> items) {
        this.items = items;
    }

}
