/*
 * Declares storage, copy, rename and lookup of plans, admin and per-user plan listings, lookup by
 * category, bulk save of inbound PlanApi items, and printing a plan to a stream.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Plans;
import au.com.priritra.bamboo.model.api.inbound.PlanApi;
import au.com.priritra.bamboo.model.api.pub.ApiPlans;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface PlanService {
	void save(Plan plan);

    void save(List<PlanApi> planApis);

    /**
     * Unlike the other save overloads, returns a Plan and takes a node id alongside it.
     */
    Plan save(String nodeId, Plan plan);
	void delete(Plan plan);
	void copy(String newName, Plan plan);
	void rename(String newName, Plan plan);
	Plan findById(String nodeId);
	Plan findByExternalId(String externalId);
	List<Plan> findAll();
	Plans findPlans(SearchCriteria criteria);
	Plans findPlanListWithAction(SearchCriteria criteria);
	boolean hasWeakReferences(String id);
	ApiPlans findMyPlans(String loggedInUserId);
	List<Plan> findByPlanCategory(String planCategoryId);
	
	void save(Map<String, String> binders);
	/**
	 * Writes to the caller's OutputStream; the format arrives as a plain String and the activity
	 * ids per level as a map with Object values.
	 */
	void printPlan(String planId, Map<String, Object> activityIdsPerLevel, OutputStream outputStream,
			String requestOutputFormatType);
}
