/*
 * Declares the role position service operations. These cover saving one entity, imported API
 * records or a value map for a scenario; deleting; lookup by id, external id, id array or search
 * criteria; checks for weak references and multiple role assignments for a person; collecting the
 * persons affected by a node; and a grouped listing driven by dependent-field criteria.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.RolePositionApi;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface RolePositionLogic {

	void save(RolePosition rolePosition);
	
	void save(List<RolePositionApi> rolePositions);
	
	void save(Map<String, String> values, String scenarioId);

	void delete(RolePosition rolePosition);

	RolePosition findById(String rolePositionId);
	
	RolePosition findByExternalId(String externalId);
	
	List<RolePosition> findByIds(String[] rolePositionIds);

	List<RolePosition> find(SearchCriteria searchCriteria);

	boolean hasWeakReferences(String id);
	
	boolean hasMoreThanOneRoleAssignment(String personId, String rolePositionId);

	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);
	
	List<ArrayList<RolePosition>> findGroupedRolesAndPositionList(
			SingleDependentFieldSearchCriteria singleDependentFieldSearchCriteria);
}
