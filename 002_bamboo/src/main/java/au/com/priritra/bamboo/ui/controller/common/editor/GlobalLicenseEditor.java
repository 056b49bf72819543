/*
 * Spring property editor that binds the global License from licenseService regardless of the
 * submitted text and shows that license's id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.LicenseService;
import au.com.priritra.bamboo.model.jcr.License;

import java.beans.PropertyEditorSupport;

import org.springframework.web.context.WebApplicationContext;

public class GlobalLicenseEditor extends PropertyEditorSupport {

    private LicenseService licenseService;

    public GlobalLicenseEditor(WebApplicationContext wac) {
        this.licenseService = (LicenseService) wac.getBean("licenseService");
    }

    @Override
    public void setAsText(String text) {
        License global = null;
        // The text argument is not used; each call fetches the global license again.
        global = licenseService.findGlobalLicense();
        setValue(global);
    }

    @Override
    public String getAsText() {
        // Reads the global license anew rather than the bound value; returns an empty string when
        // it is missing or has no id.
        License global = licenseService.findGlobalLicense();
        if (global == null || global.getId() == null) {
            return "";
        }
        return global.getId().toString();
    }
}
