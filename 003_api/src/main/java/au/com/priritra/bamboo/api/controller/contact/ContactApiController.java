/*
 * Exposes two GET endpoints that return contact lists, one of third-party contacts and one of
 * internal persons. Each handler first trims the email and deviceId parameters, resolves the
 * person by email, and passes that person and the device id to the auth service. Only after that
 * is the list fetched and returned as the response body, and the list does not depend on the
 * caller's identity.
 */
package au.com.priritra.bamboo.api.controller.contact;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.pub.ContactsApi;
import au.com.priritra.bamboo.model.api.pub.PersonsApi;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ContactApiController {

	@Autowired
	private ThirdPartyContactService thirdPartyContactService;

	@Autowired
	private AuthService authService;

	@Autowired
	private PersonService personService;

	@RequestMapping(value = "/contact/third-party/list", method = RequestMethod.GET)
	public @ResponseBody
	ContactsApi getThirdPartyContacts(HttpServletRequest request) {
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		String deviceId = StringUtils.trimToEmpty(request
				.getParameter("deviceId"));

		Person person = personService.findByEmail(email);
		// The outcome of this call is not inspected here; the list below is fetched only once the
		// call returns normally.
		authService.authenticatePersonForPublicApi(person, deviceId);

		// The service is called with null rather than any request value, so every caller that gets
		// this far receives the same list.
		return thirdPartyContactService.findContactsApi(null);
	}

	@RequestMapping(value = "/contact/internal/list", method = RequestMethod.GET)
	public @ResponseBody
	PersonsApi getInternalKeyContacts(HttpServletRequest request) {
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		String deviceId = StringUtils.trimToEmpty(request
				.getParameter("deviceId"));

		Person person = personService.findByEmail(email);
		authService.authenticatePersonForPublicApi(person, deviceId);

		PersonsApi persons = personService.findAllApi();
		return persons;
	}
}
