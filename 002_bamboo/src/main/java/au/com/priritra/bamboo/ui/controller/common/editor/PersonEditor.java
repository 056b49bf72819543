/*
 * Converts a person id in form text into a Person from the person service and a held Person back
 * into its id text. The load type passed to findById is fixed when the editor is built: DEFAULT
 * from the one-argument constructor, or whatever the two-argument constructor receives.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.jcr.Person;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class PersonEditor extends PropertyEditorSupport {

    private PersonService personService;
    /**
     * Initialised here so the one-argument constructor, which never assigns it, still gets
     * DEFAULT.
     */
    private PersonLogic.LOAD_TYPES loadAllRef = PersonLogic.LOAD_TYPES.DEFAULT;

    public PersonEditor(WebApplicationContext wac) {
        this.personService = (PersonService) wac.getBean("personService");
    }

    /**
     * Lets a binder choose how much of each Person findById loads, for example NO_REFS.
     */
    public PersonEditor(WebApplicationContext wac, PersonLogic.LOAD_TYPES loadAllRef) {
        this.personService = (PersonService) wac.getBean("personService");
        this.loadAllRef = loadAllRef;
    }

    @Override
    public void setAsText(String text) {
        Person person = null;
        // Null or "" sets the value to null with no service call.
        if (StringUtils.isEmpty(text)) {
            person = null;
        } else {
            person = personService.findById(text, loadAllRef);
        }
        setValue(person);
    }

    public String getAsText() {
        Person person = (Person) getValue();
        // Renders from the bound value, not from a new lookup.
        if (person != null && person.getId() != null) {
            return person.getId().toString();
        } else {
            return "";
        }
    }
}
