/*
 * Spring property editor that maps a locate-my-team profile id from a form field to the
 * LocateMyTeamProfile found by locateMyTeamProfileService, and maps a bound profile back to its id
 * for redisplay.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.LocateMyTeamProfileService;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class LocateMyTeamProfileEditor extends PropertyEditorSupport {

    private LocateMyTeamProfileService locateMyTeamProfileService;
    
    
    
    /**
     * The service is fetched by bean name here, so the context must define
     * locateMyTeamProfileService before the editor is built.
     */
    public LocateMyTeamProfileEditor(WebApplicationContext wac) {
        this.locateMyTeamProfileService = (LocateMyTeamProfileService) wac.getBean("locateMyTeamProfileService");
    }
    
    @Override
    public void setAsText(String text) {
        LocateMyTeamProfile locateMyTeamProfile = null;
        // Null or empty text binds null without a lookup, letting the form clear the profile.
        if (null == text || StringUtils.isEmpty(text)) {
            locateMyTeamProfile = null;
        } else {
            locateMyTeamProfile = locateMyTeamProfileService.findById(text);
        }
        setValue(locateMyTeamProfile);
    }

    @Override
    public String getAsText() {
        LocateMyTeamProfile locateMyTeamProfile = (LocateMyTeamProfile) getValue();
        // Returns an empty string when no profile is bound or it has no id, which setAsText turns
        // back into null.
        if (locateMyTeamProfile == null || locateMyTeamProfile.getId() == null) {
            return "";
        }
        return locateMyTeamProfile.getId().toString();
    }
}
