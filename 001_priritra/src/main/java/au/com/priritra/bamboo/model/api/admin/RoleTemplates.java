/*
 * Wraps a list of RoleTemplate items under one items property; setItems stores the passed list
 * itself and getItems hands it back.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.RoleTemplate;

import java.util.List;

/**
 * API object to wrap RoleTemplate items.
 */
public class RoleTemplates {

    private List<RoleTemplate> items;

    public void setItems(List<RoleTemplate> items) {
        this.items = items;
    }

    public List<RoleTemplate> getItems() {
        return items;
    }
}
