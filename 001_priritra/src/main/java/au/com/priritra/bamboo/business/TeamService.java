/*
 * Declares team operations: save, delete, copy and rename Team entities, list the teams for a
 * scenario, search them into a Teams container, and list a team's members as Person entities.
 * Overloads of save and delete split single entities from inbound batches of
 * TeamApiRequest.TeamApi. The two findTeams overloads split admin search criteria from a
 * person-and-scenario public query.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Teams;
import au.com.priritra.bamboo.model.api.inbound.TeamApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiTeams;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface TeamService {

    void save(Team team);

    void delete(Team team);

    void copy(String fromTeamId, Team newTeam);

    void rename(String newTeamId, Team newTeam);

    Team findById(String id);

    List<Team> findAll(String scenarioId);

    Teams findTeams(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);

    ApiTeams findTeams(String personId, String scenarioId);

    List<Person> findTeamMembers(String id);

    void delete(List<TeamApiRequest.TeamApi> teams);

    void save(List<TeamApiRequest.TeamApi> teams);

}
