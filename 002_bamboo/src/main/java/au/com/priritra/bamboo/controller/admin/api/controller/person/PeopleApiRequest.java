package au.com.priritra.bamboo.controller.admin.api.controller.person;

import java.util.List;
import java.util.Map;

/**
 * API request for the people import. People are given with their office by external id (full
 * import) or with a data group by internal id (basic import).
 */
public class PeopleApiRequest {

    /**
     * Null until set; only held here, with no check of its value.
     */
    private String serverApiToken;
    /**
     * Null until set; the list keeps the order it was given in.
     */
    private List<Person> persons;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    /**
     * API object for a single person. Title is given by name, the office by external id and the
     * data group by internal id.
     */
    public static class Person {

        private String externalUserId;
        private String email;
        private String firstName;
        private String lastName;
        private String title;
        private String officeId;
        private String dataGroupId;
        /**
         * A Boolean, not a boolean, so a value never sent stays null rather than false.
         */
        private Boolean active;
        private Map<String, String> otherAttributes;
        /**
         * Null until set. Null and an empty list are different: a null list removes the person's
         * non-manual items, a non-null list replaces them.
         */
        private List<Item> contactItems;

        public String getExternalUserId() {
            return externalUserId;
        }

        public void setExternalUserId(String externalUserId) {
            this.externalUserId = externalUserId;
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

        public String getOfficeId() {
            return officeId;
        }

        public void setOfficeId(String officeId) {
            this.officeId = officeId;
        }

        public String getDataGroupId() {
            return dataGroupId;
        }

        public void setDataGroupId(String dataGroupId) {
            this.dataGroupId = dataGroupId;
        }

        public Boolean getActive() {
            return active;
        }

        public void setActive(Boolean active) {
            this.active = active;
        }

        public Map<String, String> getOtherAttributes() {
            return otherAttributes;
        }

        public void setOtherAttributes(Map<String, String> otherAttributes) {
            this.otherAttributes = otherAttributes;
        }

        public List<Item> getContactItems() {
            return contactItems;
        }

        public void setContactItems(List<Item> contactItems) {
            this.contactItems = contactItems;
        }

        /**
         * API object for a single contact item of a person. Items are matched to existing ones by
         * name.
         */
        public static class Item {

            private String name;
            /**
             * Held as text, for example "email", "mobile" or "phone".
             */
            private String type;
            private String value;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
