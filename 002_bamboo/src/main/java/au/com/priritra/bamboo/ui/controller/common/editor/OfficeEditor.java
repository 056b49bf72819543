/*
 * Converts an office id from form text into the Office the service finds for it, and a held Office
 * back into its id text, so office references bind by id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.model.jcr.Office;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class OfficeEditor extends PropertyEditorSupport {

    private OfficeService officeService;

    public OfficeEditor(WebApplicationContext wac) {
        this.officeService = (OfficeService) wac.getBean("officeService");
    }

    @Override
    public void setAsText(String text) {
        Office office = null;
        // A blank such as " " is not empty to StringUtils.isEmpty and is passed on to findById.
        if (StringUtils.isEmpty(text)) {
            office = null;
        } else {
            office = officeService.findById(text);
        }
        setValue(office);
    }

    public String getAsText() {
        Office office = (Office) getValue();
        // A null value and an Office without an id both render as "", which setAsText maps back to
        // null.
        if (office != null && office.getId() != null) {
            return office.getId().toString();
        } else {
            return "";
        }
    }
}
