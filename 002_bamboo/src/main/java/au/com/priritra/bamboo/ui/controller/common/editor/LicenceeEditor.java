/*
 * Spring property editor that resolves a submitted licencee id through licenceeService and renders
 * the bound Licencee as its id, with the service fetched by bean name when the editor is created.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.model.jcr.Licencee;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class LicenceeEditor extends PropertyEditorSupport {

    private LicenceeService licenceeService;

    public LicenceeEditor(WebApplicationContext wac) {
        this.licenceeService = (LicenceeService) wac.getBean("licenceeService");
    }
    
    @Override
    public void setAsText(String text) {
        Licencee licencee = null;
        // Null or empty text binds null; otherwise whatever findById returns, possibly null, is
        // bound.
        if (null == text || StringUtils.isEmpty(text)) {
            licencee = null;
        } else {
            licencee = licenceeService.findById(text);
        }
        setValue(licencee);
    }

    @Override
    public String getAsText() {
        Licencee licencee = (Licencee) getValue();
        // Unbound values and licencees without an id both render as an empty string.
        if (licencee == null || licencee.getId() == null) {
            return "";
        }
        return licencee.getId().toString();
    }
}
