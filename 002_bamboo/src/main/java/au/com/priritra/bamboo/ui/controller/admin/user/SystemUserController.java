/*
 * Spring MVC controller for administering system users: searching them as JSON, deleting them,
 * editing their details, setting their passwords and emailing their account details. Each handler
 * works on the same UserForm, which setupForm builds and the binder fills; the editors registered
 * in initBinder turn its person property into a Person. The write handlers follow one order:
 * validate into Errors, then deny non-admins who are outside the person's data groups, then act
 * only if no errors were recorded. Edits and password changes go to LDAP first and are saved
 * through PersonService only when LDAP reports SUCCESS. The edit page is re-rendered with the
 * console group and time zone lists on every outcome.
 */
package au.com.priritra.bamboo.ui.controller.admin.user;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.ConsoleGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Persons;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.ConsoleGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ConsoleGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Every handler needs ROLE_HAS_LICENSE plus either ROLE_SYSTEM_ADMIN or ROLE_DATA_GROUP_WRITE; the
 * write handlers narrow access further for callers who are not system admins.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and (hasRole('ROLE_SYSTEM_ADMIN') or hasRole('ROLE_DATA_GROUP_WRITE') )")
public class SystemUserController {

	/**
	 * Value of the action request parameter that sends a POST to /sysuser/edit.html to
	 * emailAccountDetails instead of editPersonPost.
	 */
	private static final String ACTION_EMAIL_ACCOUNT_DETAILS = "email_account_details";

	/** PersonService */
	@Autowired
	private PersonService personService;

	/** AuthService */
	@Autowired
	private AuthService authService;

	/** ConsoleGroupService */
	@Autowired
	private ConsoleGroupService consoleGroupService;

	/** messageSource */
	@Autowired
	private MessageSource messageSource;

