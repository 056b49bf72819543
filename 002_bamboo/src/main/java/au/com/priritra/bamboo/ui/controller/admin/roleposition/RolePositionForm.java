/*
 * Holds the request data for the role position handlers: the scenario being worked on, one role
 * position for the API save and delete calls, search criteria for the API list, and a
 * string-to-string map for the bulk primary save. The map is created empty in the constructor, so
 * an edit post without map entries still passes the service a non-null map unless the setter
 * replaces it. The other fields stay null until setupForm or request binding fills them.
 */
package au.com.priritra.bamboo.ui.controller.admin.roleposition;

import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.HashMap;
import java.util.Map;

public class RolePositionForm {
	private Scenario scenario;
	private RolePosition rolePosition;
	
	private SingleDependentFieldSearchCriteria searchCriteria;

	/**
	 * Filled by binding request parameters keyed as primaryRolePositionMap[key]; the setter
	 * replaces the whole map rather than merging.
	 */
	private Map<String, String> primaryRolePositionMap;

	public RolePositionForm() {
		primaryRolePositionMap = new HashMap<String, String>();
	}

	public RolePosition getRolePosition() {
		return rolePosition;
	}

	public void setRolePosition(RolePosition rolePosition) {
		this.rolePosition = rolePosition;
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

	/**
	 * @param primaryRolePositionMap
	 *            the primaryRolePositionMap to set
	 */
	public void setPrimaryRolePositionMap(Map<String, String> primaryRolePositionMap) {
		this.primaryRolePositionMap = primaryRolePositionMap;
	}

	/**
	 * @return the primaryRolePositionMap
	 */
	public Map<String, String> getPrimaryRolePositionMap() {
		return primaryRolePositionMap;
	}
}
