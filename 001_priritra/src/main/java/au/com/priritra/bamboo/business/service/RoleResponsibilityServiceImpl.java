/*
 * Spring service for role responsibilities that forwards each operation to RoleResponsibilityLogic
 * within a transaction. Lookups and the reference check are read-only, and save, delete, copy and
 * rename use REQUIRED. The injected ObjectMapper is used only by findRoleResponsibilities, which
 * registers a list mix-in before fetching. When that mapper later serializes the returned
 * RoleResponsibilities holder, the list view applies. The registration changes the mapper's
 * configuration and stays in place after the call returns.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.RoleResponsibilityService;
import au.com.priritra.bamboo.business.service.logic.RoleResponsibilityLogic;
import au.com.priritra.bamboo.model.api.admin.RoleResponsibilities;
import au.com.priritra.bamboo.model.api.admin.RoleResponsibilityListMixIn;
import au.com.priritra.bamboo.model.api.inbound.RoleResponsibilityApi;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("roleResponsibilityService")
@Transactional
public class RoleResponsibilityServiceImpl implements RoleResponsibilityService {
	
  /**
   * Used only to register a mix-in; the change applies to everything serialized through this
   * mapper afterwards, not just this method's result.
   */
  @Autowired private ObjectMapper objectMapper;
	@Autowired private RoleResponsibilityLogic roleResponsibilityLogic;

	@Override
	@Transactional(readOnly = true)
	public RoleResponsibility findById(String id) {
		RoleResponsibility roleResponsibility = roleResponsibilityLogic.findById(id);
		return roleResponsibility;
	}

	@Override
	@Transactional(readOnly = true)
	public RoleResponsibility findByExternalId(String externalId) {
		RoleResponsibility roleResponsibility = roleResponsibilityLogic.findByExternalId(externalId);
		return roleResponsibility;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(RoleResponsibility roleResponsibility) {
		roleResponsibilityLogic.save(roleResponsibility);
	}
	
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void save(List<RoleResponsibilityApi> roleResponsibilities) {
    // The whole list is saved in one transaction, so under Spring's default rollback rules an
    // unchecked exception on any item undoes the entire batch.
    roleResponsibilityLogic.save(roleResponsibilities);
  }

  @Override
  @Transactional(propagation = Propagation.REQUIRED)
	public void delete(RoleResponsibility roleResponsibility) {
		roleResponsibilityLogic.delete(roleResponsibility);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void copy(String fromRoleResponsibilityId, RoleResponsibility newRoleResponsibility) {
		roleResponsibilityLogic.copy(fromRoleResponsibilityId, newRoleResponsibility);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromRoleResponsibilityId, RoleResponsibility newRoleResponsibility) {
		roleResponsibilityLogic.rename(fromRoleResponsibilityId, newRoleResponsibility);
	}
	
	/**
	 * RoleServiceImpl's public findRoles registers RoleResponsibilityMixIn for this same
	 * RoleResponsibility class. Where both services receive the same mapper, whichever
	 * registration runs later decides how RoleResponsibility is serialized.
	 */
	@Override
	@Transactional(readOnly = true)
	public RoleResponsibilities findRoleResponsibilities(SearchCriteria searchCriteria) {
	  // Registers the list mix-in on the configuration of the request's mapper before the result
	  // is built.
	  objectMapper.getSerializationConfig().addMixInAnnotations(RoleResponsibility.class, RoleResponsibilityListMixIn.class);
		RoleResponsibilities roleResponsibilities = new RoleResponsibilities();
	  // The list comes back from the logic layer without sorting or filtering here before it goes
	  // into the holder.
	  List<RoleResponsibility> roleResponsibilityList = roleResponsibilityLogic.find(searchCriteria);
		roleResponsibilities.setItems(roleResponsibilityList);
		return roleResponsibilities;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return roleResponsibilityLogic.hasWeakReferences(id);
	}

}
