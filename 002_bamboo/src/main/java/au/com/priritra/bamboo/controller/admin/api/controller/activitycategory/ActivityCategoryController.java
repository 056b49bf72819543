/*
 * Handles imports and deletions of activity categories sent as JSON from another server. Both
 * endpoints follow the same sequence: reject a body without a server token, then compare the token
 * with the one in the global configuration. Next they validate every category in the batch and
 * hand the whole list to ActivityCategoryService only when the inherited errors collection is
 * still empty. Validation does not stop the loop, so one response can report problems for several
 * categories. Every exit path prints the string from the inherited buildResponse to the response
 * writer, whether the request succeeded or failed.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.activitycategory;

import au.com.priritra.bamboo.business.ActivityCategoryService;
import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.ActivityCategoryApi;
import au.com.priritra.bamboo.model.api.inbound.ActivityCategoryApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Scenario;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller("apiActivityCategoryController")
public class ActivityCategoryController  extends ApiController {

    /** Logger. */
    private static final Log LOG = LogFactory.getLog(ActivityCategoryController.class);

    @Autowired
    private ActivityCategoryService activityCategoryService;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private ScenarioService scenarioService;
    @Autowired
    private PlanService planService;

    /**
     * Creates or updates categories as one batch: save is called only if no category in the list
     * added an error.
     */
    @RequestMapping(value = "/api/activity-category.json", method = RequestMethod.POST)
    public void activityCategoryApi(final HttpServletRequest request,
        final HttpServletResponse response, @RequestBody ActivityCategoryApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Activity Category API Request");

        long startTime = System.nanoTime();
        // A null body and a body without a token get the same error, and checking the body first
        // avoids dereferencing null.
        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        //Check Server Token
        Configuration configuration = configurationService.findGlobalConfiguration();
        // The token must match the global configuration's token exactly, including case. On a
        // mismatch no category is read, validated or saved.
        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        // A missing category list is not treated as an error. Validation and saving are skipped,
        // but a response is still written.
        if (requestBody.getActivityCategories() != null) {
                 for (ActivityCategoryApi activityCategoryApi: requestBody.getActivityCategories()) {
                LOG.debug("processing activity category: " + activityCategoryApi.getExternalId());
                  // The boolean result is not read here. Failures are recorded through addError
                  // and judged for the whole batch by the errors check below.
                  validateActivityCategory(activityCategoryApi);
                 }
                 if(errors.isEmpty()) {
                     LOG.debug("Save activity categories");
                     activityCategoryService.save(requestBody.getActivityCategories());
                 }
         }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        // Multiplying by 0.000000001 turns nanoseconds into seconds, e.g. a duration of 2,500,000
        // ns is logged as 0.0025 seconds.
        LOG.debug("Time to Process Activity Category Import is " + 0.000000001 * duration + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
        return;
    }

    /**
     * Mirrors the POST flow, but each entry only needs an external id before the list is passed to
     * delete.
     */
    @RequestMapping(value = "/api/activity-category.json", method = RequestMethod.DELETE)
    public void activityCategoryDeleteApi(final HttpServletRequest request,
                                          final HttpServletResponse response, @RequestBody ActivityCategoryApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Activity Category delete API Request");

        long startTime = System.nanoTime();
        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        //Check Server Token
        Configuration configuration = configurationService.findGlobalConfiguration();
        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        if (requestBody.getActivityCategories() != null) {
            for (ActivityCategoryApi activityCategoryApi: requestBody.getActivityCategories()) {
                LOG.debug("processing activity category: " + activityCategoryApi.getExternalId());
                validateDelete(activityCategoryApi);
            }
            if(errors.isEmpty()) {
                LOG.debug("delete activity categories");
                activityCategoryService.delete(requestBody.getActivityCategories());
            }
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        LOG.debug("Time to Process Activity Category Delete Import is " + 0.000000001 * duration + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
        return;
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so each category adds at most
     * one error: external id, then name, then plan external id, then the lookups. An entry without
     * an external id is reported under an empty key because it has nothing else to identify it.
     */
    private boolean validateActivityCategory(ActivityCategoryApi activityCategoryApi){
        //validate External Id
        if(StringUtils.isEmpty(activityCategoryApi.getExternalId())) {
            addError("", getMessage("api.activityCategory.e1"));
            return false;
        } else if (StringUtils.isEmpty(activityCategoryApi.getName())) {
            addError(activityCategoryApi.getExternalId(), getMessage("api.activityCategory.e2"));
            return false;
        } else if (StringUtils.isEmpty(activityCategoryApi.getPlanExternalId())) {
            addError(activityCategoryApi.getExternalId(), getMessage("api.activityCategory.e3"));
            return false;
        } else if (activityCategoryApi.getScenarioExternalId() == null) {
            Plan plan =  planService.findByExternalId(activityCategoryApi.getPlanExternalId());
            if (plan == null){
                addError(activityCategoryApi.getExternalId(), getMessage("api.activityCategory.e5"));
                return false;
            }
            Scenario internalScenario = scenarioService.findInternalScenario(plan.getId());
            if (internalScenario == null) {
                addError(activityCategoryApi.getExternalId(), getMessage("api.activityCategory.e4"));
                return false;
            }

        }
        return true;
    }

    /**
     * Deletion needs only a non-empty external id. Whether such a category exists is not checked
     * here.
     */
    private Boolean validateDelete(ActivityCategoryApi activityCategoryApi){
        //validate External Id
        if(StringUtils.isEmpty(activityCategoryApi.getExternalId())) {
            addError("", getMessage("api.activityCategory.e1"));
            return false;
        }
        return true;
    }
}
