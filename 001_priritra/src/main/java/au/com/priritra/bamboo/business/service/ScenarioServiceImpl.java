/*
 * Spring service for scenarios that delegates to ScenarioLogic and, for the call-tree view, to
 * three contact logics. Lookups run in read-only transactions and writes in REQUIRED ones. Three
 * methods register Jackson mix-ins on the injected ObjectMapper before loading data, which sets
 * the shape the result takes when that mapper serializes it. getScenarioWithContacts loads one
 * scenario and then fills the items of each internal key contact, external key contact and third
 * party through PersonLogic, ExternalKeyContactLogic and ThirdPartyContactLogic, all within the
 * same read-only transaction.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.service.logic.ExternalKeyContactLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.ScenarioLogic;
import au.com.priritra.bamboo.business.service.logic.ThirdPartyContactLogic;
import au.com.priritra.bamboo.model.api.admin.ScenarioListMixIn;
import au.com.priritra.bamboo.model.api.admin.Scenarios;
import au.com.priritra.bamboo.model.api.inbound.ScenarioApi;
import au.com.priritra.bamboo.model.api.pub.ApiScenarios;
import au.com.priritra.bamboo.model.api.pub.BaseModelMixIn;
import au.com.priritra.bamboo.model.api.pub.CallTreeMixIn;
import au.com.priritra.bamboo.model.api.pub.ScenarioMixIn;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("scenarioService")
@Transactional
public class ScenarioServiceImpl implements ScenarioService {
	
	/**
	 * Mix-ins registered on this mapper stay in place after the method returns, so they also shape
	 * later serialization by the same mapper.
	 */
	@Autowired private ObjectMapper objectMapper;
	@Autowired private ScenarioLogic scenarioLogic;
	/**
	 * PersonLogic, ExternalKeyContactLogic and ThirdPartyContactLogic are used only by
	 * getScenarioWithContacts.
	 */
	@Autowired private PersonLogic personLogic;
	@Autowired private ExternalKeyContactLogic externalKeyContactLogic;
	@Autowired private ThirdPartyContactLogic thirdPartyContactLogic;

	@Override
	@Transactional(readOnly = true)
	public Scenario findById(String id) {
		Scenario scenario = scenarioLogic.findById(id);
		return scenario;
	}
	
	@Override
	  @Transactional(readOnly = true)
	  public Scenario findByExternalId(String externalId) {
	  	Scenario scenario = scenarioLogic.findByExternalId(externalId);
	    return scenario;
	  }
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Scenario scenario) {
		scenarioLogic.save(scenario);
	}
	
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void delete(Scenario scenario) {
    scenarioLogic.delete(scenario);
  }
  
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void copy(String fromScenarioId, Scenario newScenario) {
		scenarioLogic.copy(fromScenarioId, newScenario);
	}
	
  @Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromScenarioId, Scenario newScenario) {
		scenarioLogic.rename(fromScenarioId, newScenario);
	}

  @Override
  @Transactional(readOnly = true)
  public List<Scenario> findAll() {
    // Null is passed as the criteria, so what that selects is decided by ScenarioLogic.find.
    return scenarioLogic.find(null);
  }
	
	@Override
	@Transactional(readOnly = true)
	public Scenarios findScenarios(SearchCriteria searchCriteria) {
	  // Selects the admin list view of Scenario through a mix-in on the request's mapper.
	  objectMapper.getSerializationConfig().addMixInAnnotations(Scenario.class, ScenarioListMixIn.class);
		Scenarios scenarios = new Scenarios();
	  List<Scenario> scenarioList = scenarioLogic.find(searchCriteria);
		scenarios.setItems(scenarioList);
		return scenarios;
	}
	
	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return scenarioLogic.hasWeakReferences(id);
	}
	
	// Public API
	@Override
	@Transactional(readOnly = true)
	public ApiScenarios findMyScenarios(String email, String planId) {
		// The mix-in targets BaseModel, not Scenario, so it affects every BaseModel subclass in
		// this response. It also replaces the CallTreeMixIn that getScenarioWithContacts registers
		// for the same class, so in one request the last of the two calls decides the output.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, ScenarioMixIn.class);
		ApiScenarios scenarios = new ApiScenarios();
		// Scenarios are chosen by email and plan id through a dedicated logic method, not through
		// a criteria object.
		List<Scenario> scenarioList = scenarioLogic.findMyScenarios(email, planId);
		scenarios.setScenarios(scenarioList);
		return scenarios;
	}
	
	@Override
	@Transactional(readOnly = true)
	public Scenario getScenarioWithContacts(String id) {
		// Title and Item get their own mix-in, separate from the call-tree mix-in on BaseModel.
		// All three are set on the request's mapper before the scenario is loaded.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, CallTreeMixIn.class);
		objectMapper.getSerializationConfig().addMixInAnnotations(Title.class, BaseModelMixIn.class);
		objectMapper.getSerializationConfig().addMixInAnnotations(Item.class, BaseModelMixIn.class);
		// The id must resolve to a scenario, and each of the three contact collections must be
		// non-null, because the loops below use them without checks.
		Scenario scenario = scenarioLogic.findById(id);
		// The return value of each setItems call is not used, so any result has to come through
		// the contact object passed in.
		for (Person person : scenario.getInternalKeyContacts())
			personLogic.setItems(person);
		// External key contacts and third parties are both Contact, but each list goes to its own
		// logic class.
		for (Contact contact : scenario.getExternalKeyContacts())
			externalKeyContactLogic.setItems(contact);
		for (Contact contact : scenario.getThirdParties())
			thirdPartyContactLogic.setItems(contact);
		return scenario;
	}

	@Override
  @Transactional(readOnly = true)
	public Scenario findInternalScenario(String planId) {
	  Scenario scenario = scenarioLogic.findInternalScenario(planId);
	  return scenario;
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Scenario> findScenarios(String planId) {
	  List<Scenario> scenarios = scenarioLogic.findScenarios(planId);
	  return scenarios;
	}

  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void saveInternalScenario(Scenario internalScenario, String planId) {
    // A null scenario is replaced by a new empty Scenario; for example, a call with null and plan
    // id p1 saves a fresh scenario whose plan id is p1.
    if (internalScenario == null)
      internalScenario = new Scenario();
    // The plan id is set unconditionally, so it overwrites any plan id the passed scenario already
    // had.
    internalScenario.setPlanId(planId);
    scenarioLogic.save(internalScenario);		
	}

  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void save(List<ScenarioApi> scenarios) {
    // All inbound scenarios are saved in one transaction, so under Spring's default rules an
    // unchecked exception from any item rolls back the whole list.
    scenarioLogic.save(scenarios);
  }
  
}
