package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Team;

import java.util.List;

/**
 * Wraps the teams so they serialize under teams; the list stays null until set.
 */
public class ApiTeams {

	private List<Team> teams;

	public void setTeams(List<Team> teams) {
		this.teams = teams;
	}

	public List<Team> getTeams() {
		return teams;
	}

}
