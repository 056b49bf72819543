/*
 * Declares operations on role records: saving under a plan category or in batches from API
 * entries, copying and renaming from an existing id, deleting, and lookups by id, external id, id
 * array or search criteria. It also offers an API view keyed by email and timestamp, a
 * weak-reference check, and the affected-person lookup for a node.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.RoleApi;
import au.com.priritra.bamboo.model.api.pub.ApiRole;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface RoleLogic {
	
	public void save(String planCategoryId, Role role);
	
	public void save(List<RoleApi> role);
	
	public void delete(Role role);
	
	public void copy(String fromRoleId, Role newRole);
	
	public void rename(String fromRoleId, Role newRole);
	
	public Role findById(String id);
	
	public Role findByExternalId(String externalId);
	
	public List<Role> findByIds(String[] ids);
	
	public List<Role> find(SearchCriteria searchCriteria);
	
	public boolean hasWeakReferences(String id);	
	
	public List<ApiRole> find(String email, String timestamp);
	
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);

}
