/*
 * Serves the admin page that shows and saves the mandatory alert. Spring calls setupForm before
 * each handler to build a fresh form, and initBinder converts request strings into a
 * MandatoryAlert, Person objects and the assignee list. The GET handler replaces the form's alert
 * with the one the service returns. The POST handler saves the bound alert when binding raised no
 * errors and flags the model when nobody is assigned. Both handlers render the same view.
 */
package au.com.priritra.bamboo.ui.controller.admin.mandatoryalert;

import au.com.priritra.bamboo.business.MandatoryAlertService;
import au.com.priritra.bamboo.model.jcr.MandatoryAlert;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.MandatoryAlertEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Controller for Mandatory Alert
 */

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class MandatoryAlertController {

	@Autowired
	private MandatoryAlertService mandatoryAlertService;
	
	/**
	 * Setup form object
	 */
	@ModelAttribute("mandatoryAlertForm") 
	public MandatoryAlertForm setupForm() { 
		// Returns a form holding an empty alert and empty search criteria, so request parameters
		// such as mandatoryAlert.assignTo always have a non-null object to bind onto.
		MandatoryAlertForm form = new MandatoryAlertForm();
		MandatoryAlert mandatoryAlert = new MandatoryAlert();
		form.setMandatoryAlert(mandatoryAlert);
		SingleFieldSearchCriteria searchCriteria = new SingleFieldSearchCriteria();
		form.setSearchCriteria(searchCriteria);
		return form;
	}
	
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// The MandatoryAlert editor applies only to the "mandatoryAlert" property path. The Person
		// editor applies to every Person-typed property. The collection editor turns the submitted
		// mandatoryAlert.assignTo value or values into a List of Person.
		binder.registerCustomEditor(MandatoryAlert.class, "mandatoryAlert",
			    new MandatoryAlertEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Person.class,
				new PersonEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "mandatoryAlert.assignTo",
	            new PersonCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
	}

	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = { "/mandatory-alert/edit.html" }, method= RequestMethod.GET)
	public ModelAndView editGet(MandatoryAlertForm form, Map<String, Object> model) {
		// The service call takes no key, so this page always edits whichever single alert the
		// service returns.
		MandatoryAlert mandatoryAlert = mandatoryAlertService.findMandatoryAlert();
		form.setMandatoryAlert(mandatoryAlert);
		model.put("action", "edit");
		return new ModelAndView("mandatoryalert/mandatory_alert", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = { "/mandatory-alert/edit.html" }, method= RequestMethod.POST)
	public ModelAndView editPost(MandatoryAlertForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
			
		// No validator runs here, so the errors can only come from data binding, for example an
		// assignee value the editors cannot convert.
		if(!errors.hasErrors()){
			String assignTo = request.getParameter("mandatoryAlert.assignTo");
			
			// StringUtils.isEmpty is true for both a missing and a blank parameter. In either case
			// the binder supplies no value for assignTo, so the list is set to empty here and the
			// save stores no assignees.
			if (StringUtils.isEmpty(assignTo)) {
				form.getMandatoryAlert().setAssignTo(new ArrayList<Person>());
			}
			
			mandatoryAlertService.save(form.getMandatoryAlert());
			model.put("success", true);
		}
		
		// getAssignToList returns null when the alert or its list is null. This check runs even
		// when binding failed and nothing was saved.
		if (form.getAssignToList() == null || form.getAssignToList().isEmpty()) {
			model.put("notAssigned", Boolean.TRUE);
		}
		
		return new ModelAndView("mandatoryalert/mandatory_alert", model);
	}
}
