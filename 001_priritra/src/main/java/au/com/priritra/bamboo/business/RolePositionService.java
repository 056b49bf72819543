/*
 * Declares storage and lookup of role positions by id, external id or source position, an admin
 * search, a weak-reference check, a check for more than one role assignment, and saving from a
 * binders map.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.RolePositions;
import au.com.priritra.bamboo.model.api.inbound.RolePositionApi;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Map;

public interface RolePositionService {
	void save(RolePosition rolePosition);
	void save(List<RolePositionApi> rolePositions);
	/**
	 * Saves from string key-value binders against one source position id.
	 */
	void save(Map<String, String> binders, String sourcePositionId);
	void delete(RolePosition rolePosition);
	RolePosition findById(String id);
	RolePosition findByExternalId(String externalId);
	List<RolePosition> findAll(String sourcePositionNodeId);
	RolePositions findRolePositions(SearchCriteria criteria);
    boolean hasWeakReferences(String id);
	boolean hasMoreThanOneRoleAssignment(String id, String positionId);
}
