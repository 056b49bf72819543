/*
 * Serves the call-tree list to the public API. A GET with email and deviceId looks up the person
 * by email and passes them to the auth service, then asks the person service for call trees keyed
 * by the same email.
 */
package au.com.priritra.bamboo.api.controller.calltree;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.pub.CallTrees;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CallTreeController {

	@Autowired
	private PersonService personService;

	@Autowired
	private AuthService authService;

	@RequestMapping(value = "/calltree/list", method = RequestMethod.GET)
	public @ResponseBody
	CallTrees getCallTree(HttpServletRequest request) {
		// Missing parameters become empty strings rather than null, so the lookups below always
		// receive a non-null email and device id.
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		String deviceId = StringUtils.trimToEmpty(request
				.getParameter("deviceId"));
		Person person = personService.findByEmail(email);
		authService.authenticatePersonForPublicApi(person, deviceId);
		CallTrees callTrees = personService.getCallTrees(email);
		return callTrees;
	}
}
