/*
 * Builds a collection of Contact objects for a multi-valued field: Spring's CustomCollectionEditor
 * creates the collection and calls convertElement per entry, and string entries are treated as ids
 * for the third-party contact service.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.jcr.Contact;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class ThirdPartyContactCollectionEditor extends CustomCollectionEditor {

    private ThirdPartyContactService thirdPartyContactService;

    public ThirdPartyContactCollectionEditor(Class collectionType, WebApplicationContext wac) {
        super(collectionType);
        // The context must hold a ThirdPartyContactService named "thirdPartyContactService".
        this.thirdPartyContactService = (ThirdPartyContactService) wac.getBean("thirdPartyContactService");
    }

    @Override
    protected Object convertElement(Object element) {
        // Any Contact is kept as it is; only strings trigger a lookup.
        if (element instanceof Contact) {
            return element;
        } else if (element instanceof String) {
            return thirdPartyContactService.findById((String) element);
        } else {
            // Other element types, null included, become null.
            return null;
        }
    }
}
