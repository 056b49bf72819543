/*
 * Two public endpoints return home screen data after the same check. Each trims the email and
 * deviceId parameters, finds the person by email and passes the person and device to the
 * authentication service. list then returns category content without reference to the caller.
 * internalList instead hands the person to the content service for internal key contacts. Both
 * return Object, so the services decide the type of the response body.
 */
package au.com.priritra.bamboo.api.controller.homescreencontent;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.HomeScreenCategoryService;
import au.com.priritra.bamboo.business.HomeScreenContentService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HomeScreenListApiController {
	@Autowired
	private AuthService authService;
	
	@Autowired
	HomeScreenCategoryService homeScreenCategoryService;
	
	@Autowired
	HomeScreenContentService homeScreenContentService;
	
	@Autowired
	PersonService personService;
	
	/**
	 * Public API to get list of home screen content
	 * 
	 * @return list of categories with their contents
	 */
	@RequestMapping(value="/home-screen-content/list", method = RequestMethod.GET)
	public @ResponseBody Object list(HttpServletRequest request) {
		// trimToEmpty turns a missing parameter into an empty string, so the lookup never receives
		// null.
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		
		Person person = personService.findByEmail(email);
		
		authService.authenticatePersonForPublicApi(person, deviceId);
		
		return homeScreenCategoryService.getHomeScreenContent();
	}

	/**
	 * Public API to get internal home screen contacts content
	 * 
	 * @return list of key contacts
	 */
	@RequestMapping(value="/home-screen-content/contact/internal/list", method = RequestMethod.GET)
	public @ResponseBody Object internalList(HttpServletRequest request) {
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		
		Person person = personService.findByEmail(email);
		
		authService.authenticatePersonForPublicApi(person, deviceId);
		
		// Unlike list, this lookup depends on the person found from the email.
		return homeScreenContentService.findHomeScreenContentInternalKeyContacts(person);
	}
}
