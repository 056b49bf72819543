/*
 * Spring property editor that resolves a bundle id to an IphoneDist held by the global
 * configuration, loaded from configurationService on each conversion. A bound distribution is
 * shown as its bundle id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.IphoneDist;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Editor for an iPhone distribution of the global configuration.
 * It requires input in the following form:
 * "bundleId" - the bundleId of the distribution
 *
 */
public class DistributionEditor extends PropertyEditorSupport {

    private ConfigurationService configurationService;

    public DistributionEditor(WebApplicationContext wac) {
        this.configurationService = (ConfigurationService) wac.getBean("configurationService");
    }

    @Override
    public void setAsText(String text) {
        IphoneDist iphoneDist = null;
        // StringUtils.isEmpty is true for both null and "", so either binds null.
        if (StringUtils.isEmpty(text)) {
            iphoneDist = null;
        } else {
            // The global configuration is reloaded on every call, and the distribution is picked
            // from it by bundle id.
            iphoneDist = configurationService.findGlobalConfiguration().getIphoneDist(text);
        }
        setValue(iphoneDist);
    }

    @Override
    public String getAsText() {
        IphoneDist iphoneDist = (IphoneDist) getValue();
        // The bundle id, not an object id, is what setAsText expects, so it is the text rendered
        // here; an empty string is used when it is missing.
        if (iphoneDist == null || iphoneDist.getBundleId() == null) {
            return "";
        }
        return iphoneDist.getBundleId().toString();
    }
}
