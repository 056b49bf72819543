/*
 * Handles the plan import and delete endpoints at /api/plan.json, and both are guarded by a server
 * API token that is compared with the global configuration. Each handler first checks that a body
 * and a token are present, and a mismatched token ends the request at once. Otherwise it validates
 * every plan in the request. It persists or deletes only when the inherited errors collection is
 * still empty, so one bad plan blocks the whole batch. Problems are recorded through addError, and
 * every path ends by printing buildResponse() to the response writer.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.plan;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanCategoryService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.PlanApi;
import au.com.priritra.bamboo.model.api.inbound.PlanApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Plan;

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

/**
 * Registers the controller under the explicit bean name apiPlanController instead of the default
 * name derived from the class.
 */
@Controller("apiPlanController")
public class PlanController extends ApiController {

    private static final Log LOG = LogFactory.getLog(PlanController.class);

    /**
     * Used to save plans, and to resolve and delete them by external id.
     */
    @Autowired
    private PlanService planService;

    /**
     * Only used in validatePlan, to confirm that the category a plan points at already exists.
     */
    @Autowired
    private PlanCategoryService planCategoryService;

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Process plan api tree posting
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param requestBody RequestBody
     */
    @RequestMapping(value = { "/api/plan.json" }, method = RequestMethod.POST)
    public void planApi(final HttpServletRequest request,
                                  final HttpServletResponse response,
                                    @RequestBody PlanApiRequest requestBody
    ) throws IOException {
        LOG.debug("Start Processing Plan API Request");
        long startTime = System.nanoTime();
        // The global configuration is loaded before the token null check here, unlike the delete
        // handler, so it is fetched even for a request with no token.
        Configuration configuration = configurationService.findGlobalConfiguration();
        if (requestBody != null && requestBody.getServerApiToken() != null ) {
            // The token must equal the configured one exactly; on a mismatch the error response is
            // written and the method returns before any plan is looked at.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", getMessage("api.errors.e6.message"));
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
            // A missing plans list adds one error and then falls through to the normal timed
            // response below.
            if (requestBody.getPlans() == null) {
                addError("", getMessage("api.plan.e5"));
            } else {
                // Every plan is validated before anything is saved, so errors pile up across the
                // list; with three plans where only the second lacks a name, one error is added
                // and none of the three is saved.
                for (PlanApi eachPlan : requestBody.getPlans()) {
                    LOG.debug("processing plan: " + eachPlan.getExternalId());
                    validatePlan(eachPlan);
                }
                if (this.errors.isEmpty()) {
                    // The whole list is handed to the service in a single call.
                    planService.save(requestBody.getPlans());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            // Multiplying nanoseconds by 1e-9 gives seconds; a duration of 250,000,000 ns logs as
            // 0.25 seconds.
            LOG.debug("Time to Process Plan Import is " + (duration * 0.000000001) + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            // With no body or no token, the error is written without loading the configuration or
            // touching any plan.
            addError("apiServerToken", getMessage("api.errors.e5.message"));
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * Process plan delete task
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param requestBody RequestBody
     */
    @RequestMapping(value = { "/api/plan.json" }, method = RequestMethod.DELETE)
    public void planDelete(final HttpServletRequest request,
                                     final HttpServletResponse response,
                                     @RequestBody PlanApiRequest requestBody
                                     ) throws IOException {
        LOG.debug("Start Processing Plan delete Request");
        long startTime = System.nanoTime();
        // Unlike the post handler, the configuration is only loaded once a token is known to be
        // present.
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            //Check global configuration token with param.
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getPlans() == null) {
                addError("", getMessage("api.plan.e5"));
            } else {
                for (PlanApi eachPlan : requestBody.getPlans()) {
                    LOG.debug("processing plan: " + eachPlan.getExternalId());
                    validatePlanDelete(eachPlan);
                }
                if (this.errors.isEmpty()) {
                    LOG.debug("Deleting Plans");
                    // After validation passes, each plan is looked up again by external id and
                    // deleted one at a time, in request order.
                    for (PlanApi eachPlan : requestBody.getPlans()) {
                        Plan planToDelete = planService.findByExternalId(eachPlan.getExternalId());
                        planService.delete(planToDelete);
                    }
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            LOG.debug("Time to Process Third Party Contact Import is " + (duration * 0.000000001) + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * validate plan
     *
     * @param plan planApi
     */
    private void validatePlan(PlanApi plan) {

        // The checks do not return early, so one plan can add several errors; a plan missing both
        // name and category adds at least two.
        if (!StringUtils.isNotBlank(plan.getName())) {
            this.addError(plan.getExternalId(), getMessage("api.plan.e1"));
        }
        if (!StringUtils.isNotBlank(plan.getExternalId())) {
            this.addError("", getMessage("api.plan.e2"));
        }
        if (!StringUtils.isNotBlank(plan.getPlanCategoryExternalId()) ) {
            this.addError(plan.getExternalId(), getMessage("api.plan.e3"));
        }
        // The category lookup runs even when the category id is blank, and it goes through
        // planCategoryService before anything in this request is saved, so the category must
        // already be stored.
        if (planCategoryService.findByExternalId(plan.getPlanCategoryExternalId()) == null) {
            this.addError(plan.getExternalId(), getMessage("api.planCategory.e5"));
        }
    }

    /**
     * validate delete
     *
     * @param plan planApi
     */
    private void validatePlanDelete(PlanApi plan) {

        // Only the presence of an external id is checked here, not whether a stored plan with that
        // id exists.
        if (!StringUtils.isNotBlank(plan.getExternalId())) {
            this.addError(plan.getExternalId(), getMessage("api.plan.e2"));
        }
    }
}
