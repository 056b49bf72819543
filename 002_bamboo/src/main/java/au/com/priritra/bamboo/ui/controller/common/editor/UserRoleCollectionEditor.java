/*
 * Produces a collection of UserRole objects for a multi-valued field; Spring's
 * CustomCollectionEditor builds the target collection type and runs convertElement on each
 * submitted entry.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.UserRoleService;
import au.com.priritra.bamboo.model.jcr.UserRole;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class UserRoleCollectionEditor extends CustomCollectionEditor {

    private UserRoleService userRoleService;

    public UserRoleCollectionEditor(Class collectionType, WebApplicationContext wac) {
        super(collectionType);
        // Fails at construction unless "userRoleService" is a UserRoleService.
        this.userRoleService = (UserRoleService) wac.getBean("userRoleService");
    }

    @Override
    protected Object convertElement(Object element) {
        // Entries already of type UserRole are reused; strings are looked up as ids.
        if (element instanceof UserRole) {
            return element;
        } else if (element instanceof String) {
            return userRoleService.findById((String) element);
        } else {
            // Any other element, null included, becomes null.
            return null;
        }
    }
}
