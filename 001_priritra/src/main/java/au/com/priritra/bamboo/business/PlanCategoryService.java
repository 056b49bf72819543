/*
 * Declares storage, rename and lookup of plan categories by node id or external id, an admin
 * search, a weak-reference check, and bulk save and delete of inbound PlanCategoryApi items.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.PlanCategories;
import au.com.priritra.bamboo.model.api.inbound.PlanCategoryApiRequest;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface PlanCategoryService {
	void save(PlanCategory planCategory);
	
	void save(List<PlanCategoryApiRequest.PlanCategoryApi> categories);

	void delete(PlanCategory planCategory);
	
	PlanCategory findById(String nodeId);
	
	PlanCategory findByExternalId(String externalId);

	List<PlanCategory> findAll();
	
	PlanCategories findPlanCategories(SearchCriteria criteria);
	
	void rename(String oldName, PlanCategory planCategory);


	boolean hasWeakReferences(String id);

	/**
	 * Takes the same inbound PlanCategoryApi items as the list overload of save.
	 */
	void delete(List<PlanCategoryApiRequest.PlanCategoryApi> categories);
}
