/*
 * Serves the list of emergency contacts to a caller identified by request parameters. list reads
 * and trims the email and deviceId parameters and looks the person up by email. It then passes the
 * person and device to the authentication service, and only after that asks the emergency contact
 * service for the list.
 */
package au.com.priritra.bamboo.api.controller.emergencycontact;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.pub.EmergencyContactsApi;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EmergencyContactApiController 
{
	@Autowired
	private EmergencyContactService emergencyContactService;
	
	@Autowired
	private PersonService personService;
	
	@Autowired
	private AuthService authService;
	
	/**
	 * Controller for the public list Emergency Contact APIs
	 * 
	 * Get list of Emergency Contacts
	 * GET /contact/emergency/list
	 */
	@RequestMapping(value="/contact/emergency/list", method = RequestMethod.GET)
	public @ResponseBody EmergencyContactsApi list(HttpServletRequest request) 
	{
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		Person person = personService.findByEmail(email);
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		// The result of this call is not used, and the contact lookup below runs only once it
		// returns.
		authService.authenticatePersonForPublicApi(person, deviceId);		
		
		// The person found above is not passed on, because the service is called with null.
		return emergencyContactService.findEmergencyContactsApi(null);
	}
}
