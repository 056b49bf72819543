/*
 * Wraps a list of RoleResponsibility items under one items property; the field is null until
 * setItems runs, and the same list reference is returned.
 */
package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.RoleResponsibility;

import java.util.List;

/**
 * API object to wrap RoleResponsibility items.
 */
public class RoleResponsibilities {

    private List<RoleResponsibility> items;

    public List<RoleResponsibility> getItems() {
        return items;
    }

    public void setItems(List<RoleResponsibility> items) {
        this.items = items;
    }
}
