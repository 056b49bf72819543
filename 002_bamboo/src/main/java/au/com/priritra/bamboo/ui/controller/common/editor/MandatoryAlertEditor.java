/*
 * Binds a form field to the one MandatoryAlert the alert service returns, using the text only to
 * decide between setting and clearing. Rendering reads the held alert back through getValue() and
 * writes its id, or "" when there is none.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.MandatoryAlertService;
import au.com.priritra.bamboo.model.jcr.MandatoryAlert;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class MandatoryAlertEditor extends PropertyEditorSupport {

    private MandatoryAlertService mandatoryAlertService;

    public MandatoryAlertEditor(WebApplicationContext wac) {
        this.mandatoryAlertService = (MandatoryAlertService) wac.getBean("mandatoryAlertService");
    }

    @Override
    public void setAsText(String text) {
        MandatoryAlert mandatoryAlert = null;
        // StringUtils.isEmpty is true only for null and "", so those clear the property without a
        // service call.
        if (StringUtils.isEmpty(text)) {
            mandatoryAlert = null;
        } else {
            // The text's content is never used: "a1" and "b2" both bind the same alert from
            // findMandatoryAlert().
            mandatoryAlert = mandatoryAlertService.findMandatoryAlert();
        }
        setValue(mandatoryAlert);
    }

    public String getAsText() {
        MandatoryAlert mandatoryAlert = (MandatoryAlert) getValue();
        if (mandatoryAlert != null && mandatoryAlert.getId() != null) {
            return mandatoryAlert.getId().toString();
        } else {
            return "";
        }
    }
}
