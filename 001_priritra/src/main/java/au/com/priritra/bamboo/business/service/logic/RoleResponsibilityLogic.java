package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.RoleResponsibilityApi;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Interface for the RoleResponsibility Logic
 * 
 */

public interface RoleResponsibilityLogic {

	/**
	 * Saves the given role responsibility
	 * 
	 * @param roleResponsibility
	 *            The role responsibility to save
	 */
	public void save(RoleResponsibility roleResponsibility);

	/**
	 * Imports role responsibilities from inbound data, matching existing ones by external id.
	 */
	public void save(List<RoleResponsibilityApi> roleResponsibilities);

	/**
	 * Delete the given role responsibility
	 * 
	 * @param roleResponsibility
	 *            The role responsibility to delete
	 */
	public void delete(RoleResponsibility roleResponsibility);

	/**
	 * Copies an existing role responsibility, taking the name from the given one.
	 */
	void copy(String fromRoleResponsibilityId, RoleResponsibility newRoleResponsibility);

	/**
	 * Renames an existing role responsibility to the given one's name.
	 */
	void rename(String fromRoleResponsibilityId, RoleResponsibility newRoleResponsibility);

	/**
	 * Retrieves the role responsibility for a given id
	 * 
	 * @param id
	 *            The id of the role responsibility
	 * @return RoleResponsibility The role responsibility for the given id
	 */
	public RoleResponsibility findById(String id);

	public RoleResponsibility findByExternalId(String externalId);

	public List<RoleResponsibility> find(SearchCriteria searchCriteria);

	public boolean hasWeakReferences(String id);

	/**
	 * Finds the role responsibilities whose parent is the given role.
	 */
	public List<RoleResponsibility> find(String roleId);
	
	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);

}
