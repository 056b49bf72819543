/*
 * Produces a collection of Position objects for a multi-valued field; Spring's
 * CustomCollectionEditor creates the target collection type and calls convertElement for each
 * submitted entry, resolving id strings through the position service.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.model.jcr.Position;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class PositionCollectionEditor extends CustomCollectionEditor {

    private PositionService positionService;

    public PositionCollectionEditor(Class collectionType, WebApplicationContext wac) {
        super(collectionType);
        this.positionService = (PositionService) wac.getBean("positionService");
    }

    @Override
    protected Object convertElement(Object element) {
        // Entries that are already Position objects are kept as is, with no service call.
        if (element instanceof Position) {
            return element;
        } else if (element instanceof String) {
            return positionService.findById((String) element);
        } else {
            // Other element types, null included, are turned into null.
            return null;
        }
    }
}
