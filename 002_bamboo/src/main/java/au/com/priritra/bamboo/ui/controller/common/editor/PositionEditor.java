/*
 * Binds a single Position field: id text is resolved through the position service, and the held
 * Position is written back as its id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.model.jcr.Position;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class PositionEditor extends PropertyEditorSupport {

    private PositionService positionService;

    public PositionEditor(WebApplicationContext wac) {
        this.positionService = (PositionService) wac.getBean("positionService");
    }

    @Override
    public void setAsText(String text) {
        Position position = null;
        // A null or "" parameter clears the field; " " is not empty and still goes to findById.
        if (StringUtils.isEmpty(text)) {
            position = null;
        } else {
            position = positionService.findById(text);
        }
        // Whatever findById returns is stored unchanged, including any null result.
        setValue(position);
    }

    public String getAsText() {
        Position position = (Position) getValue();
        // Reads the value set by setAsText or setValue, so it shows what was bound without
        // querying again.
        if (position != null && position.getId() != null) {
            return position.getId().toString();
        } else {
            return "";
        }
    }
}
