/*
 * Spring property editor that converts a geofence id from a form field into the Geofence returned
 * by geofenceService and renders the bound geofence as its id. The service comes from the web
 * context by bean name.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.GeofenceService;
import au.com.priritra.bamboo.model.jcr.Geofence;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class GeofenceEditor extends PropertyEditorSupport {

    private GeofenceService geofenceService;

    public GeofenceEditor(WebApplicationContext wac) {
        this.geofenceService = (GeofenceService) wac.getBean("geofenceService");
    }
    
    @Override
    public void setAsText(String text) {
        Geofence geofence = null;
        // Null or empty text binds null without a lookup.
        if (null == text || StringUtils.isEmpty(text)) {
            geofence = null;
        } else {
          geofence = geofenceService.findById(text);
        }
        setValue(geofence);
    }

    @Override
    public String getAsText() {
        Geofence geofence = (Geofence) getValue();
        // Returns an empty string for an unbound value or one without an id.
        if (geofence == null || geofence.getId() == null) {
            return "";
        }
        return geofence.getId().toString();
    }
}
