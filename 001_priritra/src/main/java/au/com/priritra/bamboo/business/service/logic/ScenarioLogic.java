/*
 * Declares the operations on Scenario objects: saving single scenarios or API-supplied lists,
 * deleting, copying or renaming under a new name, and lookups by id, search criteria, person and
 * role, internal or external id, along with checks for weak references and for people affected by
 * a node.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.ScenarioApi;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface ScenarioLogic {

    void save(Scenario scenario);

    void delete(Scenario scenario);

    void copy(String newName, Scenario scenario);

    void rename(String newName, Scenario scenario);

    Scenario findById(String id);

    List<Scenario> find(SearchCriteria criteria);

    boolean hasWeakReferences(String scenarioId);

    List<Scenario> findMyScenarios(String personId, String role);

    /**
     * The two overloads accept either a JCR Node or an id string, each with a
     * MessageSourceAccessor.
     */
    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor messages, Node node);

    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor messages, String id);

    Scenario findInternalScenario(String swi);

    List<Scenario> findScenarios(String id);

    void save(List<ScenarioApi> scenario);

	Scenario findByExternalId(String id);

}
