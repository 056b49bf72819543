/*
 * Spring service bean that puts transaction boundaries around ActivityCategoryLogic. Each method
 * forwards its arguments to the logic and returns the result, wrapping lists in the admin
 * ActivityCategories or the public ApiActivityCategories container where needed. Method-level
 * @Transactional settings override the class-level one, so lookups run read-only and writes use
 * REQUIRED, which joins a caller's transaction or starts one.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ActivityCategoryService;
import au.com.priritra.bamboo.business.service.logic.ActivityCategoryLogic;
import au.com.priritra.bamboo.model.api.admin.ActivityCategories;
import au.com.priritra.bamboo.model.api.inbound.ActivityCategoryApi;
import au.com.priritra.bamboo.model.api.pub.ActivityCategoryMixIn;
import au.com.priritra.bamboo.model.api.pub.ActivityMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiActivityCategories;
import au.com.priritra.bamboo.model.api.pub.ScreenMixIn;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("activityCategoryService")
@Transactional
public class ActivityCategoryServiceImpl implements ActivityCategoryService {

    /**
     * Only findActivityCategories(String, String) touches this mapper, adding three mix-ins to its
     * serialization config before loading data.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Every method delegates its real work to this logic bean; nothing in this class reads or
     * writes storage directly.
     */
    @Autowired
    private ActivityCategoryLogic activityCategoryLogic;

    @Override
    @Transactional(readOnly = true)
    public ActivityCategory findById(String id) {
        ActivityCategory activityCategory = activityCategoryLogic.findById(id);

        return activityCategory;
    }

    /**
     * Under REQUIRED, a save called from another transactional write becomes part of that
     * transaction and commits or rolls back with it.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(ActivityCategory activityCategory) {
        activityCategoryLogic.save(activityCategory);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(ActivityCategory activityCategory) {
        activityCategoryLogic.delete(activityCategory);
    }

    /**
     * The id argument and the new category pass through unchanged, and no check on either happens
     * at this layer.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String activityCategoryId, ActivityCategory newActivityCategory) {
        activityCategoryLogic.rename(activityCategoryId, newActivityCategory);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void copy(String fromActivityCategoryId, ActivityCategory newActivityCategory) {
        activityCategoryLogic.copy(fromActivityCategoryId, newActivityCategory);
    }

    /**
     * Calls the same find as the search, with null criteria, so findAll and
     * findActivityCategories(null) load the same list; the latter only wraps it.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ActivityCategory> findAll() {
        return activityCategoryLogic.find(null);
    }

    @Override
    @Transactional(readOnly = true)
    public ActivityCategories findActivityCategories(SearchCriteria searchCriteria) {
        ActivityCategories activityCategorys = new ActivityCategories();
        // The list from the logic is stored in the container as is, with no filtering, sorting or
        // paging at this layer.
        List<ActivityCategory> activityCategoryList = activityCategoryLogic.find(searchCriteria);
        activityCategorys.setItems(activityCategoryList);
        return activityCategorys;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return activityCategoryLogic.hasWeakReferences(id);
    }

    @Override
    @Transactional(readOnly = true)
    public ApiActivityCategories findActivityCategories(String email, String scenarioId) {
        // Mix-ins go on the request's ObjectMapper before loading so that BaseModel, Activity and
        // Screen serialise with the public API annotations in this response.
        objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, ActivityCategoryMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Activity.class, ActivityMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Screen.class, ScreenMixIn.class);

        // Unlike the admin search, this public container is filled through setActivityCategories
        // rather than setItems.
        ApiActivityCategories activityCategories = new ApiActivityCategories();
        List<ActivityCategory> activityCategoryList = activityCategoryLogic.find(email, scenarioId);
        activityCategories.setActivityCategories(activityCategoryList);
        return activityCategories;
    }

    /**
     * The whole list runs in one transaction, so under Spring's default rules an unchecked
     * exception from the logic rolls back every item, not just the failing one.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(List<ActivityCategoryApi> activityCategories) {
        activityCategoryLogic.save(activityCategories);
    }

    /**
     * Batch delete follows the same all-or-nothing transaction rule as the batch save above.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(List<ActivityCategoryApi> activityCategories) {
        activityCategoryLogic.delete(activityCategories);
    }

}
