/*
 * Carries the request-bound state for the team handlers: the team being edited, its scenario, list
 * search criteria and the source team id used by copy and rename. TeamController's setupForm fills
 * team and searchCriteria, and binding fills the rest.
 */
package au.com.priritra.bamboo.ui.controller.admin.team;

import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class TeamForm {

	/**
	 * Bound from the "scenario" parameter through ScenarioEditor, and required by TeamController's
	 * page views.
	 */
	private Scenario scenario;
	private Team team;
	private SingleDependentFieldSearchCriteria searchCriteria;
	/**
	 * Read only by the copy and rename endpoints.
	 */
	private String fromTeamId;

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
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

	public void setFromTeamId(String fromTeamId) {
		this.fromTeamId = fromTeamId;
	}

	public String getFromTeamId() {
		return fromTeamId;
	}

}
