/*
 * Handles batch creation and deletion of roles over POST and DELETE on /api/role.json. Each
 * handler first compares the body's server API token with the token in the global configuration;
 * if the token is missing or differs, it writes a single error response and returns. Otherwise
 * every role is validated, with messages collected through the inherited addError. The batch is
 * saved or deleted only when the inherited errors collection is still empty. Both handlers end by
 * printing buildResponse() to the response writer, so validation failures produce an ordinary
 * response body rather than an exception.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.role;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.RoleApi;
import au.com.priritra.bamboo.model.api.inbound.RoleApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Role;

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
 * API Controller for processing roles.
 */
@Controller("apiRoleController")
public class RoleController extends ApiController {

    private static final Log LOG = LogFactory
            .getLog(RoleController.class);

    /**
     * Saves and deletes roles, and looks up existing roles by external id when validating deletes.
     */
    @Autowired
    private RoleService roleService;

    /**
     * Used only during validation, to resolve each role's parent plan by its external id.
     */
    @Autowired
    private PlanService planService;

    /**
     * Supplies the global configuration whose server API token gates both endpoints.
     */
    @Autowired
    private ConfigurationService configurationService;

    /**
     * 
     * @param request
     *            The servlet request
     * @param response
     *            The servlet response
     * @throws IOException
     */
    @RequestMapping(value = "/api/role.json", method = RequestMethod.POST)
    public void roleApiPost(HttpServletRequest request,
            HttpServletResponse response, @RequestBody RoleApiRequest requestBody)
            throws IOException {

        LOG.debug("Start Processing Role API Request");
        // The start time feeds the debug timing log at the end; the early token-failure returns
        // skip that log.
        long startTime = System.nanoTime();

        Configuration configuration = configurationService
                .findGlobalConfiguration();

        // A null body and a body without a token both take the else branch and get the e5 message,
        // while a token that is present but different gets e6.
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            if (!configuration.getServerApiToken().equals(
                    requestBody.getServerApiToken())) {
                addError("apiServerToken", getMessage("api.errors.e6.message"));
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                // Returning here skips role validation entirely, so the response carries only the
                // token error.
                return;
            }
        } else {
            addError("apiServerToken", getMessage("api.errors.e5.message"));
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        // A null roles list records api.role.e3, while an empty list adds no errors here and
        // passes straight to save.
        if (requestBody.getRoles() != null) {
            for (RoleApi eachRole : requestBody.getRoles()) {
                LOG.debug("processing role: " + eachRole.getExternalId());
                // Every role is validated before anything is saved, so one invalid role in a batch
                // of three stops all three from being saved.
                validateRole(eachRole);
            }

            // If validation is passed for all items
            if (errors.isEmpty()) {
                roleService.save(requestBody.getRoles());
            }
        } else {
            addError("", getMessage("api.role.e3"));
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        // Multiplying by 1e-9 converts nanoseconds to seconds; for example, 250,000,000 ns is
        // logged as 0.25 seconds.
        LOG.debug("Time to Process Plan Import is " + 1e-9 * duration
                + " seconds");

        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * 
     * @param request
     *            The servlet request
     * @param response
     *            The servlet response
     * @throws IOException
     */
    @RequestMapping(value = "/api/role.json", method = RequestMethod.DELETE)
    public void roleApiDelete(HttpServletRequest request,
            HttpServletResponse response, @RequestBody RoleApiRequest requestBody)
            throws IOException {

        LOG.debug("Start Processing role delete Request");
        long startTime = System.nanoTime();

        // Unlike POST, the configuration is loaded only when a token is present, and both token
        // errors here are literal strings rather than message lookups.
        if (requestBody != null && requestBody.getServerApiToken() != null) {

            Configuration configuration = configurationService
                    .findGlobalConfiguration();

            if (!configuration.getServerApiToken().equals(
                    requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        if (requestBody.getRoles() != null) {
            for (RoleApi eachRole : requestBody.getRoles()) {
                // Check Validity
                LOG.debug("processing role: " + eachRole.getExternalId());
                validateRoleDelete(eachRole);
            }

            // If validation is passed for all items
            if (errors.isEmpty()) {

                LOG.debug("Deleting Roles");

                // This second pass looks each role up again by external id; validation has already
                // recorded an error for any id that found no role.
                for (RoleApi eachRole : requestBody.getRoles()) {

                    Role roleToDelete = roleService.findByExternalId(eachRole
                            .getExternalId());
                    roleService.delete(roleToDelete);
                }
            }
        } else {
            addError("", getMessage("api.role.e3"));
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        LOG.debug("Time to Process Third Party Contact Import is " + 1e-9
                * duration + " seconds");

        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Records one error for each failed check instead of stopping at the first, so a single role
     * can add several messages; all but the blank-plan-id error are keyed by the role's external
     * id.
     */
    private void validateRole(RoleApi role) {

        // Find parent plan by external Id
        Plan parentPlan = planService.findByExternalId(role
                .getPlanExternalId());

        // !isNotBlank is true for a null, empty or whitespace-only value such as "  ".
        if (!StringUtils.isNotBlank(role.getName())) {
            addError(role.getExternalId(), getMessage("api.role.e1"));
        }

        if (!StringUtils.isNotBlank(role.getExternalId())) {
            // When the external id is blank, the error is keyed by that same blank or null value.
            addError(role.getExternalId(), getMessage("api.role.e2"));
        }

        if (!StringUtils.isNotBlank(role.getPlanExternalId())) {
            addError("", getMessage("api.plan.e2"));
        }
        // The scenario check needs the plan's category, so it runs only when the plan lookup found
        // a plan.
        if (parentPlan == null) {
            addError(role.getExternalId(), getMessage("api.plan.e6"));
        } else {
            // A scenario external id is required only when the plan's category reports
            // isHasScenario() as false.
            if (!parentPlan.getCategory().isHasScenario()
                    && !StringUtils.isNotBlank(role.getScenarioExternalId())) {
                addError(role.getExternalId(), getMessage("api.role.e5"));
            }
        }
    }

    /**
     * A delete needs a non-blank external id that matches an existing role; the lookup runs even
     * for a blank id, so one entry can record both e2 and e4.
     */
    private void validateRoleDelete(RoleApi role) {
        if (!StringUtils.isNotBlank(role.getExternalId())) {
            addError(role.getExternalId(), getMessage("api.role.e2"));
        }
        if (roleService.findByExternalId(role.getExternalId()) == null) {
            addError(role.getExternalId(), getMessage("api.role.e4"));
        }

    }
}
