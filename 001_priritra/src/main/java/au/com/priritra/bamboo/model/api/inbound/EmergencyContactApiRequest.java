/*
 * Carries a batch of emergency contacts with a server API token for an inbound upload. Each
 * EmergencyContactApi entry holds a description and an external ID plus two nested lists, contact
 * items and data groups. All values are held exactly as given, with no checks or copying.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API object to handle Emergency Contacts.
 */
public class EmergencyContactApiRequest {

    private String serverApiToken;
    private List<EmergencyContactApi> emergencyContacts;

    /**
     * One uploaded contact; it carries no sort order and no plan or scenario link, only the fields
     * below.
     */
    public static class EmergencyContactApi {

        private String description;
        private String externalId;

        /**
         * Both lists stay null until their setters run, so code reading them must allow for null
         * as well as for an empty list.
         */
        private List<ItemApi> contactItems;
        private List<DataGroupApi> dataGroups;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getExternalId() {
            return externalId;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        public List<DataGroupApi> getDataGroups() {
            return dataGroups;
        }

        public void setDataGroups(List<DataGroupApi> dataGroups) {
            this.dataGroups = dataGroups;
        }

        public void setContactItems(List<ItemApi> contactItems) {
            this.contactItems = contactItems;
        }

        public List<ItemApi> getContactItems() {
            return contactItems;
        }
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setEmergencyContacts(List<EmergencyContactApi> emergencyContacts) {
        this.emergencyContacts = emergencyContacts;
    }

    public List<EmergencyContactApi> getEmergencyContacts() {
        return emergencyContacts;
    }
}
