/*
 * Carries a batch of plan categories with a server API token. Each PlanCategoryApi entry is a
 * name, an external ID and a flag, all stored as given through getters and setters with no checks.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API to collect the plan categories.
 */
public class PlanCategoryApiRequest {

    private String serverApiToken;
    private List<PlanCategoryApi> planCategories;

    /**
     * API object for single plan category.
     */
    public static class PlanCategoryApi {

        private String name;
        private String externalId;
        /**
         * A Boolean object rather than a primitive, so it has three states: true, false, and null
         * when never set; unboxing it into a boolean while null throws a NullPointerException.
         */
        private Boolean hasScenario;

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

        public Boolean getHasScenario() {
            return hasScenario;
        }

        public void setHasScenario(Boolean hasScenario) {
            this.hasScenario = hasScenario;
        }
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setPlanCategories(List<PlanCategoryApi> planCategories) {
        this.planCategories = planCategories;
    }

    public List<PlanCategoryApi> getPlanCategories() {
        return planCategories;
    }
}
