/*
 * Serves GET /activity/list by reading the trimmed email and scenarioId parameters and checking
 * that the scenario id is present and names an existing scenario. It then looks up the person by
 * email, authenticates them with the optional device id, and returns the activity categories for
 * that email and scenario. A validation failure returns an Errors body instead. Because the return
 * type is Object, either result is written as the response body.
 */
package au.com.priritra.bamboo.api.controller.activity;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.ActivityCategoryService;
import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.model.api.admin.Errors;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Scenario;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

@Controller
public class ActivityListApiController extends BaseApiController {

    @Autowired
    private ActivityCategoryService activityCategoryService;

    @Autowired
    private ScenarioService scenarioService;

    @Autowired
    private PersonService personService;

    @Autowired
    private AuthService authService;

    @RequestMapping(value = "/activity/list", method = RequestMethod.GET)
    @ResponseBody
    public Object list(final HttpServletRequest request) {
        // Email address of the Person. Mandatory.
        String email = StringUtils.trimToEmpty(request.getParameter("email"));
        // Scenario Id
        String scenarioId = StringUtils.trimToEmpty(request.getParameter("scenarioId"));

        // Validation runs before the person lookup and authentication, so a missing or unknown
        // scenario id is answered with an error body before the caller is authenticated.
        Errors errors = validate(scenarioId, request);
        if (errors != null) {
            return errors;
        }

        // The Unique Device Identifier. Optional.
        String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));

        // Authenticate request
        Person person = personService.findByEmail(email);
        // The return value is not used; the category lookup is reached only when this call returns
        // normally.
        authService.authenticatePersonForPublicApi(person, deviceId);

        return activityCategoryService.findActivityCategories(email, scenarioId);
    }

    /**
     * Returns an Errors for the first failing check, or null when scenarioId is non-empty and
     * scenarioService finds a scenario for it. Codes and texts come from the request's message
     * source through RequestContext. An empty id gives e13, and trimToEmpty turns a missing
     * parameter into the empty string, so it lands here too. An id with no matching scenario gives
     * e14.
     */
    private Errors validate(String scenarioId, HttpServletRequest request) {
        Errors errors = null;
        RequestContext requestContext = new RequestContext(request);

        if (StringUtils.isEmpty(scenarioId)) {
            String errorString = getError(requestContext.getMessage("api.errors.e13.code"), requestContext.getMessage("api.errors.e13.message"));
            return getErrors(errorString);
        } else {
            Scenario scenario = scenarioService.findById(scenarioId);
            if (scenario == null) {
                String errorString = getError(requestContext.getMessage("api.errors.e14.code"), requestContext.getMessage("api.errors.e14.message"));
                return getErrors(errorString);
            }
        }

        return errors;
    }
}
