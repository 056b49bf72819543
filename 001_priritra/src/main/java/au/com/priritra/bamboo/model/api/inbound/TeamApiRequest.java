/*
 * Carries a batch of inbound teams with the server API token sent alongside them. Each nested
 * TeamApi gives a team's name, its own external id, the external ids of the plan and scenario it
 * belongs to, a sort order as text, a hide flag and the roles it is to be assigned to.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

public class TeamApiRequest {

	private String serverApiToken;

	private List<TeamApi> teams;

	public String getServerApiToken() {
		return serverApiToken;
	}

	public void setServerApiToken(String serverApiToken) {
		this.serverApiToken = serverApiToken;
	}

	public void setTeams(List<TeamApi> teams) {
		this.teams = teams;
	}

	public List<TeamApi> getTeams() {
		return teams;
	}


	/**
	 * Static nested, so a mapper can create it without an enclosing TeamApiRequest instance.
	 */
	public static class TeamApi {

		private String name;
		private String externalId;
		private String planExternalId;
		private String scenarioExternalId;
		private String sortOrder;
		/**
		 * A Boolean object rather than a primitive, so it stays null when no value was given, and
		 * callers must handle null before unboxing.
		 */
		private Boolean hideTeam;
		private List<RoleApi> assignToRoles;

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getExternalId() {
			return externalId;
		}
		public void setExternalId(String externalId) {
			this.externalId = externalId;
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
		public String getSortOrder() {
			return sortOrder;
		}
		public void setSortOrder(String sortOrder) {
			this.sortOrder = sortOrder;
		}
		public void setHideTeam(Boolean hideTeam) {
			this.hideTeam = hideTeam;
		}
		public Boolean getHideTeam() {
			return hideTeam;
		}
		public void setAssignToRoles(List<RoleApi> assignToRoles) {
			this.assignToRoles = assignToRoles;
		}
		public List<RoleApi> getAssignToRoles() {
			return assignToRoles;
		}

	}

}
