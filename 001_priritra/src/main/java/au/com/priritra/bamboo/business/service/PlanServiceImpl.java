/*
 * Serves plans through Spring, with finders and writers passing straight to PlanLogic inside
 * read-only or REQUIRED transactions. Before returning, the list and public finders register
 * Jackson mix-ins on the injected ObjectMapper, which set how the returned wrappers serialize.
 * printPlan is the one method that combines collaborators. It gathers the contact-list service,
 * the caller's display settings and the plan's emergency contacts into a model map, then hands
 * that map to PlanLogic to render into the given stream. No per-call state is kept in fields.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ContactListService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.service.logic.PlanLogic;
import au.com.priritra.bamboo.model.api.admin.PlanCategoryListMixIn;
import au.com.priritra.bamboo.model.api.admin.PlanListMixIn;
import au.com.priritra.bamboo.model.api.admin.Plans;
import au.com.priritra.bamboo.model.api.inbound.PlanApi;
import au.com.priritra.bamboo.model.api.pub.ApiPlanCategoryMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiPlanMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiPlans;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("planService")
@Transactional
public class PlanServiceImpl implements PlanService {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private PlanLogic planLogic;

    @Autowired
    private ContactListService contactListService;

    @Autowired
    private EmergencyContactService emergencyContactService;

    @Transactional(readOnly = true)
    public Plan findById(String id) {
        Plan plan = planLogic.findById(id);
        return plan;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void save(Plan plan) {
        planLogic.save(plan);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void save(List<PlanApi> plans) {
        planLogic.save(plans);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Plan save(String planTemplateId, Plan plan) {
        // Unlike the other saves, this overload, which takes a template id, returns the Plan the
        // logic layer gives back.
        return planLogic.save(planTemplateId, plan);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Plan plan) {
        planLogic.delete(plan);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void copy(String fromPlanId, Plan newPlan) {
        planLogic.copy(fromPlanId, newPlan);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromPlanId, Plan newPlan) {
        planLogic.rename(fromPlanId, newPlan);
    }

    @Transactional(readOnly = true)
    public List<Plan> findAll() {
        // A null criteria with false as the flag, the same flag findPlans uses;
        // findPlanListWithAction is the only finder here that passes true.
        return planLogic.find(null, false);
    }

    @Transactional(readOnly = true)
    public Plans findPlans(SearchCriteria searchCriteria) {
    	// Both mix-ins go on the request's mapper. Registering a class again replaces its earlier
    	// mix-in, so the finder that ran last in a request decides how Plan and PlanCategory
    	// serialize.
    	objectMapper.getSerializationConfig().addMixInAnnotations(Plan.class, PlanListMixIn.class);
    	objectMapper.getSerializationConfig().addMixInAnnotations(PlanCategory.class, PlanCategoryListMixIn.class);
        Plans plans = new Plans();

        List<Plan> planList = planLogic.find(searchCriteria, false);
        plans.setItems(planList);
        return plans;
    }

    @Transactional(readOnly = true)
    public Plans findPlanListWithAction(SearchCriteria searchCriteria) {
    	objectMapper.getSerializationConfig().addMixInAnnotations(Plan.class, PlanListMixIn.class);
    	objectMapper.getSerializationConfig().addMixInAnnotations(PlanCategory.class, PlanCategoryListMixIn.class);
        Plans plans = new Plans();

        // Identical to findPlans in mix-ins and wrapper; the only difference is true as the second
        // argument to find.
        List<Plan> planList = planLogic.find(searchCriteria, true);
        plans.setItems(planList);
        return plans;
    }

    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return planLogic.hasWeakReferences(id);
    }

    @Transactional(readOnly = true)
    public ApiPlans findMyPlans(String email) {
        // BaseModel and Plan both get ApiPlanMixIn and PlanCategory gets ApiPlanCategoryMixIn,
        // replacing any list mix-ins a finder registered earlier for those same classes.
        objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, ApiPlanMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Plan.class, ApiPlanMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(PlanCategory.class, ApiPlanCategoryMixIn.class);

        ApiPlans plans = new ApiPlans();

        // This finder returns categories rather than plans, and the wrapper carries them under
        // planCategories.
        List<PlanCategory> planCategories = planLogic.findMyPlans(email);

        plans.setPlanCategories(planCategories);

        return plans;
    }

    @Transactional(readOnly = true)
    public List<Plan> findByPlanCategory(String planCategoryId) {
        return planLogic.findByPlanCategory(planCategoryId);
    }

	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Map<String, String> dataPlanMap){
		// Saves plan data given as a string-to-string map, passing the map unchanged to the logic
		// layer.
		planLogic.save(dataPlanMap);
	}

    @Override
    @Transactional(readOnly = true)
    public void printPlan(String planId, Map<String, Object> displayParameters, OutputStream os, String contentType) {

        Map<String, Object> data = new HashMap<String, Object>();

        // displayParameters is merged after this entry, so a caller key named contactListService
        // replaces the service, whereas emergencyContacts is put last and overrides any caller
        // value with that name.
        data.put("contactListService", contactListService);
        data.putAll(displayParameters);

        // Calls findById on this instance rather than through the Spring proxy, so it runs inside
        // printPlan's read-only transaction; the plan is read here only to collect its data
        // groups, and PlanLogic receives planId again.
        Plan plan = findById(planId);
        data.put("emergencyContacts", emergencyContactService.findEmergencyContactsInDataGroups(plan.getDataGroups()));

        planLogic.printPlan(planId, os, contentType, data);
    }

	@Override
	@Transactional(readOnly = true)
	public Plan findByExternalId(String planExternalId) {
		return planLogic.findByExternalId(planExternalId);
	}
	
}
