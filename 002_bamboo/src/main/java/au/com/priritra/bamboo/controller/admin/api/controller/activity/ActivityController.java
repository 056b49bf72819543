/*
 * Receives batches of activities as JSON over POST to save them and over DELETE to remove them,
 * checking a server token against the global configuration first. Each activity is checked through
 * the inherited per-thread error map, and the batch is saved or deleted only if no activity added
 * an error. Validation checks required fields, then the referenced plan and scenario. Only when no
 * error has been recorded yet does it look up the entity the screen refers to and compare its data
 * groups with the plan's. Every path ends by writing buildResponse to the servlet writer, which
 * also resets the error state.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.activity;

import au.com.priritra.bamboo.business.ActivityService;
import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.ActivityApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Procedure;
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

@Controller("apiActivityController")
public class ActivityController extends ApiController {
    private static final Log LOG = LogFactory.getLog(ActivityController.class);

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private ScenarioService scenarioService;

    @Autowired
    private PlanService planService;

    @Autowired
    private PersonService personService;

    @Autowired
    private EmergencyContactService emergencyContactService;

    @Autowired
    private ThirdPartyContactService thirdPartyContactService;

    @Autowired
    private ProcedureService procedureService;

    /**
     * Writes the JSON report straight to the response instead of returning it, so the status stays
     * the default unless an exception handler takes over.
     */
    @RequestMapping(value = "/api/activity.json", method = RequestMethod.POST)
    public void activityApi(HttpServletRequest request, HttpServletResponse response, @RequestBody ActivityApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Activity API Request");
        long startTime = System.nanoTime();
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            // A token that does not match the configured one stops the request before any activity
            // is read.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getActivities() != null) {
                for (ActivityApiRequest.ActivityApi activityApi : requestBody.getActivities()) {
                    LOG.debug("processing activity: " + activityApi.getExternalId());
                    validateActivity(activityApi);
                }
                // Errors from every activity in the batch share one map, so a single failing
                // activity blocks saving all of them.
                if (errors.isEmpty()) {
                    LOG.debug("Save activity categories");
                    activityService.save(requestBody.getActivities());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            // Nanoseconds times 1e-9 gives seconds, so 1,500,000,000 ns logs as 1.5 seconds.
            LOG.debug("Time to Process Activity Import is " + 0.000000001 * duration + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }
        // Reached when the body or its token is null; a token that is present but wrong takes the
        // earlier branch instead.
        addError("apiServerToken", "Missing Server Token");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    @RequestMapping(value = "/api/activity.json", method = RequestMethod.DELETE)
    public void activityDeleteApi(HttpServletRequest request, HttpServletResponse response, @RequestBody ActivityApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Activity delete API Request");
        long startTime = System.nanoTime();
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getActivities() != null) {
                for (ActivityApiRequest.ActivityApi activityApi : requestBody.getActivities()) {
                    LOG.debug("processing activity category: " + activityApi.getExternalId());
                    // Delete checks only that each external id is present; the boolean result is
                    // not used here, and failures all land under the id "".
                    validateDelete(activityApi);
                }
                if (errors.isEmpty()) {
                    LOG.debug("delete activity categories");
                    // Runs only when the whole batch passed, so one missing id stops every
                    // deletion.
                    activityService.delete(requestBody.getActivities());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            LOG.debug("Time to Process Activity Category Delete Import is " + 0.000000001 * duration + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }
        addError("apiServerToken", "Missing Server Token");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Adds errors under the activity's external id for each missing field or unresolved reference.
     * Reference lookups depend on the error map being empty, so this method should run in batch
     * order.
     */
    private void validateActivity(ActivityApiRequest.ActivityApi activity) {
        Plan parentPlan = planService.findByExternalId(activity.getPlanExternalId());
        // A scenario id that is given but matches no scenario is reported with the same code, e10,
        // used for missing referenced entities.
        if (StringUtils.isNotBlank(activity.getScenarioExternalId()) && scenarioService.findByExternalId(activity.getScenarioExternalId()) == null) {
            addError(activity.getExternalId(), getMessage("api.activity.e10"));
        }
        // Screens that require a referenced external id
        String[] referToExternalIdScreens = {"CONTACT_A_THIRD_PARTY", "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT", "CONTACT_A_SPECIFIC_TEAM", "CONTACT_A_SPECIFIC_TEAM_MEMBER", "CONTACT_AN_INTERNAL_KEY_CONTACT", "LOCATE_A_SPECIFIC_TEAM", "SPECIFIC_GENERAL_CONTENT"};

        //Allow if plan category has scenario

        if (parentPlan == null) {
            addError(activity.getExternalId(), getMessage("api.plan.e6"));

        } else if (!parentPlan.getCategory().isHasScenario() && !StringUtils.isNotBlank(activity.getScenarioExternalId())) {
            // Reached only when the plan exists, its category has no scenario and the activity
            // gives no scenario id; the blank id is also reported on its own below.
            addError(activity.getExternalId(), getMessage("api.role.e5"));
        }
        if (!StringUtils.isNotBlank(activity.getPlanExternalId())) {
            // This error is keyed by "", so plan-id failures from several activities merge into
            // one entry separated by " ; ".
            addError("", getMessage("api.plan.e2"));
        }
        // A blank scenario id is always an error, whatever the plan's category.
        if (!StringUtils.isNotBlank(activity.getScenarioExternalId())) {
            addError(activity.getExternalId(), getMessage("api.scenario.e2"));
        }
        if (!StringUtils.isNotBlank(activity.getName())) {
            addError(activity.getExternalId(), getMessage("api.activity.e2"));
        }
        if (!StringUtils.isNotBlank(activity.getExternalId())) {
            // With a blank external id the error key is that same blank value, so errors from
            // several such activities are merged under one id.
            addError(activity.getExternalId(), getMessage("api.activity.e3"));
        }
        if (!StringUtils.isNotBlank(activity.getSortOrder())) {
            addError(activity.getExternalId(), getMessage("api.activity.e4"));
        }
        if (!StringUtils.isNotBlank(activity.getScreenCode())) {
            addError(activity.getExternalId(), getMessage("api.activity.e5"));
        }
        // WYSIWYG needs content rather than a reference id; the else branch asks for a reference
        // id only for the listed screen codes.
        if (StringUtils.equals(activity.getScreenCode(), "WYSIWYG") && !StringUtils.isNotBlank(activity.getScreenContent())) {
            addError(activity.getExternalId(), getMessage("api.activity.e6"));
        } else {
            if (EclipseStringUtils.equalsOr(activity.getScreenCode(), referToExternalIdScreens)) {
                if (!StringUtils.isNotBlank(activity.getReferToExternalId())) {
                    addError(activity.getExternalId(), getMessage("api.activity.e7"));
                }
            }
        }
        // The map holds errors from earlier activities in the batch as well, so once any activity
        // has failed, later ones skip the reference lookups. Screen codes with no branch below
        // pass without a lookup.
        if (errors.isEmpty()) {
            String screenCode = activity.getScreenCode();
            if ("CONTACT_A_THIRD_PARTY".equals(screenCode)) {
                Contact thirdPartyWithRef = thirdPartyContactService.findByExternalId(activity.getReferToExternalId());
                if (thirdPartyWithRef != null) {
                    // parentPlan cannot be null here, because a missing plan adds an error and the
                    // empty-map check above would then skip this block.
                    String planDataGroupIds = parentPlan.getDataGroupIds();
                    String thirdPartyDataGroupIds = thirdPartyWithRef.getDataGroupIds();
                    // Compares the plan's data group id string with the referenced contact's
                    // through EclipseStringUtils.stringListContains; a false result is reported as
                    // e11.
                    boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, thirdPartyDataGroupIds);
                    if (!hasPermission) {
                        addError(activity.getExternalId(), getMessage("api.activity.e11"));
                    }
                } else {
                    // A refer-to id that matches no third-party contact is reported with e10, as
                    // in the other branches.
                    addError(activity.getExternalId(), getMessage("api.activity.e10"));
                }
            } else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(screenCode)) {
                Person person = personService.findByExternalId(activity.getReferToExternalId());
                if (person != null) {
                    String planDataGroupIds = parentPlan.getDataGroupIds();
                    String personDataGroupIds = person.getDataGroupIds();
                    boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                    if (!hasPermission) {
                        addError(activity.getExternalId(), getMessage("api.activity.e11"));
                    }
                } else {
                    addError(activity.getExternalId(), getMessage("api.activity.e10"));
                }
            } else if ("WYSIWYG".equals(screenCode)) {
                // No referenced entity to check
            } else if ("CONTACT_A_SPECIFIC_TEAM_MEMBER".equals(screenCode)) {
                // Team member screens look up a person, just as internal key contact screens do.
                Person person = personService.findByExternalId(activity.getReferToExternalId());
                if (person != null) {
                    String planDataGroupIds = parentPlan.getDataGroupIds();
                    String personDataGroupIds = person.getDataGroupIds();
                    boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                    if (!hasPermission) {
                        addError(activity.getExternalId(), getMessage("api.activity.e11"));
                    }
                } else {
                    addError(activity.getExternalId(), getMessage("api.activity.e10"));
                }
            } else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(screenCode)) {
                // Emergency contacts use the same data group comparison with the plan.
                EmergencyContact emergencyContact = emergencyContactService.findByExternalId(activity.getReferToExternalId());
                if (emergencyContact != null) {
                    String planDataGroupIds = parentPlan.getDataGroupIds();
                    String personDataGroupIds = emergencyContact.getDataGroupIds();
                    boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                    if (!hasPermission) {
                        addError(activity.getExternalId(), getMessage("api.activity.e11"));
                    }
                } else {
                    addError(activity.getExternalId(), getMessage("api.activity.e10"));
                }
            } else if ("SPECIFIC_GENERAL_CONTENT".equals(screenCode)) {
                // General content is looked up through the procedure service by the refer-to id.
                Procedure generalContent = procedureService.findByExternalId(activity.getReferToExternalId());
                if (generalContent != null) {
                    String planDataGroupIds = parentPlan.getDataGroupIds();
                    String generalContentDataGroupIds = generalContent.getDataGroupIds();
                    boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, generalContentDataGroupIds);
                    if (!hasPermission) {
                        addError(activity.getExternalId(), getMessage("api.activity.e11"));
                    }
                } else {
                    addError(activity.getExternalId(), getMessage("api.activity.e10"));
                }
            }
        }
    }

    /**
     * Returns false and records an error under "" when the external id is null or empty; a blank
     * id made only of spaces passes.
     */
    private Boolean validateDelete(ActivityApiRequest.ActivityApi activityApi) {
        if (StringUtils.isEmpty(activityApi.getExternalId())) {
            addError("", getMessage("api.activity.e1"));
            return false;
        }
        return true;
    }
}
