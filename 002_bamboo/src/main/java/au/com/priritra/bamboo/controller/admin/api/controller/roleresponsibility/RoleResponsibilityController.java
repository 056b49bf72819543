/*
 * Exposes a JSON API that creates, updates and deletes role responsibilities in bulk, guarded by a
 * server API token held in the global configuration. Each handler checks the token first, runs a
 * per-item validator over every entry in the request, and only when the inherited error list is
 * still empty calls the role responsibility service to save or delete. Validators report problems
 * through the inherited addError, keyed by the item's external id, and the handler prints whatever
 * buildResponse produces from those errors. The other services are used only to look up the
 * records an item refers to: plans, scenarios, roles, and contacts, people or content.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.roleresponsibility;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.business.RoleResponsibilityService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.RoleResponsibilityApi;
import au.com.priritra.bamboo.model.api.inbound.RoleResponsibilityApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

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
 * Registered under an explicit bean name, and extends ApiController for the shared error list,
 * message lookup and response building that both handlers rely on.
 */
@Controller("apiRoleResponsibilityController")
public class RoleResponsibilityController extends ApiController
{
    /**
     * Debug-level only; it records each item's external id and the elapsed processing time.
     */
    private static final Log LOG = LogFactory.getLog(RoleResponsibilityController.class);

    /**
     * Persists the validated list on POST, and resolves and removes items on DELETE.
     */
    @Autowired
    private RoleResponsibilityService roleResponsibilityService;

    /**
     * The services from here down are used only by validateRoleResponsibility to check that the
     * ids an item refers to exist.
     */
    @Autowired
    private ScenarioService scenarioService;

    @Autowired
    private PlanService planService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private ThirdPartyContactService thirdPartyContactService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private PersonService personService;

    @Autowired
    private EmergencyContactService emergencyContactService;

    @Autowired
    private ProcedureService procedureService;

