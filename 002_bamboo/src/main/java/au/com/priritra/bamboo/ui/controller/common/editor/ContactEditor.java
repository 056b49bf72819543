/*
 * Spring property editor that resolves a contact id against two stores in turn,
 * thirdPartyContactService and then externalKeyContactService, binding the first Contact found.
 * Both services are fetched from the web context by bean name in the constructor. For display, the
 * bound contact is rendered as its id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ExternalKeyContactService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.jcr.Contact;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class ContactEditor extends PropertyEditorSupport {

    private ThirdPartyContactService thirdPartyContactService;
    private ExternalKeyContactService externalKeyContactService;


    public ContactEditor(WebApplicationContext wac) {
        this.thirdPartyContactService = (ThirdPartyContactService) wac.getBean("thirdPartyContactService");
        this.externalKeyContactService = (ExternalKeyContactService) wac.getBean("externalKeyContactService");
    }
    
    @Override
    public void setAsText(String text) {
        Contact contact = null;
        if (null == text || StringUtils.isEmpty(text)) {
            contact = null;
        } else {
            // Third-party contacts are tried first, so if both services returned a contact for the
            // same id the third-party one would be bound.
            contact = thirdPartyContactService.findById(text);
            // The external-key lookup runs only when the first returned null; if it also returns
            // null, null is bound.
            if (contact == null) {
                contact = externalKeyContactService.findById(text);
            }
        }
        setValue(contact);
    }

    @Override
    public String getAsText() {
        Contact contact = (Contact) getValue();
        // An empty string covers both an unbound value and a contact without an id.
        if (contact == null || contact.getId() == null) {
            return "";
        }
        return contact.getId().toString();
    }
}
