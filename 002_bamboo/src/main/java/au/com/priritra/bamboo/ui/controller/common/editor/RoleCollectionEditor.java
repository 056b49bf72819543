/*
 * Converts each element of a multi-valued field into a Role; Spring's CustomCollectionEditor
 * collects the results into the collection type given to the constructor.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.model.jcr.Role;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class RoleCollectionEditor extends CustomCollectionEditor {

    private RoleService roleService;

    public RoleCollectionEditor(Class collectionType, WebApplicationContext wac) {
        super(collectionType);
        this.roleService = (RoleService) wac.getBean("roleService");
    }

    @Override
    protected Object convertElement(Object element) {
        if (element instanceof Role) {
            return element;
        } else if (element instanceof String) {
            return roleService.findById((String) element);
        } else {
            // Anything else, null included, becomes null.
            return null;
        }
    }
}
