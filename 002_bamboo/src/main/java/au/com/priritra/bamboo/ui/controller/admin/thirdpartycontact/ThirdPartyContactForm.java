/*
 * Plain holder for what the third party contact screens bind: a contact, an item for it,
 * single-field search criteria and a source contact id, each behind a getter and setter with no
 * checks.
 */
package au.com.priritra.bamboo.ui.controller.admin.thirdpartycontact;

import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

/**
 * Presentation layer form for Third Party Contact screens.
 */
public class ThirdPartyContactForm {

    /**
     * Null until set; the setter keeps the reference it is given, so later changes to that Contact
     * show here too.
     */
    private Contact contact;
    private Item contactItem;
    /**
     * Also null until set, like every field here; nothing creates a default.
     */
    private SingleFieldSearchCriteria searchCriteria;

    /**
     * Source contact id passed to the rename API.
     */
    private String fromThirdPartyContactId;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setContactItem(Item contactItem) {
        this.contactItem = contactItem;
    }

    public Item getContactItem() {
        return contactItem;
    }

    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public SingleFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setFromThirdPartyContactId(String fromThirdPartyContactId) {
        this.fromThirdPartyContactId = fromThirdPartyContactId;
    }

    public String getFromThirdPartyContactId() {
        return fromThirdPartyContactId;
    }
}
