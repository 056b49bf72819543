/*
 * Spring service for roles that delegates to RoleLogic, with read-only transactions for queries
 * and REQUIRED ones for writes. It serves two kinds of caller. The admin methods return Role
 * entities or a Roles holder. The public findRoles overload takes an email and a scenario id and
 * returns ApiRole values in an ApiRoles holder. Before each of the two list queries, mix-ins are
 * registered on the injected ObjectMapper to decide how the result is later serialized. The admin
 * list sets its mix-in on Role, while the public list sets them on RoleResponsibility and Screen.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.business.service.logic.RoleLogic;
import au.com.priritra.bamboo.model.api.admin.RoleListMixIn;
import au.com.priritra.bamboo.model.api.admin.Roles;
import au.com.priritra.bamboo.model.api.inbound.RoleApi;
import au.com.priritra.bamboo.model.api.pub.ApiRole;
import au.com.priritra.bamboo.model.api.pub.ApiRoles;
import au.com.priritra.bamboo.model.api.pub.RoleResponsibilityMixIn;
import au.com.priritra.bamboo.model.api.pub.ScreenMixIn;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("roleService")
@Transactional
public class RoleServiceImpl implements RoleService {
	
  /**
   * Both findRoles overloads change this mapper's serialization configuration, and those changes
   * remain after the method returns.
   */
  @Autowired private ObjectMapper objectMapper;
	@Autowired private RoleLogic roleLogic;

	@Override
	@Transactional(readOnly = true)
	public Role findById(String id) {
		Role role = roleLogic.findById(id);
		return role;
	}
	
	@Override
	@Transactional(readOnly = true)
	public Role findByExternalId(String externalId) {
		Role role = roleLogic.findByExternalId(externalId);
		return role;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(String roleTemplateId, Role role) {
		// A role is saved together with a role template id; both reach the logic layer unchanged.
		roleLogic.save(roleTemplateId, role);
	}
	
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void save(List<RoleApi> roles) {
    // All inbound roles are saved in one transaction, so under Spring's default rules an unchecked
    // exception from any item rolls back the whole list.
    roleLogic.save(roles);
  }

  @Override
  @Transactional(propagation = Propagation.REQUIRED)
	public void delete(Role role) {
		roleLogic.delete(role);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void copy(String fromRoleId, Role newRole) {
		roleLogic.copy(fromRoleId, newRole);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromRoleId, Role newRole) {
		roleLogic.rename(fromRoleId, newRole);
	}

	@Override
  @Transactional(readOnly = true)
  public List<Role> findAll(String scenarioId) {
	  // Only the scenario id is set on the criteria. Unlike the role position findAll, no sorting
	  // is applied, so the order is whatever RoleLogic.find returns.
	  SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
	  searchCriteria.setDependentId(scenarioId);
		return roleLogic.find(searchCriteria);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Roles findRoles(SearchCriteria searchCriteria) {
	  // The admin list view of Role is chosen through a mix-in on the request's mapper.
	  objectMapper.getSerializationConfig().addMixInAnnotations(Role.class, RoleListMixIn.class);
		Roles roles = new Roles();
	  List<Role> roleList = roleLogic.find(searchCriteria);
		roles.setItems(roleList);
		return roles;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return roleLogic.hasWeakReferences(id);
	}
	
	 // Public API
  @Override
  @Transactional(readOnly = true)
  public ApiRoles findRoles(String email, String scenarioId) {
    // The public API uses its own mix-ins for nested responsibilities and screens. A mapper keeps
    // one mix-in per target class, so a later registration for RoleResponsibility or Screen in the
    // same request replaces these.
    objectMapper.getSerializationConfig().addMixInAnnotations(RoleResponsibility.class, RoleResponsibilityMixIn.class);
    objectMapper.getSerializationConfig().addMixInAnnotations(Screen.class, ScreenMixIn.class);
    ApiRoles roles = new ApiRoles();
    // This find overload takes the email and scenario id directly instead of a criteria object,
    // and it already yields ApiRole values rather than Role entities.
    List<ApiRole> roleList = roleLogic.find(email, scenarioId);
    roles.setRoles(roleList);
    return roles;
  }

}
