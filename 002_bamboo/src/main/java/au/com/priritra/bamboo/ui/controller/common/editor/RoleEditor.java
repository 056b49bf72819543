/*
 * Turns a role id from form text into the Role found by the role service, and a held Role back
 * into its id text.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.model.jcr.Role;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class RoleEditor extends PropertyEditorSupport {

    private RoleService roleService;

    public RoleEditor(WebApplicationContext wac) {
        this.roleService = (RoleService) wac.getBean("roleService");
    }

    @Override
    public void setAsText(String text) {
        Role role = null;
        // Null or "" skips the lookup and stores null.
        if (StringUtils.isEmpty(text)) {
            role = null;
        } else {
            role = roleService.findById(text);
        }
        setValue(role);
    }

    public String getAsText() {
        Role role = (Role) getValue();
        // A Role lacking an id renders as "", the same as no Role.
        if (role != null && role.getId() != null) {
            return role.getId().toString();
        } else {
            return "";
        }
    }
}
