/*
 * Holds one role from an inbound upload as four strings: a name, its own external ID and the
 * external IDs of the plan and scenario it belongs to. RoleApiRequest carries a list of these; the
 * fields start null and are stored without checks.
 */
package au.com.priritra.bamboo.model.api.inbound;

/**
 * API object for Role.
 */
public class RoleApi {

    private String name;
    private String externalId;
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
