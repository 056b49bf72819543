/*
 * Holds one plan as sent in an inbound request, with its category linked by external ID string
 * rather than by object and its data groups nested as a list; PlanApiRequest carries a list of
 * these.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * Plan class that works as an API object.
 */
public class PlanApi {

    private String name;
    private String externalId;
    private String planCategoryExternalId;
    /**
     * Sort order is text; nothing here parses it, so a non-numeric value is stored without
     * complaint.
     */
    private String sortOrder;
    private List<DataGroupApi> dataGroups;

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

    public void setPlanCategoryExternalId(String planCategoryExternalId) {
        this.planCategoryExternalId = planCategoryExternalId;
    }

    public String getPlanCategoryExternalId() {
        return planCategoryExternalId;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setDataGroups(List<DataGroupApi> dataGroups) {
        this.dataGroups = dataGroups;
    }

    public List<DataGroupApi> getDataGroups() {
        return dataGroups;
    }
}
