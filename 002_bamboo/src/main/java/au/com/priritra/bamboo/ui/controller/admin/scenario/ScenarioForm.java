/*
 * Form backing object for the scenario handlers. It holds the scenario being bound, the
 * dependent-field criteria for the list API, and the fromScenarioId passed to copy and rename.
 */
package au.com.priritra.bamboo.ui.controller.admin.scenario;

import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class ScenarioForm {

	private Scenario scenario;
	private SingleDependentFieldSearchCriteria searchCriteria;
	/**
	 * Bound only from the request; copy and rename hand it to ScenarioService as it arrives.
	 */
	private String fromScenarioId;
	
	public Scenario getScenario() {
		return scenario;
	}
	
	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}

	public void setSearchCriteria(SingleDependentFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleDependentFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setFromScenarioId(String fromScenarioId) {
		this.fromScenarioId = fromScenarioId;
	}

	public String getFromScenarioId() {
		return fromScenarioId;
	}
	
}
