/*
 * Binds a User field by id: non-empty text is resolved through the user service, and a stored User
 * is rendered as its id, or "" when it or its id is missing.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.UserService;
import au.com.priritra.bamboo.model.jcr.User;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class UserEditor extends PropertyEditorSupport {

    private UserService userService;

    public UserEditor(WebApplicationContext wac) {
        // The bean named "userService" must exist and be a UserService, or construction throws.
        this.userService = (UserService) wac.getBean("userService");
    }

    @Override
    public void setAsText(String text) {
        User user = null;
        // Only null and "" skip the lookup; " " is passed to findById.
        if (StringUtils.isEmpty(text)) {
            user = null;
        } else {
            user = userService.findById(text);
        }
        setValue(user);
    }

    public String getAsText() {
        User user = (User) getValue();
        // Renders from the bound value without a lookup.
        if (user != null && user.getId() != null) {
            return user.getId().toString();
        } else {
            return "";
        }
    }
}
