/*
 * Handles the alert button for a caller identified by email and deviceId. GET returns the caller's
 * alert button profile, and POST performs an activate or deactivate action. Both methods look the
 * person up by email and pass the person and device to the authentication service before doing
 * anything else. POST dispatches on the action parameter. For any other action value it returns an
 * Errors body, built from the e36 message keys through the base class helpers.
 */
package au.com.priritra.bamboo.api.controller.myalertbutton;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.MyAlertButtonService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.pub.ApiMyAlertButtons;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Controller for alert button action, including loading, activate and deactivate
 *
 */
@Controller
public class MyAlertButtonController extends BaseApiController
{
	/**
	 * Compared case-insensitively with the trimmed action parameter, so "Activate" or " ACTIVATE "
	 * both select activation.
	 */
	public static final String ACTION_ACTIVATE = "activate";
	
	public static final String ACTION_DEACTIVATE = "deactivate";
	
	@Autowired
	private MyAlertButtonService myAlertButtonService;
	
	@Autowired
	private PersonService personService;
	
	@Autowired
	private AuthService authService;
	
	/**
	 * GET /my-alert-button
	 * 
	 * Response:
	 * JSON string with error or object data model detail.
	 */
	@RequestMapping(value="/my-alert-button", method = RequestMethod.GET)
	public @ResponseBody ApiMyAlertButtons profile(HttpServletRequest request) {
		
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		Person person = personService.findByEmail(email);
		
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		authService.authenticatePersonForPublicApi(person, deviceId);	
		
		ApiMyAlertButtons profiles = myAlertButtonService.findMyAlertButtonProfile(person);
		
		return profiles;
	}
	
	/**
	 * Perform action of the alert button, including activate or
	 * deactivate. The action is passed as a POST parameter.
	 * 
	 * POST /my-alert-button
	 * 
	 * Request:
	 * action
	 * note if action == deactivate
	 * 
	 * Response:
	 * JSON string with error or meta info.
	 */
	@RequestMapping(value="/my-alert-button", method = RequestMethod.POST)
	public @ResponseBody Object action(HttpServletRequest request) 
	{
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		Person person = personService.findByEmail(email);
		
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		authService.authenticatePersonForPublicApi(person, deviceId);	
		
		String action = StringUtils.trimToEmpty(request.getParameter("action"));
		// An empty or missing action matches neither branch and falls through to the e36 error.
		if (StringUtils.equalsIgnoreCase(action, ACTION_ACTIVATE) ) {
			return myAlertButtonService.activate(person);
			
		} else if ( StringUtils.equalsIgnoreCase(action, ACTION_DEACTIVATE) ) {
			
			// Deactivation takes an id string instead of the person, so a null person becomes an
			// empty id here rather than being dereferenced.
			String personId = (person == null) ? "" : person.getId();
			// The note is read only for deactivation; activation ignores it.
			String note = StringUtils.trimToEmpty(request.getParameter("note"));
			return myAlertButtonService.deactivate(personId, note);
		}
		
		// initialise error output
		RequestContext requestContext = new RequestContext(request);
		// The code and message texts come from the request's message source via RequestContext.
		// getError combines them into one string, and getErrors wraps that string into the
		// response body.
		String errorString = getError(requestContext.getMessage("api.errors.e36.code"), 
				                          requestContext.getMessage("api.errors.e36.message"));
		return getErrors(errorString);
	}
}
