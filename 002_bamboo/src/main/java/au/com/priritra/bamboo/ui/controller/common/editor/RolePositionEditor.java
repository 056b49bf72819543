/*
 * Binds a RolePosition by id: non-empty text is resolved through the role position service and
 * stored with setValue, and getAsText prints the id of the stored RolePosition, or "" when it or
 * its id is missing.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.RolePositionService;
import au.com.priritra.bamboo.model.jcr.RolePosition;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class RolePositionEditor extends PropertyEditorSupport {

    private RolePositionService rolePositionService;

    public RolePositionEditor(WebApplicationContext wac) {
        // Throws at construction if "rolePositionService" is not defined or has another type.
        this.rolePositionService = (RolePositionService) wac.getBean("rolePositionService");
    }

    @Override
    public void setAsText(String text) {
        RolePosition rolePosition = null;
        // Null and "" map to null without a service call; " " does not count as empty and is
        // looked up.
        if (StringUtils.isEmpty(text)) {
            rolePosition = null;
        } else {
            rolePosition = rolePositionService.findById(text);
        }
        setValue(rolePosition);
    }

    public String getAsText() {
        RolePosition rolePosition = (RolePosition) getValue();
        if (rolePosition != null && rolePosition.getId() != null) {
            return rolePosition.getId().toString();
        } else {
            return "";
        }
    }
}
