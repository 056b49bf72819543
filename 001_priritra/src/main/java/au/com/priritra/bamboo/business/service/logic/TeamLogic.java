package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.TeamApiRequest;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * The interface Team Logic.
 *
 */
public interface TeamLogic {

    /**
     * Save.
     *
     * @param team the team
     */
    void save(Team team);

    /**
     * Delete.
     *
     * @param team the team
     */
    void delete(Team team);

    /**
     * Copy.
     *
     * @param fromTeamId the from team id
     * @param newTeam    the new team
     */
    void copy(String fromTeamId, Team newTeam);

    /**
     * Rename.
     *
     * @param fromTeamId the from team id
     * @param newTeam    the new team
     */
    void rename(String fromTeamId, Team newTeam);

    /**
     * Find by id.
     *
     * @param id the id
     * @return the team
     */
    Team findById(String id);

    /**
     * Find.
     *
     * @param searchCriteria the search criteria
     * @return the list
     */
    List<Team> find(SearchCriteria searchCriteria);

    /**
     * Find.
     *
     * @param planId the plan id
     * @param code   the code
     * @return the list
     */
    List<Team> find(String planId, String code);

    /**
     * Checks for weak references.
     *
     * @param id the id
     * @return true, if successful
     */
    boolean hasWeakReferences(String id);

    /**
     * Find person affected by this node.
     *
     * @param msa  the msa
     * @param node the node
     * @return the set of person ids
     */
    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);

    /**
     * Deletes teams identified by the entries of an inbound API request.
     */
    void delete(List<TeamApiRequest.TeamApi> teams);

    /**
     * Creates or updates teams from the entries of an inbound API request.
     */
    void save(List<TeamApiRequest.TeamApi> teams);
}
