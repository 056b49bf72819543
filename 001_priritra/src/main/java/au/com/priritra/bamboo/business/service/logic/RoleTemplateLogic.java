package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Interface for the RoleTemplate Service
 *
 */

public interface RoleTemplateLogic {

	/**
	 * Saves the given roleTemplate
	 *
	 * @param roleTemplate
	 *            The roleTemplate to save
	 */
	public void save(RoleTemplate roleTemplate);

	/**
	 * Delete the given roleTemplate
	 *
	 * @param roleTemplate
	 *            The roleTemplate to delete
	 */
	public void delete(RoleTemplate roleTemplate);
	
	/**
	 * Takes the source template's id and a template carrying the new name.
	 */
	public void copy(String fromRoleTemplateId, RoleTemplate newRoleTemplate);

	/**
	 * Renames the template with the given id to the name of the passed template.
	 */
	public void rename(String fromRoleTemplateId, RoleTemplate newRoleTemplate);
	
	/**
	 * Retrieves the roleTemplate for a given roleTemplate id
	 *
	 * @param id
	 *            The id of the roleTemplate
	 * @return RoleTemplate The roleTemplate for the given roleTemplateid
	 */
	public RoleTemplate findById(String id);

	public List<RoleTemplate> find(SearchCriteria searchCriteria);

	boolean hasWeakReferences(String id);
}
