/*
 * Carries a batch of relocations with a server API token. Each RelocationApi entry is a flat set
 * of strings: its own external ID, the external IDs of its plan and scenario, another record it
 * refers to, a sort order, an address and a contact type code. Nothing here validates or links
 * these values; they are kept exactly as set.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API request object for Relocations.
 */
public class RelocationApiRequest {

    private String serverApiToken;
    /**
     * Null until setRelocations is called; the passed list is kept by reference, so later changes
     * to it show through getRelocations.
     */
    private List<RelocationApi> relocations;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setRelocations(List<RelocationApi> relocations) {
        this.relocations = relocations;
    }

    public List<RelocationApi> getRelocations() {
        return relocations;
    }

    /**
     * The individual object for a Relocation.
     */
    public static class RelocationApi {

        private String name;
        private String externalId;
        private String planExternalId;
        private String scenarioExternalId;
        /**
         * Kept as a string; no numeric parsing or ordering happens in this class.
         */
        private String sortOrder;
        private String address;
        /**
         * A code kept as plain text; no set of allowed values is enforced here.
         */
        private String contactTypeCode;
        /**
         * Only an external ID form of this reference exists, with no internal ID counterpart as
         * ActivityApi has.
         */
        private String referToExternalId;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExternalId() {
            return externalId;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        public String getPlanExternalId() {
            return planExternalId;
        }

        public void setPlanExternalId(String planExternalId) {
            this.planExternalId = planExternalId;
        }

        public String getScenarioExternalId() {
            return scenarioExternalId;
        }

        public void setScenarioExternalId(String scenarioExternalId) {
            this.scenarioExternalId = scenarioExternalId;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getContactTypeCode() {
            return contactTypeCode;
        }

        public void setContactTypeCode(String contactTypeCode) {
            this.contactTypeCode = contactTypeCode;
        }

        public String getReferToExternalId() {
            return referToExternalId;
        }

        public void setReferToExternalId(String referToExternalId) {
            this.referToExternalId = referToExternalId;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }
}
