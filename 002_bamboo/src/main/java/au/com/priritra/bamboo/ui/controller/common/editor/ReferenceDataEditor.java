/*
 * Resolves reference data by id for form binding: setAsText fetches the ReferenceData for
 * non-empty text and stores it, and getAsText prints the stored item's id, giving "" for a missing
 * item or id so that rendering and resubmitting an empty field clears it.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.model.jcr.ReferenceData;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class ReferenceDataEditor extends PropertyEditorSupport {

    private ReferenceDataService referenceDataService;

    public ReferenceDataEditor(WebApplicationContext wac) {
        // Fails at construction if "referenceDataService" is missing or is not a
        // ReferenceDataService.
        this.referenceDataService = (ReferenceDataService) wac.getBean("referenceDataService");
    }

    @Override
    public void setAsText(String text) {
        ReferenceData referenceData = null;
        // Only null and "" count as empty here; "  " is sent to findById as an id.
        if (StringUtils.isEmpty(text)) {
            referenceData = null;
        } else {
            referenceData = referenceDataService.findById(text);
        }
        setValue(referenceData);
    }

    public String getAsText() {
        ReferenceData referenceData = (ReferenceData) getValue();
        // No value and a value with a null id both produce "".
        if (referenceData != null && referenceData.getId() != null) {
            return referenceData.getId().toString();
        } else {
            return "";
        }
    }
}
