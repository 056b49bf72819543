package au.com.priritra.bamboo.model.api.inbound;

/**
 * API object for a single activity category.
 */
public class ActivityCategoryApi {

    private String name;
    private String externalId;
    /**
     * Kept as text, so nothing here checks that the value is numeric.
     */
    private String sortOrder;
    /**
     * Plan and scenario are given by external id only. Either may be null, and nothing here
     * checks that they exist or belong together.
     */
    private String planExternalId;
    private String scenarioExternalId;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setPlanExternalId(String planExternalId) {
        this.planExternalId = planExternalId;
    }

    public String getPlanExternalId() {
        return planExternalId;
    }

    public void setScenarioExternalId(String scenarioExternalId) {
        this.scenarioExternalId = scenarioExternalId;
    }

    public String getScenarioExternalId() {
        return scenarioExternalId;
    }
}
