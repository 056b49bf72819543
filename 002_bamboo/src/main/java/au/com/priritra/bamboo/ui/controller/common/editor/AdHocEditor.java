/*
 * Spring property editor that converts between an ad hoc id in a form field and the AdHoc object
 * found through adHocService, fetched by bean name when the editor is built.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.AdHocService;
import au.com.priritra.bamboo.model.jcr.AdHoc;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class AdHocEditor extends PropertyEditorSupport {

    private AdHocService adHocService;

	public AdHocEditor(WebApplicationContext appContext) {
        this.adHocService = (AdHocService) appContext.getBean("adHocService");
	}
    
    @Override
    public void setAsText(String text) {
        AdHoc adHoc = null;
        // Empty or null text binds null without a lookup; otherwise the id goes to findById.
        if (null == text || StringUtils.isEmpty(text)) {
            adHoc = null;
        } else {
            adHoc = adHocService.findById(text);
        }
        setValue(adHoc);
    }

    @Override
    public String getAsText() {
        AdHoc adHoc = (AdHoc) getValue();
        // Renders an empty string for an unbound value or one without an id, so the round trip
        // yields null again.
        if (adHoc == null || adHoc.getId() == null) {
            return "";
        }
        return adHoc.getId().toString();
    }
}
