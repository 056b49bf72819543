/*
 * Spring property editor that always binds the single global Configuration from
 * configurationService, whatever text is submitted, and displays that configuration's id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.Configuration;

import java.beans.PropertyEditorSupport;

import org.springframework.web.context.WebApplicationContext;

public class GlobalConfigurationEditor extends PropertyEditorSupport {

    private ConfigurationService configurationService;

    public GlobalConfigurationEditor(WebApplicationContext wac) {
        this.configurationService = (ConfigurationService) wac.getBean("configurationService");
    }
    
    @Override
    public void setAsText(String text) {
        Configuration configuration = null;
        // The submitted text is ignored; every call loads the global configuration afresh.
        configuration = configurationService.findGlobalConfiguration();
        setValue(configuration);
    }

    @Override
    public String getAsText() {
        // The bound value is not read; the id shown comes from a fresh load of the global
        // configuration, or is empty if it is missing or has no id.
        Configuration configuration = configurationService.findGlobalConfiguration();
        if (configuration == null || configuration.getId() == null) {
            return "";
        }
        return configuration.getId().toString();
    }
}
