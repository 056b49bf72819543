/*
 * Binds the export settings page: the `Configuration` holding the export fields, plus the optional
 * uploaded company logo as a Commons multipart file.
 */
package au.com.priritra.bamboo.ui.controller.admin.configuration;

import au.com.priritra.bamboo.model.jcr.Configuration;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class ExportSettingsForm {

    private Configuration configuration;

    /**
     * Has size 0 when no file was picked; the controller checks this before testing the file name
     * suffix.
     */
    private CommonsMultipartFile companyLogo;

    public CommonsMultipartFile getCompanyLogo() {
        return companyLogo;
    }

    public void setCompanyLogo(CommonsMultipartFile companyLogo) {
        this.companyLogo = companyLogo;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
