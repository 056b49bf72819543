/*
 * Exposes plan category lookups and changes as a Spring service bean, and every method passes its
 * work straight to PlanCategoryLogic. Finders run in read-only transactions, while writes use
 * REQUIRED propagation, so they join a transaction the caller already has open instead of starting
 * a new one. Only the paged finder touches the injected ObjectMapper: it registers a list mix-in
 * for PlanCategory before returning its PlanCategories wrapper. The class keeps no state besides
 * its two injected beans.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.PlanCategoryService;
import au.com.priritra.bamboo.business.service.logic.PlanCategoryLogic;
import au.com.priritra.bamboo.model.api.admin.PlanCategories;
import au.com.priritra.bamboo.model.api.admin.PlanCategoryListPageMixIn;
import au.com.priritra.bamboo.model.api.inbound.PlanCategoryApiRequest;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("planCategoryService")
@Transactional
public class PlanCategoryServiceImpl implements PlanCategoryService {

    @Autowired
    private PlanCategoryLogic planCategoryLogic;


    @Autowired
    private ObjectMapper objectMapper;

    @Transactional(readOnly = true)
    public PlanCategory findById(String id) {
        PlanCategory planCategory = planCategoryLogic.findById(id);
        return planCategory;
    }

    @Transactional(readOnly = true)
    public PlanCategory findByExternalId(String id) {
        PlanCategory planCategory = planCategoryLogic.findByExternalId(id);
        return planCategory;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void save(List<PlanCategoryApiRequest.PlanCategoryApi> planCategories) {
        planCategoryLogic.save(planCategories);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void save(PlanCategory planCategory) {
        planCategoryLogic.save(planCategory);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(PlanCategory planCategory) {
        planCategoryLogic.delete(planCategory);
    }

    @Transactional(readOnly = true)
    public List<PlanCategory> findAll() {
        // A null SearchCriteria asks the logic layer for every category, while findPlanCategories
        // passes its caller's criteria to the same find.
        return planCategoryLogic.find(null);
    }

    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return planCategoryLogic.hasWeakReferences(id);
    }

    @Transactional(readOnly = true)
    public PlanCategories findPlanCategories(SearchCriteria searchCriteria) {
    	// The mix-in goes on the config of the request's mapper. It must be registered before the
    	// returned PlanCategories is written out.
    	objectMapper.getSerializationConfig().addMixInAnnotations(PlanCategory.class, PlanCategoryListPageMixIn.class);
        // A new wrapper is built on each call, and its items are exactly the list the logic layer
        // returned.
        PlanCategories planCategories = new PlanCategories();

        List<PlanCategory> planCategoryList = planCategoryLogic.find(searchCriteria);
        planCategories.setItems(planCategoryList);
        return planCategories;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromPlanCategoryId, PlanCategory newPlanCategory) {
        planCategoryLogic.rename(fromPlanCategoryId, newPlanCategory);
    }

    @Transactional(propagation = Propagation.REQUIRED)
	public void save(String fromPlanCategoryId, PlanCategory newPlanCategory) {
		planCategoryLogic.rename(fromPlanCategoryId, newPlanCategory);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(List<PlanCategoryApiRequest.PlanCategoryApi> planCategories) {
		// Deletes a batch given as inbound API items inside one REQUIRED transaction.
		planCategoryLogic.delete(planCategories);
	}

}
