/*
 * Mutable form bean that Spring binds request parameters into for RoleResponsibilityController. It
 * carries the role responsibility being saved, copied, renamed or deleted, the scenario whose plan
 * drives the screen list and data group checks, the criteria for the list API, and the source id
 * used by copy and rename.
 */
package au.com.priritra.bamboo.ui.controller.admin.roleresponsibility;

import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class RoleResponsibilityForm
{
    /**
     * Null means the role responsibility belongs under a role template. When present, it is
     * converted from the request by the registered ScenarioEditor.
     */
    private Scenario scenario;
    /**
     * setupForm creates this object empty before binding. editGet replaces it with the stored
     * entity, which may be null.
     */
    private RoleResponsibility roleResponsibility;
    private SingleDependentFieldSearchCriteria searchCriteria;
    /**
     * Identifies the existing role responsibility for copy and rename; save and delete do not read
     * it.
     */
    private String fromRoleResponsibilityId;

    /**
     * @return roleResponsibility
     */
    public RoleResponsibility getRoleResponsibility()
    {
        return roleResponsibility;
    }

    /**
     * @param roleResponsibility
     */
    public void setRoleResponsibility(RoleResponsibility roleResponsibility)
    {
        this.roleResponsibility = roleResponsibility;
    }

    /**
     * @param searchCriteria
     *            to set
     */
    public void setSearchCriteria(SingleDependentFieldSearchCriteria searchCriteria)
    {
        this.searchCriteria = searchCriteria;
    }

    /**
     * @return searchCriteria
     */
    public SingleDependentFieldSearchCriteria getSearchCriteria()
    {
        return searchCriteria;
    }

    /**
     * @param scenario
     *            to set
     */
    public void setScenario(Scenario scenario)
    {
        this.scenario = scenario;
    }

    /**
     * @return scenario
     */
    public Scenario getScenario()
    {
        return scenario;
    }

    /**
     * @param fromRoleResponsibilityId
     *            the fromRoleResponsibilityId to set
     */
    public void setFromRoleResponsibilityId(String fromRoleResponsibilityId)
    {
        this.fromRoleResponsibilityId = fromRoleResponsibilityId;
    }

    /**
     * @return the fromRoleResponsibilityId
     */
    public String getFromRoleResponsibilityId()
    {
        return fromRoleResponsibilityId;
    }

}
