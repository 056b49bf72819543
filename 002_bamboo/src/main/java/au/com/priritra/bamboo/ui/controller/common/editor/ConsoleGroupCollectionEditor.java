/*
 * Spring collection editor that builds a collection of the type given to the constructor from
 * submitted console group ids, looking each up through consoleGroupService.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ConsoleGroupService;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class ConsoleGroupCollectionEditor extends CustomCollectionEditor {

    private ConsoleGroupService consoleGroupService;

    public ConsoleGroupCollectionEditor(Class collectionType, WebApplicationContext wac) {
        super(collectionType);
        this.consoleGroupService = (ConsoleGroupService) wac.getBean("consoleGroupService");
    }

    @Override
    protected Object convertElement(Object element) {
        // CustomCollectionEditor calls this for each element: ConsoleGroup instances pass through,
        // strings are treated as ids and looked up, and anything else becomes null.
        if (element instanceof ConsoleGroup) {
            return element;
        } else if (element instanceof String) {
	  return consoleGroupService.findById((String) element);
	} else{
	  return null;
	}
    }
}
