/*
 * Handles batch creation and deletion of role-position links over POST and DELETE on
 * /api/role-position.json. Each handler first checks the body's server API token against the
 * global configuration and writes a single error response if it does not match. Every entry is
 * then validated, with messages collected through the inherited addError. The batch is saved or
 * deleted only when the errors collection is still empty. Validation for creation looks up the
 * referenced plan, position and role through their services, so a link is saved only when all
 * three were found.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.roleposition;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.business.RolePositionService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.RolePositionApi;
import au.com.priritra.bamboo.model.api.inbound.RolePositionApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.RolePosition;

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
 * API Controller for processing role responsibilities.
 */
@Controller("apiRolePositionController")
public class RolePositionController extends ApiController {

    private static final Log LOG = LogFactory
            .getLog(RolePositionController.class);

    /**
     * Saves and deletes links, and looks them up by external id when validating deletes.
     */
    @Autowired
    private RolePositionService rolePositionService;

    @Autowired
    private ScenarioService scenarioService;

    /**
     * Resolves the plan named by each entry during validation.
     */
    @Autowired
    private PlanService planService;

    /**
     * Confirms that the role referenced by each entry exists.
     */
    @Autowired
    private RoleService roleService;

    /**
     * Confirms that the position referenced by each entry exists.
     */
    @Autowired
    private PositionService positionService;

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
    @RequestMapping(value = "/api/role-position.json", method = RequestMethod.POST)
    public void rolePositionApiPost(HttpServletRequest request,
            HttpServletResponse response,
            @RequestBody RolePositionApiRequest requestBody) throws IOException {

        LOG.debug("Start Processing Role Responsibility API Request");
        long startTime = System.nanoTime();

        // On POST the configuration is loaded before the token check, even for a request whose
        // token is missing.
        Configuration configuration = configurationService
                .findGlobalConfiguration();
        // A null body or a missing token gets e5, and a token that differs gets e6; either way the
        // handler writes only that error and returns.
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            if (!configuration.getServerApiToken().equals(
                    requestBody.getServerApiToken())) {
                addError("apiServerToken", getMessage("api.errors.e6.message"));
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
        } else {
            addError("apiServerToken", getMessage("api.errors.e5.message"));
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        // A null list records api.rolePosition.e4, while an empty list adds no errors here and
        // reaches save.
        if (requestBody.getRolePositions() != null) {
            for (RolePositionApi eachRolePosition : requestBody
                    .getRolePositions()) {
                LOG.debug("processing role: "
                        + eachRolePosition.getExternalId());
                // All entries are validated before anything is saved, so a single bad entry blocks
                // the whole batch.
                validateRolePosition(eachRolePosition);
            }

            // If validation is passed for all items
            if (errors.isEmpty()) {
                rolePositionService.save(requestBody.getRolePositions());
            }
        } else {
            addError("", getMessage("api.rolePosition.e4"));
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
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
    @RequestMapping(value = "/api/role-position.json", method = RequestMethod.DELETE)
    public void rolePositionApiDelete(HttpServletRequest request,
            HttpServletResponse response,
            @RequestBody RolePositionApiRequest requestBody) throws IOException {

        LOG.debug("Start Processing role delete Request");
        long startTime = System.nanoTime();

        // Unlike POST, the configuration is loaded only when a token is present, and the token
        // errors are literal strings.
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

        // A null list on DELETE records api.roleResponsibilities.e1, which is a different key from
        // the one POST uses.
        if (requestBody.getRolePositions() != null) {
            for (RolePositionApi eachRolePosition : requestBody
                    .getRolePositions()) {
                // Check Validity
                LOG.debug("processing role: "
                        + eachRolePosition.getExternalId());
                validateRolePositionDelete(eachRolePosition);
            }

            // If validation is passed for all items
            if (errors.isEmpty()) {

                LOG.debug("Deleting Roles");

                // This second pass looks each link up again by external id; validation has already
                // recorded an error for any id that found no link.
                for (RolePositionApi eachRolePosition : requestBody
                        .getRolePositions()) {

                    RolePosition rolePositionToDelete = rolePositionService
                            .findByExternalId(eachRolePosition.getExternalId());
                    rolePositionService.delete(rolePositionToDelete);
                }
            }
        } else {
            addError("", getMessage("api.roleResponsibilities.e1"));
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        LOG.debug("Time to Process Third Party Contact Import is " + 1e-9
                * duration + " seconds");

        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Records every failed check rather than stopping at the first. The plan, position and role
     * lookups run even when their ids are blank, so one entry can add several messages.
     */
    private void validateRolePosition(RolePositionApi rolePosition) {

        // Find parent plan by external Id
        Plan parentPlan = planService.findByExternalId(rolePosition
                .getPlanExternalId());

        // A blank external id is keyed by that blank value; the same e3 message is reused below
        // for a missing scenario.
        if (!StringUtils.isNotBlank(rolePosition.getExternalId())) {
            addError(rolePosition.getExternalId(),
                    getMessage("api.rolePosition.e3"));
        }

        // Unlike the other checks, a blank role id is keyed by an empty string rather than by the
        // entry's external id.
        if (!StringUtils.isNotBlank(rolePosition.getRoleExternalId())) {
            addError("", getMessage("api.role.e2"));
        }

        if (!StringUtils.isNotBlank(rolePosition.getPositionExternalId())) {
            addError(rolePosition.getExternalId(),
                    getMessage("api.position.e1"));
        }
        if (rolePosition.isPrimary() != Boolean.TRUE.booleanValue()
                && rolePosition.isPrimary() != Boolean.FALSE.booleanValue()) {
            addError(rolePosition.getExternalId(),
                    getMessage("api.rolePosition.e2"));
        }

        if (!StringUtils.isNotBlank(rolePosition.getPlanExternalId())) {
            addError(rolePosition.getExternalId(), getMessage("api.plan.e2"));
        }

        // The scenario id is checked here for every entry and again below for plans whose category
        // has scenarios. A blank scenario id on such a plan therefore adds two errors,
        // api.scenario.e2 and api.rolePosition.e3.
        if (!StringUtils.isNotBlank(rolePosition.getScenarioExternalId())) {
            addError(rolePosition.getExternalId(),
                    getMessage("api.scenario.e2"));
        }

        if (parentPlan == null) {
            addError(rolePosition.getExternalId(), getMessage("api.plan.e6"));
        }

        // The category check dereferences the plan, so it runs only when the lookup found one.
        if (parentPlan != null) {
            if (parentPlan.getCategory().isHasScenario()
                    && !StringUtils.isNotBlank(rolePosition
                            .getScenarioExternalId())) {
                addError(rolePosition.getExternalId(),
                        getMessage("api.rolePosition.e3"));
            }
        }

        // The position lookup also runs for a blank id, so a blank position id can record both e1
        // and e3.
        if (positionService.findByExternalId(rolePosition
                .getPositionExternalId()) == null) {
            addError(rolePosition.getExternalId(),
                    getMessage("api.position.e3"));
        }

        // The role lookup also runs for a blank role id, which can add e4 next to the earlier e2.
        if (roleService.findByExternalId(rolePosition.getRoleExternalId()) == null) {
            addError(rolePosition.getExternalId(), getMessage("api.role.e4"));
        }

    }

    /**
     * A delete needs a non-blank external id that matches an existing link; both checks always
     * run, so one entry can record both e1 and e5.
     */
    private void validateRolePositionDelete(RolePositionApi rolePosition) {
        if (!StringUtils.isNotBlank(rolePosition.getExternalId())) {
            addError(rolePosition.getExternalId(),
                    getMessage("api.rolePosition.e1"));
        }
        if (rolePositionService.findByExternalId(rolePosition.getExternalId()) == null) {
            addError(rolePosition.getExternalId(),
                    getMessage("api.rolePosition.e5"));
        }

    }
}
