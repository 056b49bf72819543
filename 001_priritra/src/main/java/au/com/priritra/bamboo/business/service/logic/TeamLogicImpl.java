/*
 * Team service over the JCR repository: reads turn team nodes into Team objects, mostly through
 * getInstanceWithAllRef so their roles are resolved, and writes go through TeamInfo. Besides plain
 * save, delete, copy and rename, it upserts and deletes teams from inbound API requests keyed by
 * external id. It also finds the teams of a scenario in which a person holds a role position, and
 * collects the people affected when a team node under /Plans changes by handing off to
 * ScenarioLogic. Checked repository exceptions are rethrown unchecked.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.TeamInfo;
import au.com.priritra.bamboo.model.api.inbound.RoleApi;
import au.com.priritra.bamboo.model.api.inbound.TeamApiRequest;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("teamLogic")
@Transactional
public class TeamLogicImpl implements TeamLogic {

	private static final Log LOG = LogFactory.getLog(TeamLogicImpl.class);
	@Autowired
	private RoleLogic roleLogic;
	@Autowired
	private TeamInfo teamInfo;
	@Autowired
	private PersonInfo personInfo;
	@Autowired
	private ScenarioLogic scenarioLogic;
	@Autowired
	private PlanLogic planLogic;

	@Override
	public void save(Team team) {
		teamInfo.save(team);
	}

	@Override
	public void delete(Team team) {
		teamInfo.delete(team);
	}

	@Override
	public void copy(String fromTeamId, Team newTeam) {
		try {
			Node fromTeamNode = teamInfo.findById(fromTeamId);
			// The copy goes beside the source, named "bamboo:Team " plus the escaped new name;
			// e.g. source "/Plans/p/s/bamboo:Team Alpha" with new name "Beta" gives
			// "/Plans/p/s/bamboo:Team Beta".
			String newPath = StringUtils.substringBeforeLast(
					fromTeamNode.getPath(), "/")
					+ "/"
					+ "bamboo:Team"
					+ " " + Text.escapeIllegalJcrChars(newTeam.getName());
			teamInfo.copy(fromTeamNode.getPath(), newPath);
			// The copy is reloaded from its new path and given the new display name, which the
			// node name holds only in escaped form.
			Team team = findByPath(newPath);
			team.setName(newTeam.getName());
			teamInfo.save(team);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public void rename(String fromTeamId, Team newTeam) {
		Team team = findById(fromTeamId);
		team.setName(newTeam.getName());
		teamInfo.save(team);
	}

	/**
	 * Returns the team with its referenced roles populated.
	 */
	private Team getInstanceWithAllRef(Node node) {
		// Role ids come from the node's "roles" string values and are resolved in one call.
		try {
			return Team.getInstance(
					node,
					roleLogic.findByIds(NodeUtils.getStrings(node,
							"roles")));
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public Team findById(String id) {
		Team team = null;
		Node node = teamInfo.findById(id);
		team = getInstanceWithAllRef(node);
		return team;
	}

	@Override
	public List<Team> find(SearchCriteria searchCriteria) {
		// Teams here are built with Team.getInstance(node) alone, so their roles are not resolved
		// as in findById; the result is ordered newest modified first.
		List<Team> teams = new ArrayList<Team>();
		try {
			NodeIterator nodeIterator = teamInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = (Node) nodeIterator.next();
				teams.add(Team.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return Team.sortByLastModifiedDesc(teams);
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return teamInfo.hasWeakReferences(id);
	}

	@Override
	public List<Team> find(String email, String scenarioId) {
		List<Team> teams = new ArrayList<Team>();
		// Set once a role position under the requested scenario is found; the check below then
		// returns what was gathered.
		boolean populated = false;
		try {
			Node personNode = personInfo.findByEmail(email);
			// Walks person, then Position nodes weakly referencing the person through "assignTo",
			// then RolePosition nodes referencing each position through "position"; a role
			// position's parent is taken as its scenario. If none lies under scenarioId, the list
			// comes back empty.
			List<Node> positionNodeList = NodeUtils.getWeakReferences(
					personNode, "assignTo",
					"bamboo:Position");
			for (Node positionNode : positionNodeList) {
				List<Node> rolePositionNodeList = NodeUtils.getWeakReferences(
						positionNode, "position",
						"bamboo:RolePosition");
				for (Node rolePositionNode : rolePositionNodeList) {
					Node scenarioNode = rolePositionNode.getParent();
					if (StringUtils.equals(scenarioNode.getIdentifier(),
							scenarioId)) {
						populated = true;
						// All children of the matching scenario whose names match "bamboo:Team *"
						// are added; the early return below keeps the scenario from being scanned
						// again through another role position.
						NodeIterator teamNodeIterator = scenarioNode
								.getNodes("bamboo:Team *");
						while (teamNodeIterator.hasNext()) {
							Node teamNode = teamNodeIterator.nextNode();
							teams.add(Team.getInstance(teamNode));
						}
					}
					if (populated) {
						return teams;
					}
				}

			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return teams;
	}

	private Team findByPath(String path) {
		Node node = teamInfo.findNodeByPath(path);
		return getInstanceWithAllRef(node);
	}

	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa,
			Node node) {
		Set<String> personIds = new HashSet<String>();

		// Only nodes under /Plans are handled; for any other path the set is empty and nothing is
		// pushed to the browser.
		if (StringUtils.startsWith(NodeUtils.getNodePath(node),
				"/Plans")) {
			BrowserUtils.pushMessageToBrowser(msa
					.getMessage("admin.personAffected")
					+ " " + NodeUtils.getString(node, "name"));

			String teamId = NodeUtils.getNodeId(node);
			if (StringUtils.isNotEmpty(teamId)) {
				// The team is loaded only to learn its scenario; the people affected are those
				// that ScenarioLogic reports for that scenario.
				Team team = findById(teamId);
				if (team != null) {
					String scenarioId = team.getScenarioId();
					personIds.addAll(scenarioLogic
							.findPersonAffectedByThisNode(msa, scenarioId));
				}
			}
		}
		return personIds;
	}

	@Override
	public void delete(List<TeamApiRequest.TeamApi> teams) {
		// A null list does nothing, and entries whose external id matches no stored team are
		// skipped.
		if (teams != null) {
			for (TeamApiRequest.TeamApi teamApi : teams) {
				Team team = findByExternalId(teamApi.getExternalId());
				if (team != null) {
					delete(team);
				}
			}
		}
	}



	private Team findByExternalId(String externalId) {

		Team team = null;
		Node node = teamInfo.findByExternalId(externalId);
		if (node != null) {
			team = getInstanceWithAllRef(node);
		}

		return team;
	}

	@Override
	public void save(List<TeamApiRequest.TeamApi> teams) {

		// Upsert by external id: a team found by it is updated in place, otherwise a new Team is
		// filled in and saved.
		if (teams != null) {
			for (TeamApiRequest.TeamApi teamApi : teams) {
				Team team = findByExternalId(teamApi.getExternalId());

				if (team != null) {

					LOG.debug("Existing team, doing an update");
					save(team, teamApi);

				} else {
					LOG.debug("New Team, creating");
					save(new Team(), teamApi);
				}

			}

		}

	}

	private void save(Team team, TeamApiRequest.TeamApi teamApi) {
		team.setExternalId(teamApi.getExternalId());
		team.setName(teamApi.getName());
		team.setSortOrder(teamApi.getSortOrder());
		// A non-blank scenario external id wins; otherwise an existing team keeps its scenario,
		// and only a team with none falls back to the plan's internal scenario.
		if (teamApi.getScenarioExternalId() != null
				&& !StringUtils.isBlank(teamApi.getScenarioExternalId())) {
			Scenario scenario = scenarioLogic.findByExternalId(teamApi
					.getScenarioExternalId());
			team.setScenarioId(scenario.getId());
		} else if (team.getScenarioId() == null) {
			// A new plan-level team goes under the plan's internal scenario, which the API
			// controller's validation has found.
			team.setScenarioId(scenarioLogic.findInternalScenario(
					planLogic.findByExternalId(teamApi.getPlanExternalId()).getId()).getId());
		}
		// Roles are replaced only when the request lists some; unknown role external ids are
		// dropped, so a list of only unknown ids clears the roles.
		if (teamApi.getAssignToRoles() != null
				&& !teamApi.getAssignToRoles().isEmpty()) {
			List<Role> rolesList = new ArrayList<Role>();
			for (RoleApi roleApi : teamApi.getAssignToRoles()) {
				Role role = roleLogic.findByExternalId(roleApi.getExternalId());
				if (role != null) {
					rolesList.add(role);
				}
			}
			team.setRoles(rolesList);
		}
		// The hide flag is always taken from the request, even on updates.
		team.sethideOnDevice(teamApi.getHideTeam());
		save(team);
	}
}
