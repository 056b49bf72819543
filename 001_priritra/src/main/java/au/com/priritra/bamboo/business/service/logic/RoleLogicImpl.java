/*
 * Manages roles stored as JCR nodes, handing persistence to RoleInfo and rethrowing each
 * RepositoryException as a RuntimeException. Saving a brand-new role can copy a role template's
 * child nodes under it. Bulk import matches roles by external id and attaches them to a scenario
 * resolved through their plan. find(email, scenarioId) walks weak references from a person to
 * positions and then to role positions, keeping only those permitted by data groups. It replaces
 * responsibility screens with a NOP screen when the item they refer to falls outside the plan's
 * data groups, or when the locate feature is not enabled.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.RoleInfo;
import au.com.priritra.bamboo.info.RoleTemplateInfo;
import au.com.priritra.bamboo.model.api.inbound.RoleApi;
import au.com.priritra.bamboo.model.api.pub.ApiRole;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleLogic")
@Transactional
public class RoleLogicImpl implements RoleLogic {

	@Autowired
	private RoleResponsibilityLogic roleResponsibilityLogic;

	@Autowired
	private RolePositionLogic rolePositionLogic;

	@Autowired
	private RoleInfo roleInfo;

	@Autowired
	private RoleTemplateInfo roleTemplateInfo;

	@Autowired
	private PersonInfo personInfo;

	@Autowired
	private ScenarioLogic scenarioLogic;

	@Autowired
	private ThirdPartyContactLogic thirdPartyContactLogic;

	@Autowired
	private EmergencyContactLogic emergencyContactLogic;

	@Autowired
	private PersonLogic personLogic;

	@Autowired
	private ProcedureLogic procedureLogic;
	
	@Autowired
	private LicenceeLogic licenceeLogic;

	@Autowired
	private PlanLogic planLogic;

	@Override
	public void save(String roleTemplateId, Role role) {
		// The id is checked before roleInfo.save, because the copy step below reads role.getId()
		// afterwards and relies on the save having filled it in. A role that already has an id
		// counts as an update and never receives template responsibilities. A null role gives
		// false here.
		boolean toCreate = (role != null && StringUtils.isEmpty(role.getId()));
		roleInfo.save(role);
		// An empty template id skips copying. Bulk import below always passes "", so imported
		// roles start without responsibilities.
		if (toCreate && StringUtils.isNotEmpty(roleTemplateId)) {
			copyRoleResponsibilityNodes(roleTemplateId, role.getId());
		}
	}

	@Override
	public void save(List<RoleApi> roles) {
		// These holders are reused across iterations. existingRole and parentPlan are cleared at
		// the top of each pass so that a value from the previous record cannot leak into the next
		// one.
		Role roleToAdd = null;
		Role existingRole = null;
		Plan parentPlan = null;
		Scenario parentScenario = null;
		for (RoleApi eachRole : roles) {
			existingRole = null;
			// Matching on external id makes re-importing the same record update the existing role
			// instead of creating a duplicate. Only new roles get the external id set.
			existingRole = findByExternalId(eachRole.getExternalId());
			parentPlan = null;
			parentPlan = planLogic.findByExternalId(eachRole.getPlanExternalId());
			if (existingRole != null) {
				roleToAdd = existingRole;
			} else {
				roleToAdd = new Role();
				roleToAdd.setExternalId(eachRole.getExternalId());
			}
			// When the plan's category reports no scenario, the scenario is looked up using the
			// plan's external id. Otherwise the record's own scenario external id is used.
			if(!parentPlan.getCategory().isHasScenario()) {
				parentScenario = scenarioLogic.findByExternalId(eachRole.getPlanExternalId());
			}
			else {
				parentScenario = scenarioLogic.findByExternalId(eachRole.getScenarioExternalId());
			}
			roleToAdd.setName(eachRole.getName());
			roleToAdd.setScenarioId(parentScenario.getId());
			// Passing "" as the template id means this routes to the single save, which never
			// copies template nodes.
			save("", roleToAdd);
		}
	}

	@Override
	public void copy(String fromRoleId, Role newRole) {
		try {
			Node fromRoleNode = roleInfo.findById(fromRoleId);
			// The copy is placed as a sibling of the source node, named "bamboo:Role " plus the
			// escaped new name. For example, ".../s/bamboo:Role Old" copied with the name "New"
			// becomes ".../s/bamboo:Role New".
			String newPath = StringUtils.substringBeforeLast(fromRoleNode.getPath(), "/") + "/" + "bamboo:Role"
					+ " " + Text.escapeIllegalJcrChars(newRole.getName());
			roleInfo.copy(fromRoleNode.getPath(), newPath);
			// The copied node still carries the source's name property, so it is reloaded by its
			// new path, renamed and saved again.
			Role role = findByPath(newPath);
			role.setName(newRole.getName());
			roleInfo.save(role);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public void rename(String fromRoleId, Role newRole) {
		// Only the name property is changed and saved; no node copy is made here, unlike copy().
		Role role = findById(fromRoleId);
		role.setName(newRole.getName());
		roleInfo.save(role);
	}

	private void copyRoleResponsibilityNodes(String roleTemplateId, String roleId) {
		try {
			Node roleNode = roleInfo.findById(roleId);
			Node roleTemplateNode = roleTemplateInfo.findById(roleTemplateId);
			// Each direct child of the template node is copied under the role node, keeping its
			// node name. A template with no children leaves the role with none.
			NodeIterator it = roleTemplateNode.getNodes();
			while (it.hasNext()) {
				Node roleResponsibilityNode = it.nextNode();
				roleInfo.copy(roleResponsibilityNode.getPath(),
						roleNode.getPath() + "/" + roleResponsibilityNode.getName());
			}
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void delete(Role role) {
		roleInfo.delete(role);
	}

	@Override
	public Role findById(String id) {
		Role role = null;
		try {
			Node node = roleInfo.findById(id);
			role = Role.getInstance(node);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return role;
	}

	@Override
	public Role findByExternalId(String externalId) {
		Role role = null;
		try {
			Node node = roleInfo.findByExternalId(externalId);
			role = Role.getInstance(node);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return role;
	}

	@Override
	public List<Role> findByIds(String[] ids) {
		List<Role> roleList = new ArrayList<Role>();
		try {
			// Ids whose node lookup returns null are skipped, so the result can be shorter than
			// ids and keeps the order of the ids that were found.
			for (String id : ids) {
				Node node = roleInfo.findById(id);
				if (node != null) {
					Role role = Role.getInstance(node);
					roleList.add(role);
				}
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return roleList;
	}

	@Override
	public List<Role> find(SearchCriteria searchCriteria) {
		List<Role> roles = new ArrayList<Role>();
		try {
			NodeIterator nodeIterator = roleInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				roles.add(Role.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		// Results are returned through sortByLastModifiedDesc rather than in query order.
		return Role.sortByLastModifiedDesc(roles);
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return roleInfo.hasWeakReferences(id);
	}

	@Override
	public List<ApiRole> find(String email, String scenarioId) {
		List<ApiRole> apiRoles = new ArrayList<ApiRole>();
		try {
			Node personNode = personInfo.findByEmail(email);
			// These are the position nodes whose assignTo property weakly references the person.
			List<Node> positionNodeList = NodeUtils.getWeakReferences(personNode, "assignTo", "bamboo:Position");
			for (Node positionNode : positionNodeList) {
				String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
				String positionDataGroupIdsStr = NodeUtils.getString(positionNode, "dataGroupIds");
				// Permission for the position is whatever stringListContains returns for the
				// position's and the person's data group id strings.
				boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr,
						personDataGroupIdsStr);
				if (hasPermission) {
					List<Node> rolePositionNodeList = NodeUtils.getWeakReferences(positionNode, "position", "bamboo:RolePosition");
					for (Node rolePositionNode : rolePositionNodeList) {
						// A role position node's parent is treated as its scenario, and that
						// node's parent as its plan.
						Node scenarioNode = rolePositionNode.getParent();
						Node planNode = scenarioNode.getParent();
						String planDataGroupIdsStr = NodeUtils.getString(planNode, "dataGroupIds");
						boolean planHasPermission = EclipseStringUtils.stringListContains(planDataGroupIdsStr,
								personDataGroupIdsStr);
						// A role position is kept only when the plan passes the person's data
						// group check and its scenario is the requested one. All others are
						// dropped silently.
						if (planHasPermission && StringUtils.equals(scenarioNode.getIdentifier(), scenarioId)) {
							RolePosition rolePosition = rolePositionLogic.findById(rolePositionNode.getIdentifier());
							List<RoleResponsibility> roleResponsibilities = roleResponsibilityLogic
									.find(rolePosition.getRole().getId());
							// A null responsibility list is left unfiltered and passed on as is.
							// Null entries inside the list are skipped, not removed.
							if (roleResponsibilities != null) {
								for (RoleResponsibility roleResponsibility : roleResponsibilities) {
									if (roleResponsibility != null) {
										// Each contact or content screen with a non-empty
										// referToId has its referenced item loaded and that item's
										// data groups checked against the plan's. On failure the
										// screen is swapped for a fresh NOP screen. If the
										// referenced item is not found, the screen is kept
										// unchanged.
										if ("CONTACT_A_THIRD_PARTY".equals(roleResponsibility.getScreen().getCode())) {
											// check referenced third party
											if (StringUtils
													.isNotEmpty(roleResponsibility.getScreen().getReferToId())) {
												Contact thirdParty = thirdPartyContactLogic
														.findById(roleResponsibility.getScreen().getReferToId());
												if (thirdParty != null) {
													String thirdPartyDataGroupIds = thirdParty.getDataGroupIds();
													boolean referToHasPermission = EclipseStringUtils
															.stringListContains(planDataGroupIdsStr,
																	thirdPartyDataGroupIds);
													if (!referToHasPermission) {
														// not in same data groups as selected plan, set to NOP
														roleResponsibility.setScreen(getNop());
													}
												}
											}
										} else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(roleResponsibility.getScreen().getCode())) {
											// check referenced internal key contact
											if (StringUtils
													.isNotEmpty(roleResponsibility.getScreen().getReferToId())) {
												Person person = personLogic
														.findById(roleResponsibility.getScreen().getReferToId());
												if (person != null) {
													String personDataGroupIds = person.getDataGroupIds();
													boolean referToHasPermission = EclipseStringUtils
															.stringListContains(planDataGroupIdsStr,
																	personDataGroupIds);
													if (!referToHasPermission) {
														// not in same data groups as selected plan, set to NOP
														roleResponsibility.setScreen(getNop());
													}
												}
											}
										} else if ("CONTACT_A_SPECIFIC_TEAM_MEMBER".equals(roleResponsibility.getScreen().getCode())) {
											// check referenced specific member
											if (StringUtils
													.isNotEmpty(roleResponsibility.getScreen().getReferToId())) {
												Person person = personLogic
														.findById(roleResponsibility.getScreen().getReferToId());
												if (person != null) {
													String personDataGroupIds = person.getDataGroupIds();
													boolean referToHasPermission = EclipseStringUtils
															.stringListContains(planDataGroupIdsStr,
																	personDataGroupIds);
													if (!referToHasPermission) {
														// not in same data groups as selected plan, set to NOP
														roleResponsibility.setScreen(getNop());
													}
												}
											}
										} else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT"
												.equals(roleResponsibility.getScreen().getCode())) {
											// check referenced emergency contact
											if (StringUtils
													.isNotEmpty(roleResponsibility.getScreen().getReferToId())) {
												EmergencyContact emergencyContact = emergencyContactLogic
														.findById(roleResponsibility.getScreen().getReferToId());
												if (emergencyContact != null) {
													String emergencyContactDataGroupIds = emergencyContact
															.getDataGroupIds();
													boolean referToHasPermission = EclipseStringUtils
															.stringListContains(planDataGroupIdsStr,
																	emergencyContactDataGroupIds);
													if (!referToHasPermission) {
														// not in same data groups as selected plan, set to NOP
														roleResponsibility.setScreen(getNop());
													}
												}
											}
										} else if ("SPECIFIC_GENERAL_CONTENT"
												.equals(roleResponsibility.getScreen().getCode())) {
											// check referenced general content
											if (StringUtils
													.isNotEmpty(roleResponsibility.getScreen().getReferToId())) {
												Procedure generalContent = procedureLogic
														.findById(roleResponsibility.getScreen().getReferToId());
												if (generalContent != null) {
													String generalContentDataGroupIds = generalContent
															.getDataGroupIds();
													boolean referToHasPermission = EclipseStringUtils
															.stringListContains(planDataGroupIdsStr,
																	generalContentDataGroupIds);
													if (!referToHasPermission) {
														// not in same data groups as selected plan, set to NOP
														roleResponsibility.setScreen(getNop());
													}
												}
											}
										} else if (EclipseStringUtils.equalsOr(roleResponsibility.getScreen().getCode(), 
												"LOCATE_MY_TEAM", "LOCATE_A_SPECIFIC_TEAM")) {
											// Both locate screens share one rule: they become NOP
											// when the client licence has the LOCATE_MY_TEAM
											// module disabled or the licencee found for the
											// logged-in user's device has locate disabled.
											String deviceId = Constants.getLoggedInUser().getDeviceId();
											Licencee licencee = licenceeLogic.findByDeviceId(deviceId);
											if(!Constants.CLIENT_LICENSE.isModuleEnabled("LOCATE_MY_TEAM") 
													|| !licencee.isLocateMyTeamEnabled()) {
												roleResponsibility.setScreen(getNop());
											}
										}
									}
								}
							}
							// The API role's id is the role position's id, not the role's id,
							// while its name comes from the role.
							ApiRole apiRole = new ApiRole();
							apiRole.setId(rolePosition.getId());
							apiRole.setPrimary(rolePosition.getPrimary());
							apiRole.setName(rolePosition.getRole().getName());
							// Responsibilities are ordered with sortByOrder, and the whole list is
							// finally ordered with sortByRolePosition on return.
							apiRole.setRoleResponsibilities(RoleResponsibility.sortByOrder(roleResponsibilities));

							apiRoles.add(apiRole);
						}
					}
				}
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return ApiRole.sortByRolePosition(apiRoles);
	}

	/**
	 * A new Screen is built on each call, so every replaced responsibility holds its own instance,
	 * with empty content and an empty referToId.
	 */
	private Screen getNop() {
		Screen nop = new Screen();
		nop.setCode("NOP");
		nop.setContent("");
		nop.setReferToId("");
		return nop;
	}

	private Role findByPath(String path) {
		Role role = null;
		try {
			Node node = roleInfo.findNodeByPath(path);
			role = Role.getInstance(node);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return role;
	}

	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		Set<String> personIds = new HashSet<String>();
		// Only nodes whose path starts with "/Plans" can affect persons. Any other node yields an
		// empty set and pushes no message.
		if (StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")) {
			BrowserUtils.pushMessageToBrowser(
					msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));

			// An empty node id stops the lookup after the browser message has already been sent.
			String id = NodeUtils.getNodeId(node);
			if (StringUtils.isNotEmpty(id)) {
				Role role = findById(id);
				if (role != null) {
					String scenarioId = role.getScenarioId();
					// Affected persons are resolved through the role's scenario, so the result is
					// whatever scenario logic reports for that scenario.
					personIds.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, scenarioId));
				}
			}
		}
		return personIds;
	}

}
