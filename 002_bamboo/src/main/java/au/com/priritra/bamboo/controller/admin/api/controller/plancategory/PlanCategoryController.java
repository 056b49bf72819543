/*
 * Handles creating and deleting plan categories at /api/plan-category.json behind the same
 * server-token check as the other API controllers. Both handlers require a body and token, compare
 * the token to the global configuration, and then run a per-category validator over the whole
 * list. Each validator returns at the first failed check and records it through addError, so a
 * category contributes at most one error. The service is called with the full list only when the
 * inherited errors collection is empty afterwards, and every path prints buildResponse() to the
 * response.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.plancategory;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanCategoryService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.PlanCategoryApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.PlanCategory;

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
 * Registers the controller under the explicit bean name apiPlanCategoryController.
 */
@Controller("apiPlanCategoryController")
public class PlanCategoryController extends ApiController {

    private static final Log LOG = LogFactory.getLog(PlanCategoryController.class);

    /**
     * Used for saving and deleting categories and, on delete, for the existence and reference
     * checks.
     */
    @Autowired
    private PlanCategoryService planCategoryService;

    /**
     * Supplies the global configuration that holds the expected server API token.
     */
    @Autowired
    private ConfigurationService configurationService;

    /**
     * Process plan categories api tree posting
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param requestBody RequestBody
     */
    @RequestMapping(value = { "/api/plan-category.json" }, method = RequestMethod.POST)
    public void planCategoryPost(final HttpServletRequest request,
                             final HttpServletResponse response,
                             @RequestBody PlanCategoryApiRequest requestBody
                                 ) throws IOException {
        LOG.debug("Start Processing Plan Category API Request");
        long startTime = System.nanoTime();
        // Both a body and a token are required; otherwise the else branch reports a missing token.
        if (requestBody != null && requestBody.getServerApiToken() != null ) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            // An exact mismatch writes the error response and returns before any category is
            // validated.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            // A null category list reuses the plan message key api.plan.e5 and still ends with the
            // normal response.
            if (requestBody.getPlanCategories() == null) {
                addError("", getMessage("api.plan.e5"));
            } else {
                // The boolean returned by validate is ignored; whether the save runs depends only
                // on the errors collection afterwards.
                for (PlanCategoryApiRequest.PlanCategoryApi planCategory : requestBody.getPlanCategories()) {
                    LOG.debug("processing plan category: " + planCategory.getExternalId());
                    this.validate(planCategory);
                }

                // if there were no errors save the plan categories
                if (this.errors.isEmpty()) {

                    LOG.debug("save plan category");
                    // All categories are saved in one call, so a single invalid entry means none
                    // are stored.
                    planCategoryService.save(requestBody.getPlanCategories());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            LOG.debug("Time to Process Plan category Import is " + (duration * 0.000000001) + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * Process plan category delete task
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param requestBody RequestBody
     */
    @RequestMapping(value = { "/api/plan-category.json" }, method = RequestMethod.DELETE)
    public void planCategoryDelete(final HttpServletRequest request,
                               final HttpServletResponse response,
                               @RequestBody PlanCategoryApiRequest requestBody
                                    ) throws IOException {
        LOG.debug("Start Processing Plan Category API Request");
        long startTime = System.nanoTime();
        // Same token gate as the post handler: body and token must be present and match the
        // configuration.
        if (requestBody != null && requestBody.getServerApiToken() != null ) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
            if (requestBody.getPlanCategories() == null) {
                addError("", getMessage("api.plan.e5"));
            } else {
                for (PlanCategoryApiRequest.PlanCategoryApi planCategory : requestBody.getPlanCategories()) {
                    LOG.debug("processing plan category: " + planCategory.getExternalId());
                    // validateDelete also checks that the category exists and is not referenced,
                    // so all of these lookups happen before any deletion.
                    this.validateDelete(planCategory);
                }

                // if there were no errors delete the plan categories
                if (this.errors.isEmpty()) {

                    LOG.debug("save plan category");
                    // The service receives the request objects rather than the stored categories
                    // found during validation.
                    this.planCategoryService.delete(requestBody.getPlanCategories());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            // Nanoseconds times 1e-9 gives seconds; 1,500,000,000 ns logs as 1.5 seconds.
            LOG.debug("Time to Process Plan category Import is " + (duration * 0.000000001) + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            // Reached when the body or its token is null; no configuration or service call is
            // made.
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * Validate the plan category API request
     * @param planCategory plan category to check
     * @return true if valid
     */
    public boolean validate(PlanCategoryApiRequest.PlanCategoryApi planCategory) {

        // check external Id provided
        if (StringUtils.isEmpty(planCategory.getExternalId())) {
            // There is no external id to key the error by, so an empty key is used.
            addError("", getMessage("api.planCategory.e1"));
            return false;
        }

        // check name provided
        if (StringUtils.isEmpty(planCategory.getName())) {
            // StringUtils.isEmpty only rejects null or "", so a name of "   " passes here.
            addError(planCategory.getExternalId(), getMessage("api.planCategory.e2"));
            return false;
        }

        // confirm has scenario provided
        if (planCategory.getHasScenario() == null) {
            // Only null is rejected, so an explicit false is accepted as a valid hasScenario
            // value.
            addError(planCategory.getExternalId(), getMessage("api.planCategory.e3"));
            return false;
        }
        return true;
    }

    /**
     * validate delete task
     * @param planCategory plan category to delete
     * @return true if it can be deleted
     */
    public boolean validateDelete(PlanCategoryApiRequest.PlanCategoryApi planCategory) {
        PlanCategory planCategoryToDelete;
        // check external Id provided
        if (StringUtils.isEmpty(planCategory.getExternalId())) {
            addError("", getMessage("api.planCategory.e1"));
            return false;
        } else if (!StringUtils.isEmpty(planCategory.getExternalId())) {
            // A missing category is reported with the same message key as a missing external id,
            // but keyed by the id that was sent.
            planCategoryToDelete = planCategoryService.findByExternalId(planCategory.getExternalId());
            if (planCategoryToDelete == null) {
                addError(planCategory.getExternalId(), getMessage("api.planCategory.e1"));
                return false;
            }
            // Deletion is refused when the service reports weak references to the stored
            // category's id, so a category that is still referenced remains in place.
            if (planCategoryService.hasWeakReferences(planCategoryToDelete.getId())) {
                addError(planCategory.getExternalId(), getMessage("api.planCategory.e6"));
                return false;
            }

        }
        return true;
    }

}
