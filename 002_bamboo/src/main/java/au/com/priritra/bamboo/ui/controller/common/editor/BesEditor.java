/*
 * Spring property editor that maps a Bes id from a request parameter to the Bes returned by
 * besService and maps a bound Bes back to its id string.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.BesService;
import au.com.priritra.bamboo.model.jcr.Bes;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class BesEditor extends PropertyEditorSupport {
	private BesService besService;

    public BesEditor(WebApplicationContext appContext) {
        this.besService = (BesService) appContext.getBean("besService");
	}
    
    @Override
    public void setAsText(String text) {
        Bes bes = null;
        // Null or empty input binds null without a service call; otherwise findById decides the
        // bound value.
        if (null == text || StringUtils.isEmpty(text)) {
          bes = null;
        } else {
          bes = besService.findById(text);
        }
        setValue(bes);
      }
    
    

    @Override
    public String getAsText() {
        Bes bes = (Bes) getValue();
        // Empty text stands for no value or an unsaved object with no id.
        if (bes == null || bes.getId() == null) {
            return "";
        }
        return bes.getId().toString();
    }
}
