/*
 * Carries one API request's batch of persons, along with a server API token. Each nested PersonApi
 * holds a person's external id, email, names, title, department, office external id and active
 * flag, plus lists of positions, data groups and contact items. Positions reuse the nested type
 * from PositionApiRequest, so both requests share one shape for a position. Both classes only hold
 * values through getters and setters, with no defaults and no checks, so each field is null until
 * set and each list is the caller's own, not a copy.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API request for persons.
 */
public class PersonApiRequest {

    /**
     * Held as given; nothing in this class checks it or ties it to the persons in the same
     * request.
     */
    private String serverApiToken;
    /**
     * Null until set. The setter keeps the caller's list itself, so changes to that list
     * afterwards show through getPersons.
     */
    private List<PersonApi> persons;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setPersons(List<PersonApi> persons) {
        this.persons = persons;
    }

    public List<PersonApi> getPersons() {
        return persons;
    }

    /**
     * API object for a single person. Title, department and office are given by name or external
     * id only.
     */
    public static class PersonApi {

        /**
         * Given by the caller; nothing here checks that it is present or unique within the batch.
         */
        private String externalId;
        /**
         * Held as plain text; no check here on its format or on whether it is set.
         */
        private String email;
        private String firstName;
        private String lastName;
        private String title;
        private String department;
        /**
         * An office external id, the same kind of key as OfficeApi's externalOfficeId; nothing
         * here checks that such an office exists.
         */
        private String externalOfficeId;
        /**
         * A Boolean, not a boolean, so a value never sent stays null rather than false.
         */
        private Boolean active;
        /**
         * Uses PositionApiRequest's nested PositionApi, so any change to that class also changes
         * what a person in this request can carry.
         */
        private List<PositionApiRequest.PositionApi> positions;
        /**
         * Null until set; each entry names a data group by name only.
         */
        private List<DataGroupApi> dataGroups;
        /**
         * Null until set. Null and an empty list are different: only a non-null list replaces the
         * person's items.
         */
        private List<ItemApi> contactItems;

        public String getExternalId() {
            return externalId;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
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

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getExternalOfficeId() {
            return externalOfficeId;
        }

        public void setExternalOfficeId(String externalOfficeId) {
            this.externalOfficeId = externalOfficeId;
        }

        public Boolean getActive() {
            return active;
        }

        public void setActive(Boolean active) {
            this.active = active;
        }

        public List<PositionApiRequest.PositionApi> getPositions() {
            return positions;
        }

        public void setPositions(List<PositionApiRequest.PositionApi> positions) {
            this.positions = positions;
        }

        public List<DataGroupApi> getDataGroups() {
            return dataGroups;
        }

        public void setDataGroups(List<DataGroupApi> dataGroups) {
            this.dataGroups = dataGroups;
        }

        public List<ItemApi> getContactItems() {
            return contactItems;
        }

        public void setContactItems(List<ItemApi> contactItems) {
            this.contactItems = contactItems;
        }
    }
}
