/*
 * Builds the contact list a device user sees for a team or a scenario, filtering people and
 * third-party contacts by data group membership. getContactList chooses a mode from which ids are
 * present and fills the matching sections of a ContactList, setting every other section to an
 * empty list. The private helpers and getTeamMembers load the plan behind the scenario and compare
 * its data group ids with those of positions, contacts and the logged-in user through
 * EclipseStringUtils.stringListContains. Person nodes are read through PersonInfo to get their
 * stored dataGroupIds property, and person results go through the Person uniqueList and sortByName
 * helpers before being returned.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ContactListService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.business.RolePositionService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.TeamService;
import au.com.priritra.bamboo.business.service.logic.DataGroupLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.model.api.pub.BaseModelMixIn;
import au.com.priritra.bamboo.model.api.pub.CallTreeMixIn;
import au.com.priritra.bamboo.model.api.pub.ContactList;
import au.com.priritra.bamboo.model.api.pub.ContactLists;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("contactListService")
@Transactional
public class ContactListServiceImpl implements ContactListService {

	@Autowired
    private ScenarioService scenarioService;
	
	@Autowired
    private TeamService teamService;
	
	@Autowired
    private RolePositionService rolePositionService;
	
	@Autowired
    private PositionService positionService;
	
	/**
	 * getContactList registers mix-ins on this mapper's serialization config, so the registration
	 * applies to the mapper itself and not only to one call.
	 */
	@Autowired
    private ObjectMapper objectMapper;
	
	@Autowired
	private PlanService planService;
	
	/**
	 * Loads person JCR nodes by id so a person's stored dataGroupIds property can be read directly
	 * from the node.
	 */
	@Autowired 
	private PersonInfo personInfo;
	
	/**
	 * Service layer for person operations.
	 */
	@Autowired
	private PersonLogic personLogic;
	
	/**
	 * Service layer for data group operations.
	 */
	@Autowired
	private DataGroupLogic dataGroupLogic;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    @Transactional(readOnly = true)
	public ContactLists getContactList(String teamId, String scenarioId) {
		// Registered on every call: BaseModel gets the CallTree mix-in, while Title and Item get
		// the BaseModel mix-in.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, CallTreeMixIn.class);
		objectMapper.getSerializationConfig().addMixInAnnotations(Title.class, BaseModelMixIn.class);
		objectMapper.getSerializationConfig().addMixInAnnotations(Item.class, BaseModelMixIn.class);
		ContactLists contactLists = new ContactLists();
		// With both ids only the team members section is filled, and a team flagged hideOnDevice
		// yields an empty list. With neither id, or with a scenario id that finds no scenario, the
		// returned ContactLists has no contact list set.
		if(StringUtils.isNotEmpty(teamId) && StringUtils.isNotEmpty(scenarioId)) {
			ContactList contactList = new ContactList();
			Team team = teamService.findById(teamId);
			if(team != null && !team.gethideOnDevice()) {
				contactList.setTeamMembers(getTeamMembers(teamId, scenarioId));
			}
			else {
				contactList.setTeamMembers(new ArrayList<Person>());
			}
			contactList.setPlanScenarioContacts(new ArrayList<Person>());
			contactList.setOtherInternalContacts(new ArrayList<Person>());
			contactList.setThirdPartyContacts(new ArrayList<Contact>());
			contactList.setExternalKeyContacts(new ArrayList<Contact>());
			contactLists.setContactList(contactList);
		}
		else if(StringUtils.isNotEmpty(scenarioId)) {
			ContactList contactList = new ContactList();
			Scenario scenario = scenarioService.getScenarioWithContacts(scenarioId);
			if(scenario != null) {
				// Each section honours its own hide flag on the scenario and becomes an empty list
				// when hidden; the team members and external key contacts sections are always
				// empty in this mode.
				if(!scenario.gethidePlanScenarioContacts()) {
					contactList.setPlanScenarioContacts(getPlanScenarioContacts(scenario));
				} else {
					contactList.setPlanScenarioContacts(new ArrayList<Person>());
				}
				if(!scenario.gethideOtherInternalContacts()) {
					contactList.setOtherInternalContacts(getOtherInternalContacts(scenario));
				} else {
					contactList.setOtherInternalContacts(new ArrayList<Person>());
				}
				if(!scenario.gethideThirdPartyContacts()) {
					List<Contact> filteredThirdParties = new ArrayList<Contact>();
					List<Contact> thirdParties = scenario.getThirdParties();
					if (thirdParties != null) {
						// Ids are joined with single spaces; for example, a user in groups g1 and
						// g2 gives "g1 g2", the same form built for each contact below.
						String loginUserDataGroupIds = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " ");
						Plan plan = planService.findById(scenario.getPlanId());
						String planDataGroupIds = plan.getDataGroupIds();
						//1. plan has permission to view third parties in its data groups
						//2. user has permission to view third parties in their data group.
						for (Contact contact : thirdParties) {
							String contactDataGroupIds = StringUtils.join(DataGroup.getIds(contact.getDataGroups()), " ");
							// A contact is kept only when it passes the plan check and then the
							// user check; system admins skip the user check but still need the
							// plan check.
							boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, contactDataGroupIds);
							if (hasPermission) {
								boolean personHasPermission = false;
								if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
									personHasPermission = true;
								} else {
									personHasPermission = EclipseStringUtils.stringListContains(loginUserDataGroupIds, contactDataGroupIds);
								}
								if (personHasPermission) {
									filteredThirdParties.add(contact);
								}
							}
						}
					}
					// Only contacts that passed both checks are sorted and set, and a scenario
					// with null third parties yields an empty list.
					contactList.setThirdPartyContacts(Contact.sortByName(filteredThirdParties));
				} else {
					contactList.setThirdPartyContacts(new ArrayList<Contact>());
				}
				contactList.setTeamMembers(new ArrayList<Person>());
				contactList.setExternalKeyContacts(new ArrayList<Contact>());
				contactLists.setContactList(contactList);
			}
		}
		return contactLists;
	}
	
	/**
	 * Get Other Internal contacts for given scenario. 
	 * All users under plan data group.
	 * 
	 * @param scenario
	 * @return other internal contacts
	 */
	private List<Person> getOtherInternalContacts(Scenario scenario) {
		// Everyone in the plan's data groups is a candidate; a person is added at most once, the
		// ADMIN_USER username is excluded, and the requester's data group string must pass
		// stringListContains against the person's ids. Duplicates are found with List.contains, so
		// this depends on how Person defines equality.
		List<Person> otherKeyContacts = new ArrayList<Person>();
		String parentPlanId = scenario.getPlanId();
		Plan parentPlan = planService.findById(parentPlanId);
		List<DataGroup> planDataGroups = parentPlan.getDataGroups();
		String requesterDataGroups = Constants.getLoggedInUser().getDataGroupIdsStr();
		List<Person> dataGroupContacts = null;
		dataGroupContacts = personLogic.findPersonsInDataGroups(planDataGroups);
		for (Person eachPerson : dataGroupContacts) {
			if (!otherKeyContacts.contains(eachPerson) 
					&& !StringUtils.equals(eachPerson.getUsername(), Constants.ADMIN_USER)
					&& EclipseStringUtils.stringListContains(requesterDataGroups, eachPerson.getDataGroupIds())) {
				otherKeyContacts.add(eachPerson);
			}
		}
		
		return otherKeyContacts;
	}
	
	/**
	 * Get Plan Scenario contacts for given scenario. 
	 * All persons in the plan's data groups assigned to the positions of the scenario's role positions.
	 * 
	 * @param scenario
	 * @return plan scenario contacts
	 */
	private List<Person> getPlanScenarioContacts(Scenario scenario) {
		List<Person> internalKeyContacts = new ArrayList<Person>();
		String parentPlanId = scenario.getPlanId();
		Plan parentPlan = planService.findById(parentPlanId);
		String planDataGroupIds = parentPlan.getDataGroupIds();
		List<RolePosition> scenarioRolePositions = rolePositionService.findAll(scenario.getId());
		for (RolePosition eachRolePosition : scenarioRolePositions) {
			for (Person eachAssignedPerson : eachRolePosition.getPosition().getAssignTo()) {
				// The assigned person is read again as a node so that the dataGroupIds compared
				// with the plan come from the stored property, not from the object held in
				// assignTo.
				Node assignedPersonNode = personInfo.findById(eachAssignedPerson.getId());
				if (EclipseStringUtils.stringListContains(planDataGroupIds, NodeUtils.getString(assignedPersonNode, "dataGroupIds"))) {
					internalKeyContacts.add(eachAssignedPerson);
				}
			}
		}

		// The same post-processing as getTeamMembers is applied, because one person can be
		// assigned to several of the scenario's role positions.
		Person.uniqueList(internalKeyContacts);
		Person.sortByName(internalKeyContacts);
		return internalKeyContacts;
	}
	
	@Override
    @Transactional(readOnly = true)
	public List<Person> getTeamMembers(String teamId, String scenarioId) {
		// The logged-in user is looked up by email to get their person record's data group ids,
		// which are used for the user check below.
		Person loginPerson = personLogic.findByEmail(Constants.getLoggedInUser().getEmail()); 
		String personDataGroupIds = loginPerson.getDataGroupIds();
		Team team = teamService.findById(teamId);
		List<Person> teamMembers = new ArrayList<Person>();
		Scenario scenario = scenarioService.findById(scenarioId);
		Plan plan = planService.findById(scenario.getPlanId());
		String planDataGroupIds = plan.getDataGroupIds();
		List<RolePosition> rolePositions = rolePositionService.findAll(scenarioId);
		Position position = null;
		// Role positions are matched to the team by role id; the inner loop stops at the first
		// matching team role, so a role listed twice on the team is processed only once for each
		// role position.
		if(rolePositions != null && team != null) {
			for(RolePosition rolePosition : rolePositions) {
				for(Role teamRole : team.getRoles()) {
					if(rolePosition.getRole() != null && teamRole != null && rolePosition.getRole().getId().equals(teamRole.getId())) {
						if(rolePosition.getPosition() != null) {
							String positionDataGroupIds = StringUtils.join(DataGroup.getIds(rolePosition.getPosition().getDataGroups()), " ");
							// The position's space-joined data group ids are tested against the
							// plan's, and a position that fails contributes nobody.
							boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, positionDataGroupIds);
							if (hasPermission) {
								// When the position held by the role position has no assignTo
								// list, it is loaded through PositionService to get its
								// assignments.
								if(rolePosition.getPosition().getAssignTo() == null)
									position = positionService.findById(rolePosition.getPosition().getId());
								else
									position = rolePosition.getPosition();
	
								for(Person contact : position.getAssignTo()) {
									Node contactNode = personInfo.findById(contact.getId());
									String contactDataGroupIdsStr = NodeUtils.getString(contactNode, "dataGroupIds");
									// The argument order here puts the contact's ids first and the
									// plan's second, the reverse of the position and user checks.
									boolean contactHasPermission = EclipseStringUtils.stringListContains(contactDataGroupIdsStr, planDataGroupIds);
									if (contactHasPermission) {
										boolean personHasPermission = false;
										// System admins see every contact that passed the plan
										// check; other users only see contacts whose data group
										// ids pass against their own.
										if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
											personHasPermission = true;
										} else {
											personHasPermission = EclipseStringUtils.stringListContains(personDataGroupIds, contactDataGroupIdsStr);
										}
										if (personHasPermission) {
											teamMembers.add(contact);
										}
									}
								}
							}
						}
						break;
					}
				}
			}
		}
		
		// One person can be added more than once above when they fill several matching positions,
		// so the list goes through uniqueList before sorting.
		Person.uniqueList(teamMembers);
		Person.sortByName(teamMembers);
		return teamMembers;
	}
}
