/*
 * Converts between a role template id in form text and the RoleTemplate the service returns.
 * getAsText works from getValue(), so it shows the template bound by setAsText or set directly,
 * and "" when none is held.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.RoleTemplateService;
import au.com.priritra.bamboo.model.jcr.RoleTemplate;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class RoleTemplateEditor extends PropertyEditorSupport {

    private RoleTemplateService roleTemplateService;

    public RoleTemplateEditor(WebApplicationContext wac) {
        // The bean named "roleTemplateService" must exist and be a RoleTemplateService, or this
        // line throws.
        this.roleTemplateService = (RoleTemplateService) wac.getBean("roleTemplateService");
    }

    @Override
    public void setAsText(String text) {
        RoleTemplate roleTemplate = null;
        // StringUtils.isEmpty matches only null and "", so whitespace still reaches findById.
        if (StringUtils.isEmpty(text)) {
            roleTemplate = null;
        } else {
            roleTemplate = roleTemplateService.findById(text);
        }
        setValue(roleTemplate);
    }

    public String getAsText() {
        RoleTemplate roleTemplate = (RoleTemplate) getValue();
        // A template with a null id renders as "", which binds back to null.
        if (roleTemplate != null && roleTemplate.getId() != null) {
            return roleTemplate.getId().toString();
        } else {
            return "";
        }
    }
}
