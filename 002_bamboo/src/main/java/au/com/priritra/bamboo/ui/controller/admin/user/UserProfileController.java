/*
 * Spring MVC controller that lets the logged-in user edit their own profile and change their own
 * password. The person property is bound through LoggedInUserEditor, and the GET handler puts the
 * logged-in user from PersonService on the form. Profile edits are validated, including an email
 * format and uniqueness check, then saved with PersonService.save. Password changes pass the
 * username, the current password and the new password to PersonService.changePassword and report
 * its LDAP result. Each POST re-renders its own view with a success flag or errors.
 */
package au.com.priritra.bamboo.ui.controller.admin.user;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.LoggedInUserEditor;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * No class-level role rule is declared here, unlike on the admin user controllers.
 */
@Controller
public class UserProfileController {

	/** PersonService */
	@Autowired
	private PersonService personService;
	
	/**
	 * Supplies the userForm instance that each handler's UserForm parameter starts from, with
	 * empty search criteria.
	 */
	@ModelAttribute("userForm")
	public UserForm setupForm() {
		UserForm form = new UserForm();
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(Person.class, "person",
				new LoggedInUserEditor(RequestContextUtils.getWebApplicationContext(request)));
	}

	private void validateUser(UserForm form, Errors errors, HttpServletRequest request) {

		RequestContext requestContext = new RequestContext(request);

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.firstName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.firstName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.lastName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.lastName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.email", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.email") }, "no message");
		// Format and uniqueness are checked only for a non-empty email, and a malformed one gets
		// errors.e16. A well-formed one gets errors.e12 when findByEmail returns a different
		// person: for example, an email held by person A but submitted on person B fails, while
		// the user's own email passes.
		String email = form.getPerson().getEmail();
		if(StringUtils.isNotEmpty(email)) {
			if(EmailValidator.getInstance().isValid(email)) {
				Person person =  personService.findByEmail(email);
				if(StringUtils.isNotEmpty(email) && person != null && !StringUtils.equals(person.getId(), form.getPerson().getId()) ) {
					errors.rejectValue("person.email", "errors.e12");
				}
			} else {
				errors.rejectValue("person.email", "errors.e16");
			}
		}
	}

	@RequestMapping(value = {"/user-profile/edit.html"}, method = RequestMethod.GET)
	public ModelAndView editUserGet(UserForm form, Map<String, Object> model) {
		// The form is filled from the logged-in user rather than from request parameters.
		Person person = personService.findLoggedInUser();
		form.setPerson(person);
		model.put("timeZoneList", personService.getTimezones());
		return new ModelAndView("person/user_profile", model);
	}

	@RequestMapping(value = {"/user-profile/edit.html"}, method = RequestMethod.POST)
	public ModelAndView editUserPost(UserForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validateUser(form, errors, request);
		if (!errors.hasErrors()) {
			// A blank status code becomes active; the person is then stored with save, not
			// savePersonWithConsoleGroups.
			if (form.getPerson() != null && StringUtils.isEmpty(form.getPerson().getStatusCode())) {
				form.getPerson().setStatusCode("active");
			}
			personService.save(form.getPerson());
			model.put("success", true);
		}
		model.put("timeZoneList", personService.getTimezones());
		return new ModelAndView("person/user_profile", model);
	}

	private void validateUserPassword(UserForm form, Errors errors, HttpServletRequest request) {

		RequestContext requestContext = new RequestContext(request);

		// With no current password, only that field is reported and the new and verify fields go
		// unchecked. Otherwise both are required and must match, and a mismatch gives errors.e10
		// on newPassword.
		if (StringUtils.isEmpty(form.getCurrentPassword())) {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "currentPassword", "errors.e3",
					new String[] { requestContext.getMessage("admin.person.currentPassword") }, "no message");
		} else {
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
	}

	@RequestMapping(value = { "/user-profile/edit-password.html" }, method = RequestMethod.GET)
	public ModelAndView editPasswordGet(UserForm form) {
		return new ModelAndView("person/user_profile_password");
	}

	@RequestMapping(value = { "/user-profile/edit-password.html" }, method = RequestMethod.POST)
	public ModelAndView editPasswordPost(UserForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validateUserPassword(form, errors, request);
		if (!errors.hasErrors()) {
			// The username comes from the bound person. A non-SUCCESS LDAP result puts its message
			// code on newPassword, and this method makes no save call.
			LdapUtils.LdapResult ldapResult = personService.changePassword(form.getPerson().getUsername(), form.getCurrentPassword(), form.getNewPassword());
			if(LdapUtils.LdapResult.SUCCESS.equals(ldapResult)) {
				model.put("success", true);
			}
			else {
				errors.rejectValue("newPassword", LdapUtils.getLdapErrorMessage(ldapResult));
			}
		}
		return new ModelAndView("person/user_profile_password", model);
	}
}
