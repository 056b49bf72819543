/*
 * Returns roles for a scenario. list trims the email, scenarioId and deviceId parameters and
 * validates scenarioId first, returning an Errors body if validation fails. Only a valid scenario
 * leads on to the person lookup and authentication. The role query that follows takes the email
 * string and the scenario id.
 */
package au.com.priritra.bamboo.api.controller.myrole;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.RoleService;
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
public class MyRoleApiController extends BaseApiController
{
	@Autowired
	private RoleService roleService;
	
	@Autowired
	private ScenarioService scenarioService;
	
	@Autowired
	private AuthService authService;
	
	@Autowired
	private PersonService personService;
	
	/**
	 * GET /role/list
	 * 
	 * Response:
	 * JSON string with error or array of roles.
	 */
	@RequestMapping(value="/role/list", method = RequestMethod.GET)
	public @ResponseBody Object list(HttpServletRequest request) 
	{
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		String scenarioId = StringUtils.trimToEmpty(request.getParameter("scenarioId"));
		
		// Validation runs before authentication, so an empty or unknown scenarioId gets an error
		// response whatever the email and device are.
		Errors errors = validate(scenarioId, request);
		if ( errors != null ) {
			return errors;
		}
		
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		Person person = personService.findByEmail(email);
		authService.authenticatePersonForPublicApi(person, deviceId);
		
		return roleService.findRoles(email, scenarioId);
	}
	
	/**
	 * Returns null when scenarioId is non-empty and the scenario service finds it. An empty id
	 * yields the e13 error, and an id with no matching scenario yields e14. Each error is built
	 * from message keys through getError and getErrors.
	 */
	private Errors validate(String scenarioId, HttpServletRequest request) 
	{
		Errors errors = null;
		
		// initialise error output
		RequestContext requestContext = new RequestContext(request);
		
		if ( StringUtils.isEmpty(scenarioId) ) {
			String errorString = getError(requestContext.getMessage("api.errors.e13.code"), 
					                          requestContext.getMessage("api.errors.e13.message"));
			
			return getErrors(errorString);
		}
		
		// Reached only with a non-empty id, so this lookup never gets an empty string.
		Scenario scenario = scenarioService.findById(scenarioId);
		if ( scenario == null ) {
			String errorString = getError(requestContext.getMessage("api.errors.e14.code"), 
                    requestContext.getMessage("api.errors.e14.message"));

			return getErrors(errorString);
		}
		
		// errors is never reassigned, so this line always returns null.
		return errors;
	}
}