    @RequestMapping(value = "/api/role-responsibility.json", method = RequestMethod.POST)
    public void roleResponsibilityApiPost(HttpServletRequest request, HttpServletResponse response,
            @RequestBody RoleResponsibilityApiRequest requestBody) throws IOException
    {
        String responseStr;
        LOG.debug("Start Processing Role Responsibility API Request");

        long startTime = System.nanoTime();

        // Loaded before the request body is checked, because its server token is what the supplied
        // token is compared against.
        Configuration configuration = configurationService.findGlobalConfiguration();

        // A null body and a body without a token take the same path: they fall through to the e5
        // error at the end of the method.
        if (requestBody != null && requestBody.getServerApiToken() != null)
        {

            // The configured token is the receiver of equals, so only the configured token has to
            // be non-null here; the request token is already known to be non-null.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken()))
            {
                // A token mismatch returns at once, so none of the items are validated or saved.
                addError("apiServerToken", getMessage("api.errors.e6.message"));
                responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getRoleResponsibilities() != null)
            {
                // Every item is validated before anything is written, so one bad item blocks
                // saving the whole batch.
                for (RoleResponsibilityApi eachRoleResponsibility : requestBody.getRoleResponsibilities())
                {

                    LOG.debug("processing role: " + eachRoleResponsibility.getExternalId());

                    validateRoleResponsibility(eachRoleResponsibility);

                }

                // Errors from all items collect in the one list, so save runs only when no item
                // produced any error.
                if (errors.isEmpty())
                {
                    roleResponsibilityService.save(requestBody.getRoleResponsibilities());
                }
            }
            else
            {
                // A valid token with no roleResponsibilities list is reported as an error with an
                // empty key, since there is no item id to attach it to.
                addError("", getMessage("api.roleResponsibilites.e1"));
            }
            long endTime = System.nanoTime();

            long duration = endTime - startTime;
            // nanoTime differences are in nanoseconds, so multiplying by 1e-9 gives seconds; for
            // example, 1,500,000,000 ns is logged as 1.5 seconds.
            LOG.debug("Time to Process Plan Import is " + ((double) duration * 0.000000001) + " seconds");
            // The response body is printed directly to the servlet writer, which is why the
            // handler returns void.
            responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        // Reached only when the body or its token is null.
        addError("apiServerToken", getMessage("api.errors.e5.message"));

        responseStr = buildResponse();

        response.getWriter().print(responseStr);

    }

    /**
     * Mirrors the POST flow, but each item only needs an existing external id, and deletion
     * happens item by item after all items pass validation.
     */
    @RequestMapping(value = "/api/role-responsibility.json", method = RequestMethod.DELETE)
    public void roleResponsibilityApiDelete(HttpServletRequest request, HttpServletResponse response,
            @RequestBody RoleResponsibilityApiRequest requestBody) throws IOException
    {
        String responseStr;
        LOG.debug("Start Processing role delete Request");

        long startTime = System.nanoTime();

        if (requestBody != null && requestBody.getServerApiToken() != null)
        {

            Configuration configuration = configurationService.findGlobalConfiguration();

            // As in POST, a wrong token stops the request before any lookup or deletion.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken()))
            {
                addError("apiServerToken", "Invalid Server Token");
                responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getRoleResponsibilities() != null)
            {
                // Validation and deletion are separate loops, so nothing is deleted unless every
                // listed external id resolved.
                for (RoleResponsibilityApi eachRoleResponsibility : requestBody.getRoleResponsibilities())
                {

                    LOG.debug("processing role: " + eachRoleResponsibility.getExternalId());

                    validateRoleResponsibilityDelete(eachRoleResponsibility);

                }

                if (errors.isEmpty())
                {
                    LOG.debug("Deleting Roles");
                    // Each record is looked up again by external id; the validator already
                    // confirmed that this lookup returned non-null for every item.
                    for (RoleResponsibilityApi eachRoleResponsibility : requestBody.getRoleResponsibilities())
                    {
                        RoleResponsibility roleResponsibilityToDelete = roleResponsibilityService
                                .findByExternalId(eachRoleResponsibility.getExternalId());
                        roleResponsibilityService.delete(roleResponsibilityToDelete);
                    }

                }
            }
            else
            {
                addError("", getMessage("api.roleResponsibilities.e1"));
            }
            long endTime = System.nanoTime();

            long duration = endTime - startTime;
            // Same nanosecond-to-second conversion as in POST.
            LOG.debug("Time to Process Third Party Contact Import is " + ((double) duration * 0.000000001) + " seconds");
            responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        // Reached only when the body or its server token is null.
        addError("apiServerToken", "Missing Server Token");

        responseStr = buildResponse();

        response.getWriter().print(responseStr);

    }

    /**
     * Adds errors for missing required fields and unresolved references, then, only if the shared
     * error list is still empty, checks that the referenced record exists and passes a data group
     * comparison with the parent plan.
     */
    private void validateRoleResponsibility(final RoleResponsibilityApi roleResponsibility)
    {

        // Looked up before the blank check on planExternalId, so a blank id normally ends up as
        // the null-plan error below as well as the plan.e2 error.
        Plan parentPlan = planService.findByExternalId(roleResponsibility.getPlanExternalId());

        // A scenario id is only looked up when it is non-blank; a blank id is reported separately
        // by the scenario.e2 check.
        if (StringUtils.isNotBlank(roleResponsibility.getScenarioExternalId())
                && scenarioService.findByExternalId(roleResponsibility.getScenarioExternalId()) == null)
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e10"));
        }

        // Screen codes matched by equalsOr against this array must also carry a referToExternalId.
        String[] referToExternalIdScreens = new String[] { "CONTACT_A_THIRD_PARTY",
                "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT", "CONTACT_A_SPECIFIC_TEAM",
                        "CONTACT_A_SPECIFIC_TEAM_MEMBER",
                        "CONTACT_AN_INTERNAL_KEY_CONTACT", "LOCATE_A_SPECIFIC_TEAM", "SPECIFIC_GENERAL_CONTENT" };

        // A null plan adds an error, which guarantees that the errors.isEmpty() block below never
        // reaches parentPlan.getDataGroupIds() with a null plan.
        if (parentPlan == null)
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.plan.e6"));
        }
        else
            if (!parentPlan.getCategory().isHasScenario()
                    && !StringUtils.isNotBlank(roleResponsibility.getScenarioExternalId()))
            {
                addError(roleResponsibility.getExternalId(), getMessage("api.role.e5"));
            }

        if (!StringUtils.isNotBlank(roleResponsibility.getPlanExternalId()))
        {
            addError("", getMessage("api.plan.e2"));
        }

        // This check applies whatever the plan category, so a blank scenario id for a no-scenario
        // category produces both role.e5 and scenario.e2.
        if (!StringUtils.isNotBlank(roleResponsibility.getScenarioExternalId()))
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.scenario.e2"));
        }

