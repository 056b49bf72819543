/*
 * Serves the admin pages and JSON endpoints for scenarios: search listing, create, edit, copy,
 * rename and delete. Spring builds a fresh ScenarioForm through setupForm and binds request
 * parameters into it with the editors set in initBinder; write handlers run validateScenario
 * before calling ScenarioService. validateScenario checks characters and the name, then compares
 * the data group ids of each selected third party with those of the scenario's plan, loaded
 * through PlanService and ThirdPartyContactService. JSON handlers return the bound scenario or a
 * 404 ResponseEntity of ApiError messages, and page handlers refill the model through
 * populateModel.
 */
package au.com.priritra.bamboo.ui.controller.admin.scenario;

import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Scenarios;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ContactEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ExternalKeyContactCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ThirdPartyContactCollectionEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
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

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class ScenarioController {

	/**
	 * Loads the scenario's plan, both for validation and for the page model.
	 */
	@Autowired
	private PlanService planService;
	
	@Autowired
	private ScenarioService scenarioService;
	
	/**
	 * Supplies third-party contacts, both for the page list and to reload each selected one during
	 * validation.
	 */
	@Autowired
	private ThirdPartyContactService thirdPartyContactService;

	@Autowired
	private MessageSource messageSource;

	/**
	 * The default attribute name of a ScenarioForm parameter is scenarioForm, so every handler
	 * binds into this instance. The empty Scenario lets paths such as scenario.planId bind.
	 */
	@ModelAttribute("scenarioForm")
	public ScenarioForm setupForm() {
		
		 ScenarioForm scenarioForm = new ScenarioForm();
		 scenarioForm.setScenario(new Scenario());
		 scenarioForm.setSearchCriteria(new SingleDependentFieldSearchCriteria());
		 
		 return scenarioForm;
	}
	
    /**
     * ScenarioEditor applies only at path scenario, while the Contact and Person editors apply to
     * any property of those types. Each List editor is tied to one path, so a list property not
     * named here binds without a custom editor. Every editor gets the web application context from
     * the request.
     */
    @InitBinder
    public void initBinder(final WebDataBinder binder, final HttpServletRequest request) {

        binder.registerCustomEditor(Scenario.class, "scenario", new ScenarioEditor(RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(Contact.class, new ContactEditor(RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(Person.class, new PersonEditor(RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(List.class, "scenario.thirdParties", new ThirdPartyContactCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(List.class, "scenario.externalKeyContacts", new ExternalKeyContactCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(List.class, "scenario.internalKeyContacts", new PersonCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * Any read or write role may list; the form's SingleDependentFieldSearchCriteria goes straight
     * to findScenarios.
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping (value = "/scenario/api/list.*", method = RequestMethod.GET)
    public @ResponseBody Scenarios listApi(ScenarioForm scenarioForm, Map<String, Object> model) {
   
    	return scenarioService.findScenarios(scenarioForm.getSearchCriteria());
    }

    /**
     * Errors must follow the form parameter to receive binding errors. Any error, including one
     * errors.e36 per third party outside the plan's data groups, becomes an ApiError returned with
     * status 404. Otherwise fromScenarioId and the bound scenario go to copy.
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/scenario/api/copy.*", method = RequestMethod.POST)
	public @ResponseBody Object copyScenarioApi(ScenarioForm scenarioForm, Errors errors, HttpServletRequest request) {
		
		validateScenario(scenarioForm, errors, request);
		
		if (errors.hasErrors()) {
			// Each code is resolved with its own arguments, e.g. errors.e36 with the third party's
			// name, against the locale from LocaleContextHolder.
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		
		scenarioService.copy(scenarioForm.getFromScenarioId(), scenarioForm.getScenario());

		return scenarioForm.getScenario();
		
	}
	
    /**
     * Same validation and error response as copyScenarioApi. On success the bound fromScenarioId
     * and scenario are passed to rename.
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/scenario/api/rename.*", method = RequestMethod.POST)
	public @ResponseBody Object renameScenarioApi(ScenarioForm scenarioForm, Errors errors, HttpServletRequest request) {
		
		validateScenario(scenarioForm, errors, request);
		
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		
		scenarioService.rename(scenarioForm.getFromScenarioId(), scenarioForm.getScenario());

		return scenarioForm.getScenario();
		
	}

    /**
     * No validation runs here. A scenario for which hasWeakReferences is true yields a single
     * errors.e5 ApiError with status 404 and is not deleted.
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/scenario/api/delete.*", method = RequestMethod.POST)
	public @ResponseBody Object deleteScenarioApi(ScenarioForm process, Errors errors, HttpServletRequest request) {
		
		if (scenarioService.hasWeakReferences(process.getScenario().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		
		scenarioService.delete(process.getScenario());
		
		return process.getScenario();
		
	}

	/**
	 * Errors accumulate instead of stopping at the first: invalid characters, then errors.e3 for a
	 * blank scenario.name, then the data group check.
	 */
	private void validateScenario(ScenarioForm scenarioForm, Errors errors, HttpServletRequest request) {
		
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);

		// The label comes from RequestContext, so the errors.e3 argument follows the request's
		// locale.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "scenario.name", "errors.e3", new String[]{requestContext.getMessage("admin.scenario.name")}, "no message");

		List<Contact> thirdParties = scenarioForm.getScenario().getThirdParties(); 
		
		// each third party must belong to data groups the plan has access to
		if (thirdParties != null && !thirdParties.isEmpty()) {
			// Uses the planId bound on the scenario. If no plan is found, the whole third-party
			// check is skipped and no error is added.
			String planId = scenarioForm.getScenario().getPlanId();
			Plan plan = planService.findById(planId);
			if (plan != null) {
				String planDataGroupIds = plan.getDataGroupIds();
				for (Contact thirdParty : thirdParties) {
					// Data group ids are read from the contact loaded by id, not from the bound
					// one; an id with no stored contact is skipped without an error.
					Contact thirdPartyWithRef = thirdPartyContactService.findById(thirdParty.getId());
					if (thirdPartyWithRef != null) {
						String thirdPartyDataGroupIds = thirdPartyWithRef.getDataGroupIds();
						boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, thirdPartyDataGroupIds);
						if (!hasPermission) {
							// Adds a global error that is not tied to a field. With two third
							// parties outside the plan's groups, two errors.e36 entries are added,
							// each naming one contact.
							errors.reject("errors.e36", new String[]{thirdPartyWithRef.getName()}, "");
						}
					}
				}
			}
		}

		
	}

	/**
	 * Uses the planId from the request to load that plan's third parties sorted by name, and the
	 * plan itself. Unlike populateModel, it adds no selectedDataGroups.
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/scenario/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(ScenarioForm scenarioForm, Map<String, Object> model) {

        model.put("action", "create");
        model.put("thirdPartyList", Contact.sortByName(thirdPartyContactService.findContactsByPlanId(scenarioForm.getScenario().getPlanId())));
        model.put("plan", planService.findById(scenarioForm.getScenario().getPlanId()));
		
		return new ModelAndView("scenario/scenario", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/scenario/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(ScenarioForm scenarioForm, Errors errors, HttpServletRequest request, Map<String, Object> model) {

		// The save happens only when there are no errors, but populateModel runs either way, so a
		// failed post can be shown again with its lists.
		validateScenario(scenarioForm, errors, request);
		
		if (!errors.hasErrors()) {
			scenarioService.save(scenarioForm.getScenario());

	        model.put("success", true);
		}

		populateModel(model, request, scenarioForm);
		
		return new ModelAndView("scenario/scenario", model);
	}
	
	/**
	 * Swaps in the stored scenario found by the bound id before populateModel runs, so the plan
	 * lookup uses the stored planId.
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/scenario/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(ScenarioForm scenarioForm, Map<String, Object> model, HttpServletRequest request) {

		Scenario scenario = scenarioService.findById(scenarioForm.getScenario().getId());
		
		scenarioForm.setScenario(scenario);
    	model.put("action", "edit");
        
		populateModel(model, request, scenarioForm);
        
		return new ModelAndView("scenario/scenario", model);
	}

	/**
	 * Unlike the other scenario writes, this one also accepts ROLE_WRITE; otherwise the flow
	 * matches createPost.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/scenario/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(ScenarioForm scenarioForm, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		
		validateScenario(scenarioForm, errors, request);
		
		if (!errors.hasErrors()) {
			scenarioService.save(scenarioForm.getScenario());

	        model.put("success", true);
		}
		
		populateModel(model, request, scenarioForm);
		
		return new ModelAndView("scenario/scenario", model);
	}
	
	/**
	 * Puts in the plan's third parties sorted by name, the plan, and its data groups as
	 * selectedDataGroups. Both lookups use the scenario's planId, so the form's scenario must
	 * carry one.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, ScenarioForm scenarioForm) {
		model.put("thirdPartyList", Contact.sortByName(thirdPartyContactService.findContactsByPlanId(scenarioForm.getScenario().getPlanId())));
        Plan plan = planService.findById(scenarioForm.getScenario().getPlanId());
        model.put("plan", plan);
        model.put("selectedDataGroups", plan.getDataGroups());
	}

}
