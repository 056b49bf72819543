/*
 * Spring collection editor that builds a collection of the constructor's type from submitted
 * external key contact ids, resolving each through externalKeyContactService.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ExternalKeyContactService;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class ExternalKeyContactCollectionEditor extends CustomCollectionEditor {

    private ExternalKeyContactService externalKeyContactService;

    public ExternalKeyContactCollectionEditor(Class<?> collectionType, WebApplicationContext wac) {
        // The wildcard class is cast to a raw Class to match the superclass constructor.
        super((Class) collectionType);
        this.externalKeyContactService = (ExternalKeyContactService) wac.getBean("externalKeyContactService");
    }

    @Override
    protected Object convertElement(Object element) {
        // String elements are looked up by id; elements that are neither the type tested first nor
        // a String become null.
        if (element instanceof ExternalKeyContactService) {
            return element;
        } else if (element instanceof String) {
	  return externalKeyContactService.findById((String) element);
	} else{
	  return null;
	}
    }
}
