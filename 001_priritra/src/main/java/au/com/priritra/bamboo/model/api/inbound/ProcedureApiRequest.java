/*
 * Carries a batch of procedures with a server API token for an inbound upload. The list of
 * ProcedureApi entries is held under the property generalContents, so its getter and setter use
 * that name rather than one matching the entry type. Each entry has a name, external ID, sort
 * order, text body and nested data groups, all stored as given.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * Request to take inbound procedure requests.
 */
public class ProcedureApiRequest {

    private String serverApiToken;
    private List<ProcedureApi> generalContents;

    /**
     * One procedure; every field is null until its setter runs.
     */
    public static class ProcedureApi {

        private String name;
        private String externalId;
        /**
         * Text rather than a number; no parsing or range check happens here.
         */
        private String sortOrder;
        private String text;
        private List<DataGroupApi> dataGroups;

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

        public List<DataGroupApi> getDataGroups() {
            return dataGroups;
        }

        public void setDataGroups(List<DataGroupApi> dataGroups) {
            this.dataGroups = dataGroups;
        }

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setGeneralContents(List<ProcedureApi> generalContents) {
        this.generalContents = generalContents;
    }

    public List<ProcedureApi> getGeneralContents() {
        return generalContents;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }
}
