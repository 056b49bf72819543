package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.PlanApi;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * The logic layer above the info layer of Plan.
 */
public interface PlanLogic {

    /**
     * Save a plan
     * @param plan
     */
    void save(Plan plan);

    /**
     * Save a list of plans
     * @param plans
     */
    void save(List<PlanApi> plans);

    /**
     * Save a plan via copying from the plan template
     * @param planTemplateId
     * @param newPlan
     */
    Plan save(String planTemplateId, Plan newPlan);

    /**
     * delete a plan
     * @param plan
     */
    void delete(Plan plan);

    /**
     * Copy a plan
     * @param fromPlanId
     * @param newPlan
     */
    void copy(String fromPlanId, Plan newPlan);

    /**
     * Rename a plan
     * @param fromPlanId
     * @param newPlan
     */
    void rename(String fromPlanId, Plan newPlan);

    /**
     * Find one plan by id
     * @param id
     * @return
     */
    Plan findById(String id);

    /**
     * Find one plan by external id
     * @param externalId
     * @return
     */
    Plan findByExternalId(String externalId);

    /**
     * Find multiple plans by Ids
     * @return
     */
    List<Plan> findByIds(String[] ids);

    /**
     * Find a list of plan by the search criteria
     * @param searchCriteria
     * @param loadDataGroupRef
     * @return
     */
    List<Plan> find(SearchCriteria searchCriteria, boolean loadDataGroupRef);

    /**
     * Does the plan node has weak references to any nodes?
     * @param id
     * @return
     */
    boolean hasWeakReferences(String id);

    /**
     * Find all plans for the person by email
     * Starting from a person node, go through its positions and role positions up to the plans
     * return a plan category list, each category contains its plans
     * @param email
     * @return
     */
    List<PlanCategory> findMyPlans(String email);

    /**
     * Find affected person id by this plan node
     * @param msa
     * @param node
     * @return
     */
    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);

    /**
     * Returns all the plans that are associated with a specific plan category
     * @param planCategoryId
     * @return
     */
    List<Plan> findByPlanCategory(String planCategoryId);

    /**
     * Saving the internal scenario
     * @param planMap
     */
    void save(Map<String, String> planMap);

    /**
     * Print a plan
     * @param planId
     * @param os
     * @param contentType
     * @param data
     */
    void printPlan(String planId, OutputStream os, String contentType, Map<String, Object> data);

}
