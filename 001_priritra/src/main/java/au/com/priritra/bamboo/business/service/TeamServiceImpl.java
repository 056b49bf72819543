/*
 * Exposes team operations as a Spring transactional service, passing each call to TeamLogic and
 * adding only list assembly and serialization setup on top. Lookups run in read-only transactions,
 * while writes join or start a read-write transaction through REQUIRED propagation. The two
 * findTeams overloads register a Jackson mix-in before loading, then sort the teams and wrap them
 * in an admin or public response object. findTeamMembers builds on findAll and ContactListService
 * to gather the people of every team in a scenario, keeping each person once.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ContactListService;
import au.com.priritra.bamboo.business.TeamService;
import au.com.priritra.bamboo.business.service.logic.TeamLogic;
import au.com.priritra.bamboo.model.api.admin.TeamListMixIn;
import au.com.priritra.bamboo.model.api.admin.Teams;
import au.com.priritra.bamboo.model.api.inbound.TeamApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiTeams;
import au.com.priritra.bamboo.model.api.pub.TeamMixIn;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("teamService")
@Transactional
public class TeamServiceImpl implements TeamService {

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private TeamLogic teamLogic;

	@Autowired
	private ContactListService contactListService;

	@Override
	@Transactional(readOnly = true)
	public Team findById(String id) {
		Team team = teamLogic.findById(id);
		return team;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(Team team) {
		teamLogic.save(team);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(Team team) {
		teamLogic.delete(team);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void copy(String fromTeamId, Team newTeam) {
		teamLogic.copy(fromTeamId, newTeam);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void rename(String fromTeamId, Team newTeam) {
		teamLogic.rename(fromTeamId, newTeam);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Team> findAll(String scenarioId) {
		// The scenario id is the only value set on the criteria, carried as its dependent id, so
		// any filtering beyond that is decided inside TeamLogic.find.
		SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
		searchCriteria.setDependentId(scenarioId);
		return teamLogic.find(searchCriteria);
	}

	@Override
	@Transactional(readOnly = true)
	public Teams findTeams(SearchCriteria searchCriteria) {
		// The mix-in is added to the serialization config of the request's mapper. It therefore
		// shapes every Team of this result.
		objectMapper.getSerializationConfig().addMixInAnnotations(Team.class,
				TeamListMixIn.class);
		Teams teams = new Teams();
		List<Team> teamList = teamLogic.find(searchCriteria);
		// sortByOrder is called for its effect on teamList, so whatever order it applies is the
		// order the client receives in items.
		Team.sortByOrder(teamList);
		teams.setItems(teamList);
		return teams;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return teamLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public ApiTeams findTeams(String email, String scenarioId) {
		// Registered on BaseModel, not Team, so the public shape applies to every BaseModel
		// subtype in this response.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, TeamMixIn.class);
		ApiTeams teams = new ApiTeams();
		// Unlike the admin overload, this lookup takes the caller's email together with the
		// scenario id instead of a criteria object.
		List<Team> teamList = teamLogic.find(email, scenarioId);
		Team.sortByOrder(teamList);
		teams.setTeams(teamList);
		return teams;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Person> findTeamMembers(String scenarioId) {
		final List<Person> teamMembers = new ArrayList<Person>();
		// findAll is invoked on this, not through the Spring proxy, so it runs inside the
		// read-only transaction already opened for this method.
		List<Team> teams = findAll(scenarioId);

		for (Team team : teams) {
			List<Person> members = contactListService.getTeamMembers(
					team.getId(), scenarioId);
			for (final Person member : members) {

				// Duplicates are found by comparing Person ids in a linear scan of the list built
				// so far, so the first occurrence is kept and the order follows team order, then
				// member order; for example, team A with p1 and p2 and team B with p2 and p3 give
				// p1, p2, p3.
				boolean memberExistsInArray = CollectionUtils.exists(
						teamMembers, new Predicate() {
							@Override
							public boolean evaluate(Object object) {
								return ((Person) object).getId().equals(
										member.getId());
							}
						});

				if (memberExistsInArray == false) {
					teamMembers.add(member);
				}
			}
		}
		return teamMembers;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(List<TeamApiRequest.TeamApi> teams) {
		teamLogic.delete(teams);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(List<TeamApiRequest.TeamApi> teams) {
		teamLogic.save(teams);
	}
}
