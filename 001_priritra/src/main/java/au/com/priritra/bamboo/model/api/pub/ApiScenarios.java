package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Scenario;

import java.util.List;

/**
 * Wraps the scenarios so they serialize under scenarios; the list stays null until set.
 */
public class ApiScenarios {

	private List<Scenario> scenarios;

	public void setScenarios(List<Scenario> scenarios) {
		this.scenarios = scenarios;
	}

	public List<Scenario> getScenarios() {
		return scenarios;
	}

}
