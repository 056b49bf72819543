/*
 * Returns team profiles for the caller. list trims the email and deviceId parameters, finds the
 * person by email and passes both to the authentication service. It then asks the profile service
 * for profiles using that same person object.
 */
package au.com.priritra.bamboo.api.controller.locatemyteamprofile;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.LocateMyTeamProfileService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.pub.ApiLocateMyTeamProfiles;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LocateMyTeamProfileController {
	
	@Autowired
	private LocateMyTeamProfileService locateMyTeamProfileService;
	
	@Autowired
	private PersonService personService;
	
	@Autowired
	private AuthService authService;

	/**
	 * Get locate my team profile list
	 * 
	 * GET /locate-my-team-profile/list
	 * 
	 * @param request
	 */
	@RequestMapping(value="/locate-my-team-profile/list", method = RequestMethod.GET)
	public @ResponseBody ApiLocateMyTeamProfiles list(HttpServletRequest request) {
		// A missing email becomes an empty string before the lookup, rather than null.
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		Person person = personService.findByEmail(email);
		
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		// The return value is ignored, and the profile search runs only after this call returns.
		authService.authenticatePersonForPublicApi(person, deviceId);		
			
        // The person from the email lookup, not the raw email string, selects the profiles.
        ApiLocateMyTeamProfiles profiles = locateMyTeamProfileService.findProfiles(person);
        
        return profiles;
	}
}
