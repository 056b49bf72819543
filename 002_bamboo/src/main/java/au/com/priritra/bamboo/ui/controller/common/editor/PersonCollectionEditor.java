/*
 * Fills a collection of Person objects for a multi-valued field: Spring's CustomCollectionEditor
 * builds a collection of the given type and passes each submitted value to convertElement, which
 * resolves id strings through the person service.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.jcr.Person;

import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.web.context.WebApplicationContext;

public class PersonCollectionEditor extends CustomCollectionEditor {

    private PersonService personService;

    public PersonCollectionEditor(Class collectionType, WebApplicationContext wac) {
        super(collectionType);
        this.personService = (PersonService) wac.getBean("personService");
    }

    @Override
    protected Object convertElement(Object element) {
        if (element instanceof Person) {
            return element;
        } else if (element instanceof String) {
            // Lookups here always use the NO_REFS load type, unlike PersonEditor, which defaults
            // to DEFAULT.
            return personService.findById((String) element, PersonLogic.LOAD_TYPES.NO_REFS);
        } else {
            // Values that are neither Person nor String, null included, become null.
            return null;
        }
    }
}
