/*
 * Contract for plan categories: single save, delete and rename, lookups by id, code and external
 * id, criteria search, a weak reference check, and batch save and delete driven by API request
 * lists.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.PlanCategoryApiRequest;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface PlanCategoryLogic {

	void save(PlanCategory fromPlanCategory);
	
	void save(List<PlanCategoryApiRequest.PlanCategoryApi> planCategories);
	
	void delete(PlanCategory fromPlanCategory);

	PlanCategory findById(String planCategoryId);
	
	List<PlanCategory> find(SearchCriteria searchCriteria);
	
	boolean hasWeakReferences(String planCategoriesrId);

	PlanCategory findByCode(String std);

	void rename(String planCategoryId, PlanCategory fromPlanCategory);

	PlanCategory findByExternalId(String externalPlanCategoryId);

	/**
	 * The batch delete works on API entries rather than PlanCategory objects, matching the batch
	 * save above.
	 */
	void delete(List<PlanCategoryApiRequest.PlanCategoryApi> planCategories);
}