        if (!StringUtils.isNotBlank(roleResponsibility.getName()))
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e2"));
        }
        if (!StringUtils.isNotBlank(roleResponsibility.getExternalId()))
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e3"));
        }

        if (!StringUtils.isNotBlank(roleResponsibility.getScreenCode()))
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e5"));
        }

        if (!StringUtils.isNotBlank(roleResponsibility.getRoleExternalId()))
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e9"));
        }
        // The role lookup runs even when roleExternalId is blank, so what a blank id produces here
        // depends on RoleService.
        if (roleService.findByExternalId(roleResponsibility.getRoleExternalId()) == null)
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.role.e4"));
        }

        // WYSIWYG items need inline screenContent instead of a reference; the else-if means the
        // reference-list check runs only for other codes.
        if (StringUtils.equals(roleResponsibility.getScreenCode(), "WYSIWYG")
                && !StringUtils.isNotBlank(roleResponsibility.getScreenContent()))
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e6"));

        } else
            if (EclipseStringUtils.equalsOr(roleResponsibility.getScreenCode(), referToExternalIdScreens)
                    && !StringUtils.isNotBlank(roleResponsibility.getReferToExternalId()))
            {
                addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e7"));
            }

        // Because the list also holds errors from earlier items in the same request, an earlier
        // failure also skips these reference checks for later items.
        if (errors.isEmpty())
        {
            String screenCode = roleResponsibility.getScreenCode();
            // Each branch below follows the same pattern: look up referToExternalId in the service
            // for that screen code, add e10 if it is not found, and otherwise compare the plan's
            // data group ids with the found record's through stringListContains, adding e11 when
            // that returns false.
            if ("CONTACT_A_THIRD_PARTY".equals(screenCode))
            {
                Contact thirdPartyWithRef = thirdPartyContactService
                        .findByExternalId(roleResponsibility.getReferToExternalId());

                if (thirdPartyWithRef != null)
                {
                    String planDataGroupIds = parentPlan.getDataGroupIds();
                    String thirdPartyDataGroupIds = thirdPartyWithRef.getDataGroupIds();
                    // The plan's ids are the first argument and the referenced record's ids the
                    // second; swapping them would change what the comparison tests.
                    boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds,
                            thirdPartyDataGroupIds);
                    if (!hasPermission)
                    {
                        addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e11"));
                    }
                }
                else
                {
                    addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e10"));
                }
            }
            else
                if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(screenCode))
                {
                    Person person = personService.findByExternalId(roleResponsibility.getReferToExternalId());
                    if (person != null)
                    {
                        String planDataGroupIds = parentPlan.getDataGroupIds();
                        String personDataGroupIds = person.getDataGroupIds();
                        boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds,
                                personDataGroupIds);
                        if (!hasPermission)
                        {
                            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e11"));
                        }
                    }
                    else
                    {
                        addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e10"));
                    }
                }
                else
                    if ("WYSIWYG".equals(screenCode))
                    {
                        // do nothing
                    }
                    else
                        if ("CONTACT_A_SPECIFIC_TEAM_MEMBER".equals(screenCode))
                        {
                            Person person = personService.findByExternalId(roleResponsibility.getReferToExternalId());
                            if (person != null)
                            {
                                String planDataGroupIds = parentPlan.getDataGroupIds();
                                String personDataGroupIds = person.getDataGroupIds();
                                boolean hasPermission = EclipseStringUtils
                                        .stringListContains(planDataGroupIds, personDataGroupIds);
                                if (!hasPermission)
                                {
                                    addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e11"));
                                }
                            }
                            else
                            {
                                addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e10"));
                            }
                        }
                        else
                            if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(screenCode))
                            {
                                EmergencyContact emergencyContact = emergencyContactService
                                        .findByExternalId(roleResponsibility.getReferToExternalId());
                                if (emergencyContact != null)
                                {
                                    String planDataGroupIds = parentPlan.getDataGroupIds();
                                    String personDataGroupIds = emergencyContact.getDataGroupIds();
                                    boolean hasPermission = EclipseStringUtils
                                            .stringListContains(planDataGroupIds, personDataGroupIds);
                                    if (!hasPermission)
                                    {
                                        addError(roleResponsibility.getExternalId(),
                                                getMessage("api.roleResponsibility.e11"));
                                    }
                                }
                                else
                                {
                                    addError(roleResponsibility.getExternalId(),
                                            getMessage("api.roleResponsibility.e10"));
                                }
                            }
                            else
                                if ("SPECIFIC_GENERAL_CONTENT".equals(screenCode))
                                {
                                    Procedure generalContent = procedureService
                                            .findByExternalId(roleResponsibility.getReferToExternalId());
                                    if (generalContent != null)
                                    {
                                        String planDataGroupIds = parentPlan.getDataGroupIds();
                                        String generalContentDataGroupIds = generalContent.getDataGroupIds();
                                        boolean hasPermission = EclipseStringUtils
                                                .stringListContains(planDataGroupIds, generalContentDataGroupIds);
                                        if (!hasPermission)
                                        {
                                            addError(roleResponsibility.getExternalId(),
                                                    getMessage("api.roleResponsibility.e11"));
                                        }
                                    }
                                    else
                                    {
                                        addError(roleResponsibility.getExternalId(),
                                                getMessage("api.roleResponsibility.e10"));
                                    }
                                }
        }
    }

    /**
     * Delete validation only requires a non-blank external id that resolves to an existing role
     * responsibility.
     */
    private void validateRoleResponsibilityDelete(final RoleResponsibilityApi roleResponsibility)
    {
        if (!StringUtils.isNotBlank(roleResponsibility.getExternalId()))
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e3"));
        }

        // The lookup runs even for a blank id, so a blank id can add both e3 and, when nothing is
        // found, e8.
        if (roleResponsibilityService.findByExternalId(roleResponsibility.getExternalId()) == null)
        {
            addError(roleResponsibility.getExternalId(), getMessage("api.roleResponsibility.e8"));
        }

    }

}