	/**
	 * Spring calls this before each handler, and the UserForm parameters, named userForm by
	 * default, start from this instance, so the search criteria exist before request parameters
	 * are bound onto them.
	 */
	@ModelAttribute("userForm")
	public UserForm setupForm() {
		UserForm form = new UserForm();
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// Only the person property is converted with PersonEditor, which is given LOAD_ALL_REFS;
		// each editor gets the web application context of the current request.
		binder.registerCustomEditor(Person.class, "person",
				new PersonEditor(RequestContextUtils.getWebApplicationContext(request), PersonLogic.LOAD_TYPES.LOAD_ALL_REFS));
		// Applies to every ConsoleGroup-typed property, while the collection editor below covers
		// only the person.consoleGroups list.
		binder.registerCustomEditor(ConsoleGroup.class, new ConsoleGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "person.consoleGroups",
				new ConsoleGroupCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
	}

	@RequestMapping(value = { "/sysuser/api/list.*" }, method = RequestMethod.GET)
	@ResponseBody
	public Persons listApi(UserForm form) {
		// The search criteria come from request parameters bound onto the form, and the Persons
		// result is written as the response body.
		return this.personService.findPersons(form.getSearchCriteria());
	}

	@RequestMapping(value = { "/sysuser/api/delete.*" }, method = RequestMethod.POST)
	@ResponseBody
	public Object delete(UserForm form, Errors errors, HttpServletRequest request) {
		// A non-admin may delete only when isUserInDataGroup accepts the data groups of the person
		// as stored, re-read by id rather than taken from the submitted form; otherwise an empty
		// 403 is returned.
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(personService.findById(form.getPerson().getId()).getDataGroups())) {
			return new ResponseEntity(HttpStatus.FORBIDDEN);
		}
		// A person with weak references is not deleted; the caller gets a one-item list of
		// ApiError holding the errors.e5 message, with status 404.
		if (personService.hasWeakReferences(form.getPerson().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;

		}
		// After the delete, the person is returned as the body with the default status.
		this.personService.delete(form.getPerson());
		return form.getPerson();
	}

	@RequestMapping(value = { "/sysuser/list.html" }, method = RequestMethod.GET)
	public ModelAndView list(UserForm form) {
		// Renders the list page only; no model data is added here.
		return new ModelAndView("person/list");
	}

	/**
	 * Adds field errors for a blank first name, last name, email or status code, each with the
	 * field's localized label as the message argument; editPersonPost and emailAccountDetails
	 * share it.
	 */
	private void validatePerson(UserForm form, Errors errors, HttpServletRequest request) {

		RequestContext requestContext = new RequestContext(request);

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.firstName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.firstName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.lastName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.lastName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.email", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.email") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.statusCode", "errors.e1",
				new String[] { requestContext.getMessage("admin.person.status") }, "no message");
	}

	@RequestMapping(value = { "/sysuser/edit.html" }, method = RequestMethod.GET)
	public ModelAndView editPersonGet(UserForm form, Map<String, Object> model) {
		model.put("action", "edit");
		model.put("consoleGroupList", consoleGroupService.findAll());
		model.put("timeZoneList", personService.getTimezones());
		// loginSaved is true when the stored copy of the person, not the submitted one, already
		// has a username.
		model.put("loginSaved",
				StringUtils.isNotEmpty(personService.findById(form.getPerson().getId(), PersonLogic.LOAD_TYPES.DEFAULT).getUsername()));
		return new ModelAndView("person/sysuser", model);
	}

	@RequestMapping(value = { "/sysuser/edit.html" }, method = RequestMethod.POST)
	public ModelAndView editPersonPost(UserForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		// Validation runs before the access check, so a denied caller gets the access_denied view
		// whatever errors were recorded.
		validatePerson(form, errors, request);

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return new ModelAndView("static/access_denied");
		}

		if (!errors.hasErrors()) {
			// With a username, the account is added to LDAP first and saved only on SUCCESS; on
			// failure the LDAP result's message code goes on the username field and nothing is
			// saved. Without a username, the person is saved directly.
			if (form.getPerson() != null && StringUtils.isNotEmpty(form.getPerson().getUsername())) {
				LdapUtils.LdapResult ldapResult = personService.addUserToLdap(form.getPerson());
				if (LdapUtils.LdapResult.SUCCESS.equals(ldapResult)) {
					personService.savePersonWithConsoleGroups(form.getPerson());
					model.put("success", true);
				} else {
					errors.rejectValue("person.username", LdapUtils.getLdapErrorMessage(ldapResult));
				}
			} else {
				personService.savePersonWithConsoleGroups(form.getPerson());
				model.put("success", true);
			}
		}
		// The lists and loginSaved are rebuilt on every outcome because the same view is
		// re-rendered; loginSaved is read after any save, so after a successful first LDAP add it
		// shows true.
		model.put("consoleGroupList", consoleGroupService.findAll());
		model.put("timeZoneList", personService.getTimezones());
		model.put("loginSaved",
				StringUtils.isNotEmpty(personService.findById(form.getPerson().getId(), PersonLogic.LOAD_TYPES.DEFAULT).getUsername()));
		return new ModelAndView("person/sysuser", model);
	}

	/**
	 * Both fields are required. The errors.e10 mismatch check runs only when both are non-empty:
	 * for example, abc and abd give errors.e10 on newPassword, while an empty verify field gives
	 * only its required error.
	 */
	private void validatePersonPassword(UserForm form, Errors errors, HttpServletRequest request) {

		RequestContext requestContext = new RequestContext(request);

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "newPassword", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.newPassword") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "verifyNewPassword", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.verifyNewPassword") }, "no message");
		if (StringUtils.isNotEmpty(form.getNewPassword()) && StringUtils.isNotEmpty(form.getVerifyNewPassword())) {
			if (!StringUtils.equals(form.getNewPassword(), form.getVerifyNewPassword())) {
				errors.rejectValue("newPassword", "errors.e10");
			}
		}
	}

	@RequestMapping(value = { "/sysuser/edit-password.html" }, method = RequestMethod.GET)
	public ModelAndView editPasswordGet(UserForm form, Map<String, Object> model) {
		model.put("action", "edit");
		return new ModelAndView("person/sysuser_password", model);
	}

	@RequestMapping(value = { "/sysuser/edit-password.html" }, method = RequestMethod.POST)
	public ModelAndView editPasswordPost(UserForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validatePersonPassword(form, errors, request);

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return new ModelAndView("static/access_denied");
		}

		if (!errors.hasErrors()) {
			// The new password and a cleared reset flag are set on the bound person before the
			// LDAP change. On SUCCESS the person is saved and the user's authentication refreshed;
			// otherwise the LDAP error goes on newPassword and nothing is saved.
			Person person = form.getPerson();
			person.setPassword(form.getNewPassword());
			person.setPasswordReset(false);
			LdapUtils.LdapResult ldapResult = personService.changeUserPassword(form.getPerson());
			if (LdapUtils.LdapResult.SUCCESS.equals(ldapResult)) {
				personService.save(person);
				authService.refreshUserAuth(person);
				model.put("success", true);
			} else {
				errors.rejectValue("newPassword", LdapUtils.getLdapErrorMessage(ldapResult));
			}
		}
		return new ModelAndView("person/sysuser_password", model);
	}

	/**
	 * Spring prefers this mapping over editPersonPost because of its params condition, so only
	 * POSTs that carry action=email_account_details reach it.
	 */
	@RequestMapping(value = {
			"/sysuser/edit.html" }, method = RequestMethod.POST, params = { "action=" + ACTION_EMAIL_ACCOUNT_DETAILS })
	public ModelAndView emailAccountDetails(UserForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {

		validatePerson(form, errors, request);

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return new ModelAndView("static/access_denied");
		}

		if (!errors.hasErrors()) {
			// The person is not saved here; a false result records errors.e33 as a global error
			// rather than as a field error.
			boolean success = personService.emailAccountDetails(form.getPerson());
			if (success) {
				model.put("emailSuccess", true);
			} else {
				errors.reject("errors.e33");
			}
		}
		model.put("consoleGroupList", consoleGroupService.findAll());
		model.put("timeZoneList", personService.getTimezones());
		model.put("loginSaved",
				StringUtils.isNotEmpty(personService.findById(form.getPerson().getId(), PersonLogic.LOAD_TYPES.DEFAULT).getUsername()));
		return new ModelAndView("person/sysuser", model);
	}
}
