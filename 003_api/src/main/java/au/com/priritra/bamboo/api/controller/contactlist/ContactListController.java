/*
 * Returns the contact list for a scenario and an optional team. The request is validated first,
 * and the first problem found is returned as an Errors body. Otherwise the caller is resolved by
 * email and passed to the auth service, and the contact list service builds the response from the
 * team and scenario ids. The handler returns Object because the body is either an Errors value or
 * the list.
 */
package au.com.priritra.bamboo.api.controller.contactlist;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.ContactListService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.TeamService;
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
public class ContactListController extends BaseApiController {

	@Autowired
	private ScenarioService scenarioService;

	@Autowired
	private TeamService teamService;

	@Autowired
	private ContactListService contactListService;

	@Autowired
	private PersonService personService;

	@Autowired
	private AuthService authService;

	@RequestMapping(value = "/contact/list", method = RequestMethod.GET)
	public @ResponseBody
	Object getContactList(HttpServletRequest request) {

		String scenarioId = StringUtils.trimToEmpty(request
				.getParameter("scenarioId"));
		String teamId = StringUtils.trimToEmpty(request.getParameter("teamId"));

		// validate required/optional parameters
		Errors errors = validate(scenarioId, teamId, request);
		if (errors != null) {
			return errors;
		}

		// authenticate the requesting person
		if (StringUtils.isNotEmpty(scenarioId)) {
			String email = StringUtils
					.trimToEmpty(request.getParameter("email"));
			Person person = personService.findByEmail(email);
			authService.authenticatePersonForPublicApi(person, null);
		}

		// teamId is an empty string here when no team was given.
		return contactListService.getContactList(teamId, scenarioId);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: a missing scenarioId gives e13,
	 * an unknown scenario gives e14, and a non-empty teamId that names no team gives e34. An empty
	 * teamId is allowed. Codes and messages are resolved through the request's RequestContext, so
	 * their text follows the request locale.
	 */
	private Errors validate(String scenarioId, String teamId,
			HttpServletRequest request) {
		Errors errors = null;
		RequestContext requestContext = new RequestContext(request);

		if (StringUtils.isEmpty(scenarioId)) {

			String errorString = getError(
					requestContext.getMessage("api.errors.e13.code"),
					requestContext.getMessage("api.errors.e13.message"));
			return getErrors(errorString);
		} else {
			Scenario scenario = scenarioService.findById(scenarioId);
			if (scenario == null) {

				String errorString = getError(
						requestContext.getMessage("api.errors.e14.code"),
						requestContext.getMessage("api.errors.e14.message"));
				return getErrors(errorString);
			}
		}

		if (StringUtils.isNotEmpty(teamId)) {

			if (teamService.findById(teamId) == null) {

				String errorString = getError(
						requestContext.getMessage("api.errors.e34.code"),
						requestContext.getMessage("api.errors.e34.message"));
				return getErrors(errorString);
			}
		}

		// Reached only when every check passed; errors is still null, which the caller treats as
		// valid input.
		return errors;
	}
}
