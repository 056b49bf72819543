/*
 * Spring collection editor that fills a collection of the constructor's type with DataGroup
 * objects resolved from submitted ids through dataGroupService.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.model.jcr.DataGroup;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class DataGroupCollectionEditor extends CustomCollectionEditor {

    private DataGroupService dataGroupService;

    public DataGroupCollectionEditor(Class collectionType, WebApplicationContext wac) {
        super(collectionType);
        this.dataGroupService = (DataGroupService) wac.getBean("dataGroupService");
    }

    @Override
    protected Object convertElement(Object element) {
        // Called for each element: DataGroup instances are kept, strings are looked up by id, and
        // any other element is replaced by null.
        if (element instanceof DataGroup) {
            return element;
        } else if (element instanceof String) {
	  return dataGroupService.findById((String) element);
	} else{
	  return null;
	}
    }
}
