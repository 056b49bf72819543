/*
 * Holds one role responsibility from an inbound upload, tied to its role, plan and scenario by
 * external ID strings and optionally pointing at another record through referToExternalId. It also
 * carries a screen code and screen content pair and a sort order, all as plain strings with no
 * checks.
 */
package au.com.priritra.bamboo.model.api.inbound;

/**
 * API object to upload role responsibilities.
 */
public class RoleResponsibilityApi {

    private String name;
    private String externalId;
    private String planExternalId;
    private String scenarioExternalId;
    /**
     * Text, not a number; nothing in this class parses it or orders by it.
     */
    private String sortOrder;
    /**
     * Screen code and content are two independent strings; nothing here requires one when the
     * other is set.
     */
    private String screenCode;
    private String screenContent;
    private String referToExternalId;
    /**
     * Names the owning role by external ID only; it is stored as given, with no lookup.
     */
    private String roleExternalId;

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

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getScreenCode() {
        return screenCode;
    }

    public void setScreenCode(String screenCode) {
        this.screenCode = screenCode;
    }

    public String getScreenContent() {
        return screenContent;
    }

    public void setScreenContent(String screenContent) {
        this.screenContent = screenContent;
    }

    public String getReferToExternalId() {
        return referToExternalId;
    }

    public void setReferToExternalId(String referToExternalId) {
        this.referToExternalId = referToExternalId;
    }

    public void setRoleExternalId(String roleExternalId) {
        this.roleExternalId = roleExternalId;
    }

    public String getRoleExternalId() {
        return roleExternalId;
    }
}
