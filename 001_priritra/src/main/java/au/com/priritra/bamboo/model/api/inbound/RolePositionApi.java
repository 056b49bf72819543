/*
 * Links one role to one position by their external IDs, within a plan and scenario also given by
 * external ID, and marks whether this link is the primary one. The link has its own external ID as
 * well; every value is stored as set, with no checks.
 */
package au.com.priritra.bamboo.model.api.inbound;

/**
 * API object to link positions to roles.
 */
public class RolePositionApi {

    private String externalId;
    private String roleExternalId;
    private String positionExternalId;
    /**
     * A primitive boolean, so it defaults to false when never set and cannot be null; its accessor
     * is named isPrimary.
     */
    private boolean primary;
    private String planExternalId;
    private String scenarioExternalId;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getRoleExternalId() {
        return roleExternalId;
    }

    public void setRoleExternalId(String roleExternalId) {
        this.roleExternalId = roleExternalId;
    }

    public String getPositionExternalId() {
        return positionExternalId;
    }

    public void setPositionExternalId(String positionExternalId) {
        this.positionExternalId = positionExternalId;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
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
}
