/*
 * Carries one API request's batch of offices, along with a server API token. Each nested OfficeApi
 * holds an office's external id, name, address, phone number, free-form extra attributes, active
 * flag, named data groups and whether a data group may be created for it. Both classes only hold
 * values through getters and setters, with no defaults and no checks, so every field is null until
 * set.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;
import java.util.Map;

/**
 * API request for offices.
 */
public class OfficeApiRequest {

    /**
     * Held as given; nothing in this class checks it or ties it to the offices in the same
     * request.
     */
    private String serverApiToken;
    /**
     * Null until set. The caller's list is kept as it is rather than copied, so changes made to it
     * after the setter runs show here.
     */
    private List<OfficeApi> offices;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setOffices(List<OfficeApi> offices) {
        this.offices = offices;
    }

    public List<OfficeApi> getOffices() {
        return offices;
    }

    /**
     * API object for a single office.
     */
    public static class OfficeApi {

        /**
         * Given by the caller; nothing here checks that it is present or unique within the batch.
         */
        private String externalOfficeId;
        private String name;
        private String address;
        private String phoneNumber;
        /**
         * Free-form name-to-value pairs with no fixed keys. The caller's own map is kept, not
         * copied, and it stays null until set.
         */
        private Map<String, String> otherAttributes;
        /**
         * A Boolean, not a boolean, so a value never sent stays null rather than false. Code
         * reading it must allow for null.
         */
        private Boolean active;
        /**
         * Null until set; each entry names a data group by name only, which autoCreateDataGroup
         * may allow to be made.
         */
        private List<DataGroupApi> dataGroups;
        /**
         * Null when not sent, which callers treat the same as true.
         */
        private Boolean autoCreateDataGroup;

        public String getExternalOfficeId() {
            return externalOfficeId;
        }

        public void setExternalOfficeId(String externalOfficeId) {
            this.externalOfficeId = externalOfficeId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public Map<String, String> getOtherAttributes() {
            return otherAttributes;
        }

        public void setOtherAttributes(Map<String, String> otherAttributes) {
            this.otherAttributes = otherAttributes;
        }

        public Boolean getActive() {
            return active;
        }

        public void setActive(Boolean active) {
            this.active = active;
        }

        public List<DataGroupApi> getDataGroups() {
            return dataGroups;
        }

        public void setDataGroups(List<DataGroupApi> dataGroups) {
            this.dataGroups = dataGroups;
        }

        public Boolean getAutoCreateDataGroup() {
            return autoCreateDataGroup;
        }

        public void setAutoCreateDataGroup(Boolean autoCreateDataGroup) {
            this.autoCreateDataGroup = autoCreateDataGroup;
        }
    }
}
