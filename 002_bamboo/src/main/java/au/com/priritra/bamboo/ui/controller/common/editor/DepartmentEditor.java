/*
 * Spring property editor that maps a department id from a form to the Department found by
 * departmentService and maps the bound department back to its id, with the service fetched by bean
 * name in the constructor.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.DepartmentService;
import au.com.priritra.bamboo.model.jcr.Department;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class DepartmentEditor extends PropertyEditorSupport {

    private DepartmentService departmentService;

    public DepartmentEditor(WebApplicationContext wac) {
        this.departmentService = (DepartmentService) wac.getBean("departmentService");
    }
    
    @Override
    public void setAsText(String text) {
        Department department = null;
        // Empty or null text binds null without calling the service; otherwise the result of
        // findById is bound.
        if (null == text || StringUtils.isEmpty(text)) {
            department = null;
        } else {
            department = departmentService.findById(text);
        }
        setValue(department);
    }

    @Override
    public String getAsText() {
        Department department = (Department) getValue();
        // Unbound values and departments without an id both render as an empty string.
        if (department == null || department.getId() == null) {
            return "";
        }
        return department.getId().toString();
    }
}
