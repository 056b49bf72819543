/*
 * Spring service that serves role positions by handing each operation to RolePositionLogic inside
 * a transaction. Lookups and reference checks run read-only. Saves and deletes use REQUIRED
 * propagation, so they join a caller's transaction or open their own. Two methods do work of their
 * own: findAll builds a criteria object from the scenario id and sorts the result by role name,
 * and findRolePositions wraps the result list in a RolePositions holder.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.RolePositionService;
import au.com.priritra.bamboo.business.service.logic.RolePositionLogic;
import au.com.priritra.bamboo.model.api.admin.RolePositions;
import au.com.priritra.bamboo.model.api.inbound.RolePositionApi;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("rolePositionService")
@Transactional
public class RolePositionServiceImpl implements RolePositionService {
	
	@Autowired private RolePositionLogic rolePositionLogic;
	
	@Override
	@Transactional(readOnly = true)
	public RolePosition findById(String id) {
		RolePosition rolePosition = rolePositionLogic.findById(id);
		return rolePosition;
	}
	
	@Override
	@Transactional(readOnly = true)
	public RolePosition findByExternalId(String externalId) {
		RolePosition rolePosition = rolePositionLogic.findByExternalId(externalId);
		return rolePosition;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(RolePosition rolePosition) {
		rolePositionLogic.save(rolePosition);
	}

	@Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void save(List<RolePositionApi> rolePositions) {
    rolePositionLogic.save(rolePositions);
  }

  @Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Map<String, String> primaryRolePositionMap, String scenarioId) {
		rolePositionLogic.save(primaryRolePositionMap, scenarioId);
	}
	
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void delete(RolePosition rolePosition) {
    rolePositionLogic.delete(rolePosition);
  }

	@Override
  @Transactional(readOnly = true)
  public List<RolePosition> findAll(String scenarioId) {
		// The scenario id is the only criterion set; the dependent id is the one field filled on
		// this criteria object.
		SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
		searchCriteria.setDependentId(scenarioId);
		List<RolePosition> rolePositionList = rolePositionLogic.find(searchCriteria);
		// Any return value of the sort helper is dropped, and callers get back this same list
		// object.
		RolePosition.sortByRoleName(rolePositionList);
		return rolePositionList;
	}

	@Override
	@Transactional(readOnly = true)
	public RolePositions findRolePositions(SearchCriteria searchCriteria) {
		RolePositions rolePositions = new RolePositions();
	  // Unlike the role and scenario list lookups, no serialization mix-in is registered before
	  // this query.
	  List<RolePosition> rolePositionList = rolePositionLogic.find(searchCriteria);
		rolePositions.setItems(rolePositionList);
		return rolePositions;
	}

	@Override
  @Transactional(readOnly = true)
  public boolean hasWeakReferences(String id) {
		return rolePositionLogic.hasWeakReferences(id);
	}

	@Override
  @Transactional(readOnly = true)
  public boolean hasMoreThanOneRoleAssignment(String scenarioId,
      String roleId) {
    return rolePositionLogic.hasMoreThanOneRoleAssignment(scenarioId, roleId);
  }

}
