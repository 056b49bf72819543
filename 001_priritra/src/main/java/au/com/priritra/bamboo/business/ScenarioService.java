/*
 * Declares scenario operations over Scenario entities: save, delete, copy and rename them, and
 * look them up by id or external id. Admin searches return a Scenarios wrapper, while a
 * person-and-uri query returns public ApiScenarios. Separate methods fetch a scenario with its
 * contacts, fetch an internal scenario, and save an internal scenario from an old one under a new
 * plan id.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Scenarios;
import au.com.priritra.bamboo.model.api.inbound.ScenarioApi;
import au.com.priritra.bamboo.model.api.pub.ApiScenarios;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface ScenarioService {

    void save(Scenario scenario);

    void delete(Scenario scenario);

    void copy(String fromScenarioId, Scenario newScenario);

    void rename(String newScenarioId, Scenario newScenario);

    Scenario findById(String id);

    List<Scenario> findAll();

    Scenarios findScenarios(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);

    ApiScenarios findMyScenarios(String personId, String uri);

    Scenario getScenarioWithContacts(String id);

    Scenario findInternalScenario(String id);

    List<Scenario> findScenarios(String scenarioId);

    void saveInternalScenario(Scenario oldScenario, String newPlanId);

    void save(List<ScenarioApi> scenarios);

    Scenario findByExternalId(String id);

}
