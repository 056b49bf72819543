/*
 * Holds the request parameters for the role pages and API, filled in by Spring binding and read by
 * RoleController. role carries the role being changed. scenario locates the plan for page
 * rendering. roleTemplateId goes to save, fromRoleId names the source for copy and rename, and
 * searchCriteria filters the list.
 */
package au.com.priritra.bamboo.ui.controller.admin.role;

import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class RoleForm {

    /**
     * Set through the ScenarioEditor registered in RoleController, which turns the submitted id
     * into a Scenario.
     */
    private Scenario scenario;

    private Role role;

    private SingleDependentFieldSearchCriteria searchCriteria;

    private String roleTemplateId;

    private String fromRoleId;

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setSearchCriteria(SingleDependentFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public SingleDependentFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setRoleTemplateId(String roleTemplateId) {
        this.roleTemplateId = roleTemplateId;
    }

    public String getRoleTemplateId() {
        return roleTemplateId;
    }

    public void setFromRoleId(String fromRoleId) {
        this.fromRoleId = fromRoleId;
    }

    public String getFromRoleId() {
        return fromRoleId;
    }
}
