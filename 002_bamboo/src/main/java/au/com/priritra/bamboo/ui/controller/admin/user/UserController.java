/*
 * Spring MVC controller for editing a user's name, console groups and time zone on the person/user
 * page. The UserForm built by setupForm receives a Person that PersonEditor converts with
 * LOAD_ALL_REFS. The POST handler validates it and, only if no errors were recorded, saves it
 * together with its console groups.
 */
package au.com.priritra.bamboo.ui.controller.admin.user;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * Callers need ROLE_HAS_LICENSE and either the data group read or the data group write role; the
 * handlers make no further per-person check.
 */
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE')")
@Controller
public class UserController {

	@Autowired
	private PersonService personService;

	@ModelAttribute("userForm")
	public UserForm setupForm() {
		UserForm form = new UserForm();
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// Only the person property gets a custom editor; this controller registers no console
		// group editors.
		binder.registerCustomEditor(Person.class, "person",
				new PersonEditor(RequestContextUtils.getWebApplicationContext(request), PersonLogic.LOAD_TYPES.LOAD_ALL_REFS));
	}

	/**
	 * Requires first name, last name and console groups; unlike the system user form, email and
	 * status code are not required here.
	 */
	private void validateUser(UserForm form, Errors errors, HttpServletRequest request) {

		RequestContext requestContext = new RequestContext(request);

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.firstName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.firstName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.lastName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.lastName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.consoleGroups", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.consoleGroups") }, "no message");
	}

	@RequestMapping(value = {"/user/edit.html"}, method = RequestMethod.GET)
	public ModelAndView editUserGet(UserForm form, Map<String, Object> model) {
		model.put("timeZoneList", personService.getTimezones());
		return new ModelAndView("person/user", model);
	}

	@RequestMapping(value = {"/user/edit.html"}, method = RequestMethod.POST)
	public ModelAndView editUserPost(UserForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validateUser(form, errors, request);
		if (!errors.hasErrors()) {
			// A blank status code becomes active before saving, so an empty statusCode is stored
			// as active while any value already set is kept.
			if (form.getPerson() != null && StringUtils.isEmpty(form.getPerson().getStatusCode())) {
				form.getPerson().setStatusCode("active");
			}
			personService.savePersonWithConsoleGroups(form.getPerson());
			model.put("success", true);
		}
		// Time zones are added again on every outcome because the same view is re-rendered.
		model.put("timeZoneList", personService.getTimezones());
		return new ModelAndView("person/user", model);
	}
}
