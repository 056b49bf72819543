/*
 * Holds one third-party contact read from an inbound request: its external id, names and company,
 * plus its contact items and the data groups it belongs to. Every field is null until its setter
 * runs. Each getter returns exactly the object the setter stored.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API object for a single third-party contact.
 */
public class ThirdPartyContactApi {

    /**
     * Nothing here checks that it is set or unique.
     */
    private String externalId;
    private String firstName;
    private String lastName;
    private String company;
    /**
     * Null until set. Null and an empty list are different: only a non-null list replaces the
     * contact's items.
     */
    private List<ItemApi> contactItems;
    /**
     * Each entry names a group only by its name. Null until set.
     */
    private List<DataGroupApi> dataGroups;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public List<ItemApi> getContactItems() {
        return contactItems;
    }

    public void setContactItems(List<ItemApi> contactItems) {
        this.contactItems = contactItems;
    }

    public List<DataGroupApi> getDataGroups() {
        return dataGroups;
    }

    public void setDataGroups(List<DataGroupApi> dataGroups) {
        this.dataGroups = dataGroups;
    }
}
