/*
 * Stores, copies, renames and looks up scenarios held as JCR nodes beneath plan nodes. Persistence
 * goes to scenarioInfo, and full Scenario objects are built with their third-party, external and
 * internal key contacts resolved from id lists on the node. For a plan whose category has no
 * scenarios, save moves the internal flag onto the scenario being saved and clears it on the
 * plan's previous internal scenario. findMyScenarios walks from a person to positions, role
 * positions, scenarios and plans, checking data group lists at each hop, and
 * findPersonAffectedByThisNode walks the other way from a scenario to persons. Repository
 * exceptions are rethrown unchecked.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.ScenarioInfo;
import au.com.priritra.bamboo.model.api.inbound.ScenarioApi;
import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApi;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("scenarioLogic")
@Transactional
public class ScenarioLogicImpl implements ScenarioLogic {
	/**
	 * Name given to a scenario that has no id yet when it is saved under a plan whose category has
	 * no scenarios.
	 */
	private final String SCENARIO_INTERNAL_NAME = "INTERNAL SCENARIO";
	@Autowired
	private ThirdPartyContactLogic thirdPartyContactLogic;
	
	@Autowired
	private ExternalKeyContactLogic externalKeyContactLogic;
	
	/**
	 * Same PersonLogic type as personLogic, but used only to resolve the internalKeyContacts id
	 * list in getInstanceWithAllRef.
	 */
	@Autowired
	private PersonLogic internalKeyContactLogic;
	
	@Autowired
	private ScenarioInfo scenarioInfo;
	
	@Autowired
	private PersonLogic personLogic;
	
	@Autowired
	private PersonInfo personInfo;
	
	@Autowired
	private RolePositionLogic rolePositionLogic;
	
	@Autowired
	private PlanLogic planLogic;
	
	public void save(Scenario scenario) {
		// A null scenario is ignored and nothing is saved.
		if(scenario != null) {
			String planId = scenario.getPlanId();
			Plan plan = this.planLogic.findById(planId);
			// A plan that is not found skips the internal-flag handling, and the scenario is saved
			// unchanged.
			if(plan != null && !plan.getCategory().isHasScenario()) {
				Scenario prevInternalScenario = this.findInternalScenario(scenario.getPlanId());
				// The old internal scenario is written with the flag cleared before the new one is
				// saved. A scenario that is already internal is not reset, because its id matches.
				if(prevInternalScenario != null && !prevInternalScenario.getId().equals(scenario.getId())) {
					prevInternalScenario.setInternal(false);
					scenarioInfo.save(prevInternalScenario);
				} 
				// Only a scenario with no id yet gets the fixed name, so resaving an existing
				// internal scenario keeps its name.
				if(StringUtils.isEmpty(scenario.getId())) {
					scenario.setName(SCENARIO_INTERNAL_NAME);	
				}
				scenario.setInternal(true);
			} 
			scenarioInfo.save(scenario);
		}
	}

	public void delete(Scenario scenario) {
		scenarioInfo.delete(scenario);
	}

	public void copy(String fromScenarioId, Scenario newScenario) {
		try {
			Node fromScenarioNode = scenarioInfo.findById(fromScenarioId);
			// The copy sits beside the source, with a space and the current epoch milliseconds
			// appended to the path, e.g. "/Plans/A/S1" becomes "/Plans/A/S1 12345".
			String newPath = fromScenarioNode.getPath() + " " + new Date().getTime();
			scenarioInfo.copy(fromScenarioNode.getPath(), newPath);
			// The copy, found at its new path in the same session, takes the new name; the source
			// keeps its own.
			Scenario scenario = findById(fromScenarioNode.getSession().getNode(newPath).getIdentifier());
			scenario.setName(newScenario.getName());
			// The copy has an id, so save keeps the new name. Under a plan without scenarios, save
			// also makes the copy the internal scenario and clears the flag on the previous one.
			save(scenario);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		
	}

	public void rename(String fromScenarioId, Scenario newScenario) {
		Scenario scenario = findById(fromScenarioId);
		scenario.setName(newScenario.getName());
		// Renaming goes through save, so the internal-flag rules for plans without scenarios apply
		// here too.
		save(scenario);
	}
	
	private Scenario getInstanceWithAllRef(Node node) {
		try {
			// Each of the three multi-valued properties holds ids, which are resolved through the
			// matching logic service into full contact objects.
			return Scenario.getInstance(
					node, 
					thirdPartyContactLogic.findByIds(NodeUtils.getStrings(node, "thirdParties")),
					externalKeyContactLogic.findByIds(NodeUtils.getStrings(node, "externalKeyContacts")),
					internalKeyContactLogic.findByIds(NodeUtils.getStrings(node, "internalKeyContacts")));
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	public Scenario findById(String id) {
		Scenario scenario = null;
		// A null or empty id returns null without querying the repository.
		if(StringUtils.isNotEmpty(id)) {
			Node node = scenarioInfo.findById(id);
			scenario = getInstanceWithAllRef(node);
		}
		return scenario;
	}

	@Override
	public Scenario findByExternalId(String externalId) {
		Scenario scenario = null;
		// As with findById, a null or empty external id returns null without a lookup.
		if(StringUtils.isNotEmpty(externalId)) {
			Node node = scenarioInfo.findByExternalId(externalId);
			scenario = getInstanceWithAllRef(node);
		}
		return scenario;
	}
	

	public List<Scenario> find(SearchCriteria searchCriteria) {
		List<Scenario> scenarios = new ArrayList<Scenario>();
		try {
			NodeIterator nodeIterator = scenarioInfo.find(searchCriteria);
			// A null iterator yields an empty list.
			if(nodeIterator != null) {
				while(nodeIterator.hasNext()) {
					Node node = nodeIterator.nextNode();
					// Builds instances without contact references, unlike findById. Callers
					// needing contacts reload by id, as findInternalScenario does.
					scenarios.add(Scenario.getInstance(node));
				}
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		// The returned list is the one produced by Scenario.sortByLastModifiedDesc.
		return Scenario.sortByLastModifiedDesc(scenarios);
	}
	
	public boolean hasWeakReferences(String id){
		return scenarioInfo.hasWeakReferences(id);
	}

	// scenarios of the given plan reached through role positions of the person's positions, filtered by data groups
	public List<Scenario> findMyScenarios(final String email, String planId) {
		List<Scenario> scenarios = new ArrayList<Scenario>();
		try {
			Node personNode = personInfo.findByEmail(email);
			// Positions are the bamboo:Position nodes whose assignTo property weakly references
			// this person.
			List<Node> positionNodeList = NodeUtils.getWeakReferences(personNode, 
					"assignTo", 
					"bamboo:Position");
			for(final Node positionNode : positionNodeList) {
				String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
				String positionDataGroupIdsStr = NodeUtils.getString(positionNode, "dataGroupIds");
				// A position counts only when EclipseStringUtils.stringListContains accepts the
				// position's data groups against the person's.
				boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr, personDataGroupIdsStr);
				if(hasPermission) {
					List<Node> rolePositionNodeList = NodeUtils.getWeakReferences(positionNode, 
							"position", 
							"bamboo:RolePosition");
					for(Node rolePositionNode : rolePositionNodeList) {
						// The code relies on a fixed layout: a role position node's parent is its
						// scenario, and that node's parent is the plan.
						final Node scenarioNode = rolePositionNode.getParent();
						Node planNode = scenarioNode.getParent();
						String planDataGroupIdsStr = NodeUtils.getString(planNode, "dataGroupIds");
						boolean planHasPermission = EclipseStringUtils.stringListContains(planDataGroupIdsStr, personDataGroupIdsStr);
						// Plans are also filtered by data groups against the person, before the
						// requested plan id is checked.
						if(planHasPermission) {
							Plan plan = this.planLogic.findById(planNode.getIdentifier());
							if(planNode.getIdentifier().equals(planId)) {
								// One scenario can be reached through several positions or role
								// positions, so each is added once, matched by identifier.
								boolean scenarioExistsInArray = CollectionUtils.exists(scenarios, new Predicate() {
									public boolean evaluate(Object object) {
										try {
											return ((Scenario)object).getId().equals(scenarioNode.getIdentifier());
										} catch (RepositoryException e) {
											throw new RuntimeException(e);
										}
									}
								}); 
								if(!scenarioExistsInArray) {
									// A plan whose category has scenarios contributes every
									// reachable scenario. Otherwise only a scenario whose internal
									// property is true is included.
									if(plan.getCategory().isHasScenario()) {
										scenarios.add(getInstanceWithAllRef(scenarioNode));
									} else {
										if(NodeUtils.getBoolean(scenarioNode, "internal")) {
											scenarios.add(getInstanceWithAllRef(scenarioNode));
										}
									}
								}
							}
						} 
					}
				}
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		Scenario.sortByOrder(scenarios);
		return scenarios;
	}

	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		Set<String> personIds = new HashSet<String>(); 
		// Only nodes under /Plans are considered: a message naming the node is pushed to the
		// browser, then the scenario-id overload runs. Any other node gives an empty set.
		if(StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")) {
			BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " +
					NodeUtils.getString(node, "name"));
			personIds.addAll(findPersonAffectedByThisNode(msa, NodeUtils.getNodeId(node)));
		}
		return personIds;
	}
	
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, String scenarioId) {
		Set<String> personIds = new HashSet<String>(); 
		Scenario scenario = this.findById(scenarioId);
		Plan plan = this.planLogic.findById(scenario.getPlanId());
		// The plan's data groups gate both positions and persons below.
		String planDataGroupIds = plan.getDataGroupIds();
		SingleDependentFieldSearchCriteria rolePositionSearchCriteria = new SingleDependentFieldSearchCriteria();
		rolePositionSearchCriteria.setDependentId(scenarioId);
		// Role positions are found by their dependency on this scenario id.
		List<RolePosition> rolePositions = this.rolePositionLogic.find(rolePositionSearchCriteria);
		for(RolePosition rolePosition : rolePositions) {
			Position position = rolePosition.getPosition();
			String positionDataGroupIds = position.getDataGroupIds();
			boolean hasPlanPositionPermission = EclipseStringUtils.stringListContains(planDataGroupIds, positionDataGroupIds);
			if(hasPlanPositionPermission) {
				List<Person> persons = position.getAssignTo();
				for(Person person : persons) {
					// Each assigned person is reloaded by id to read its data group ids, and is
					// kept only if those ids pass against the plan's data groups.
					Person personWithRef = personLogic.findById(person.getId());
					String personDataGroupIdsStr = personWithRef.getDataGroupIds();
					boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIdsStr);
					if(hasPermission) {
						// Ids are gathered in a set, so a person reached through several positions
						// appears once.
						personIds.add(person.getId());
					}
				}
			}
		}
		return personIds;
	}

	@Override
	public Scenario findInternalScenario(String planId) {
		Scenario internalScenario = null; 
		List<Scenario> scenarios = this.findScenarios(planId);
		// Takes the first internal scenario in findScenarios order and reloads it by id so its
		// contact references are filled. Returns null if none is internal.
		for(Scenario scenario : scenarios) {
			if(scenario.isInternal()) {
				internalScenario = this.findById(scenario.getId()); 
				break;
			}
		}
		return internalScenario;
	}

	@Override
	public List<Scenario> findScenarios(String planId) {
		SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
		// Scenarios are selected by their dependency on the plan id.
		searchCriteria.setDependentId(planId);
		List<Scenario> scenarios = this.find(searchCriteria);
		return scenarios;
	}

	@Override
	public void save(List<ScenarioApi> scenarios) {
		Scenario scenarioToAdd = null;
		for(ScenarioApi eachScenario: scenarios) {
			// Plan and existing scenario are both matched by external id. A known external id
			// updates that scenario, and an unknown one creates a new Scenario.
			Plan parentPlan = planLogic.findByExternalId(eachScenario.getPlanExternalId());
			Scenario existingScenario = this.findByExternalId(eachScenario.getExternalId());
			if(existingScenario != null) {
				scenarioToAdd = existingScenario;
			} else {
				scenarioToAdd = new Scenario();
			}
			// The internal flag follows the parent plan's category: true when the category has no
			// scenarios.
			if(!parentPlan.getCategory().isHasScenario()) {
				scenarioToAdd.setInternal(true);
			} else {
				scenarioToAdd.setInternal(false);
			}
			// For a scenario with no id yet under a plan without scenarios, save later replaces
			// this name with the internal name.
			scenarioToAdd.setName(eachScenario.getName());
			scenarioToAdd.setExternalId(eachScenario.getExternalId());
			scenarioToAdd.setPlanId(parentPlan.getId());
			scenarioToAdd.setSortOrder(eachScenario.getSortOrder());
			scenarioToAdd.sethidePlanScenarioContacts(eachScenario.getHidePlanScenarioContacts());
			scenarioToAdd.sethideOtherInternalContacts(eachScenario.getHideOtherInternalContacts());
			scenarioToAdd.sethideThirdPartyContacts(eachScenario.getHideThirdPartyContacts());
			
			// The third-party list is replaced wholesale, so contacts left out of the inbound
			// record are dropped from the scenario.
			scenarioToAdd.setThirdParties(new ArrayList<Contact>());
			if(eachScenario.getThirdPartyContacts() != null) {
				for(ThirdPartyContactApi eachThirdParty: eachScenario.getThirdPartyContacts()) {
					Contact thirdPartyWithRef = thirdPartyContactLogic.findByExternalId(eachThirdParty.getExternalId());
					scenarioToAdd.getThirdParties().add(thirdPartyWithRef);
				}
			}
			
			this.save(scenarioToAdd);
		}
		
	}
}
