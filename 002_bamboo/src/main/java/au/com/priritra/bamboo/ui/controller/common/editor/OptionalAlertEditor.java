/*
 * Maps form text to an OptionalAlert and back. setAsText stores the service lookup with setValue
 * and getAsText reads it with getValue, so a bound alert whose id prints as "7" renders as "7",
 * and submitting "7" looks it up again.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.OptionalAlertService;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class OptionalAlertEditor extends PropertyEditorSupport {

    private OptionalAlertService optionalAlertService;

    public OptionalAlertEditor(WebApplicationContext wac) {
        // getBean fails if no bean is named "optionalAlertService", and the cast fails if that
        // bean has another type.
        this.optionalAlertService = (OptionalAlertService) wac.getBean("optionalAlertService");
    }

    @Override
    public void setAsText(String text) {
        OptionalAlert optionalAlert = null;
        // Null and "" clear the property and skip the lookup.
        if (StringUtils.isEmpty(text)) {
            optionalAlert = null;
        } else {
            optionalAlert = optionalAlertService.findById(text);
        }
        setValue(optionalAlert);
    }

    public String getAsText() {
        OptionalAlert optionalAlert = (OptionalAlert) getValue();
        if (optionalAlert != null && optionalAlert.getId() != null) {
            return optionalAlert.getId().toString();
        } else {
            return "";
        }
    }
}
