/*
 * Spring service bean that puts transaction boundaries around ActivityLogic. Lookups run
 * read-only, writes run under REQUIRED, and every method forwards its arguments unchanged. The
 * admin search first registers a list mix-in for Activity on the injected ObjectMapper, then wraps
 * the logic's results in an Activities container. Batch save and delete take
 * ActivityApiRequest.ActivityApi items rather than Activity entities.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ActivityService;
import au.com.priritra.bamboo.business.service.logic.ActivityLogic;
import au.com.priritra.bamboo.model.api.admin.Activities;
import au.com.priritra.bamboo.model.api.admin.ActivityListMixIn;
import au.com.priritra.bamboo.model.api.inbound.ActivityApiRequest;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("activityService")
@Transactional
public class ActivityServiceImpl implements ActivityService {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ActivityLogic activityLogic;

    @Override
    @Transactional(readOnly = true)
    public Activity findById(String id) {
        Activity activity = activityLogic.findById(id);

        return activity;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(Activity activity) {
        activityLogic.save(activity);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Activity activity) {
        activityLogic.delete(activity);
    }

    /**
     * Copy and rename both hand an existing id and a new Activity to the logic; this layer adds
     * only the write transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void copy(String fromActivityId, Activity newActivity) {
        activityLogic.copy(fromActivityId, newActivity);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromActivityId, Activity newActivity) {
        activityLogic.rename(fromActivityId, newActivity);
    }

    @Override
    @Transactional(readOnly = true)
    public Activities findActivities(SearchCriteria searchCriteria) {
        // Registers the list mix-in on the request's mapper so that Activity serialises in list
        // form for the admin search.
        objectMapper.getSerializationConfig().addMixInAnnotations(Activity.class, ActivityListMixIn.class);

        Activities activities = new Activities();
        // The search criteria reach the logic unchanged, and the list it returns is stored in the
        // container as is.
        List<Activity> activityList = activityLogic.find(searchCriteria);
        activities.setItems(activityList);
        return activities;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return activityLogic.hasWeakReferences(id);
    }

    /**
     * One transaction covers the whole list, so under Spring's default rules an unchecked
     * exception from the logic rolls back all of it; the batch delete below behaves the same way.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(List<ActivityApiRequest.ActivityApi> activities) {
        activityLogic.save(activities);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(List<ActivityApiRequest.ActivityApi> activities) {
        activityLogic.delete(activities);
    }
}
