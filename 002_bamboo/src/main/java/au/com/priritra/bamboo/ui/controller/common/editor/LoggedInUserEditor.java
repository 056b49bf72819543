/*
 * Supplies the logged-in Person for a form field, ignoring the submitted text, and renders that
 * person's id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.jcr.Person;

import java.beans.PropertyEditorSupport;

import org.springframework.web.context.WebApplicationContext;

public class LoggedInUserEditor extends PropertyEditorSupport {

    private PersonService personService;

    public LoggedInUserEditor(WebApplicationContext wac) {
        this.personService = (PersonService) wac.getBean("personService");
    }

    @Override
    public void setAsText(String text) {
        // Any text, including null or "", binds the same person, so a request cannot choose a
        // different one.
        Person person = personService.findLoggedInUser();
        setValue(person);
    }

    public String getAsText() {
        // Asks the service again instead of using getValue(), so the rendered id follows the
        // current user rather than the bound value.
        Person person = personService.findLoggedInUser();
        if (person != null && person.getId() != null) {
            return person.getId().toString();
        } else {
            return "";
        }
    }
}
