/*
 * Carries one batch of activities for an upload together with a server API token, as plain fields
 * with getters and setters and no checks. Each ActivityApi entry names its plan, scenario and
 * activity category by external ID strings rather than by object links, so an entry can be filled
 * from text alone. Every field starts null and holds whatever its setter was last given.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API for the activities upload.
 */
public class ActivityApiRequest {

    /**
     * Token sent with the batch; it is stored as given, and no check on it is made in this class.
     */
    private String serverApiToken;
    /**
     * The entries of the batch; null until setActivities is called, and the passed list reference
     * is kept rather than copied.
     */
    private List<ActivityApi> activities;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setActivities(List<ActivityApi> activities) {
        this.activities = activities;
    }

    public List<ActivityApi> getActivities() {
        return activities;
    }

    /**
     * Activity API holder.
     */
    public static class ActivityApi {

        private String name;
        /**
         * ID of this activity in the sending system; links to other records are likewise given
         * only as ID strings, never as objects.
         */
        private String externalId;
        private String activityCategoryExternalId;
        private String planExternalId;
        private String scenarioExternalId;
        /**
         * Kept as a String, so nothing here parses it or checks that it is numeric.
         */
        private String sortOrder;
        /**
         * Plain text code; no set of allowed values is enforced in this class.
         */
        private String screenCode;
        /**
         * Two separate references, one by external ID and one by internal ID; either may be set or
         * left null on its own, as nothing here ties them together.
         */
        private String referToExternalId;
        private String screenContent;
        private String referToInternalId;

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

        public String getActivityCategoryExternalId() {
            return activityCategoryExternalId;
        }

        public void setActivityCategoryExternalId(String activityCategoryExternalId) {
            this.activityCategoryExternalId = activityCategoryExternalId;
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

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public void setScreenCode(String screenCode) {
            this.screenCode = screenCode;
        }

        public String getScreenCode() {
            return screenCode;
        }

        public void setReferToExternalId(String referToExternalId) {
            this.referToExternalId = referToExternalId;
        }

        public String getReferToExternalId() {
            return referToExternalId;
        }

        public void setScreenContent(String screenContent) {
            this.screenContent = screenContent;
        }

        public String getScreenContent() {
            return screenContent;
        }

        public void setReferToInternalId(String referToInternalId) {
            this.referToInternalId = referToInternalId;
        }

        public String getReferToInternalId() {
            return referToInternalId;
        }
    }
}
