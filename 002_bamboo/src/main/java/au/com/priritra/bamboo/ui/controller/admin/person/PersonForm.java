/*
 * Mutable holder pairing a Person and an Item with search criteria, a Licencee, a message and
 * three string ids. Every field starts null, and each getter returns exactly what the matching
 * setter last stored, without validation, so callers must set the fields they read.
 */
package au.com.priritra.bamboo.ui.controller.admin.person;

import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class PersonForm {
    /**
     * Stored and returned by reference, so changes made through the object from getPerson affect
     * the one held here.
     */
    private Person person;

    private Item personItem;
    private SingleFieldSearchCriteria searchCriteria;

    /**
     * Kept apart from personId and fromPersonId; nothing in this class links the three ids, so any
     * consistency between them is up to the caller.
     */
    private String unusedPositionId;

    private Licencee licencee;

    private String fromPersonId;

    private String personId;

    private String message;

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public void setPersonItem(Item personItem) {
        this.personItem = personItem;
    }

    public Item getPersonItem() {
        return personItem;
    }

    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public SingleFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setUnusedPositionId(String unusedPositionId) {
        this.unusedPositionId = unusedPositionId;
    }

    public String getUnusedPositionId() {
        return unusedPositionId;
    }

    public void setLicencee(Licencee licencee) {
        this.licencee = licencee;
    }

    public Licencee getLicencee() {
        return licencee;
    }

    public void setFromPersonId(String fromPersonId) {
        this.fromPersonId = fromPersonId;
    }

    public String getFromPersonId() {
        return fromPersonId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
