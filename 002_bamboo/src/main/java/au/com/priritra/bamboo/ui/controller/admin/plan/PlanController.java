/*
 * Spring MVC controller behind the plan and plan-template admin pages and their JSON endpoints:
 * listing, creating (blank or from a template), editing, copying, renaming, deleting and PDF
 * export. Many template routes set a "planTemplate" model flag or the plan's template flag and
 * then call the matching plan handler, so both kinds share validation and persistence. For each
 * request, setupForm supplies a PlanForm and initBinder's editors turn submitted ids into domain
 * objects. Handlers then check data-group access, run one of the private validate methods, call
 * PlanService, and rebuild the view's lists through populateModel. JSON endpoints report
 * validation problems as an ApiError list with NOT_FOUND, and refused access as an empty list with
 * FORBIDDEN.
 */
package au.com.priritra.bamboo.ui.controller.admin.plan;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanCategoryService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Plans;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.TemplateAndFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ContactEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PlanCategoryEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ThirdPartyContactCollectionEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Every handler also carries its own role expression, and every one of them accepts
 * ROLE_SYSTEM_ADMIN. Plan routes use the data-group roles, and plan-template routes use ROLE_READ
 * or ROLE_WRITE.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class PlanController {
	@Autowired
	private PlanService planService;

	@Autowired
	private PlanCategoryService planCategoryService;

	/**
	 * Used only to turn validation error codes into ApiError messages in the JSON endpoints.
	 */
	@Autowired
	private MessageSource messageSource;

	/**
	 * Supplies the full data group list, but only to system admins and users with
	 * ROLE_MANAGE_DATA_GROUP (see populateModel).
	 */
	@Autowired
	private DataGroupService dataGroupService;

	/**
	 * Supplies the data groups of the logged-in user when that user may not see all groups.
	 */
	@Autowired
	private PersonService personService;

	/**
	 * Loads and saves a plan's internal scenario, used only when the plan's category reports no
	 * scenario of its own.
	 */
	@Autowired
	private ScenarioService scenarioService;
	
	@Autowired
	private ThirdPartyContactService thirdPartyContactService;

	/**
	 * Spring calls this before each handler, so handlers can call form.getPlan() and
	 * form.getSearchCriteria() without null checks. Request parameters such as plan.name or search
	 * fields are then bound onto these fresh objects.
	 */
	@ModelAttribute("planForm")
	public PlanForm setupForm() {
		PlanForm form = new PlanForm();
		form.setPlan(new Plan());
		form.setSearchCriteria(new TemplateAndFieldSearchCriteria());
		return form;
	}

	/**
	 * Each editor receives the request's web application context. Editors registered with a
	 * property path apply only to that field, while the DataGroup and Contact editors apply to
	 * every property of that type.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(PlanCategory.class, "plan.category", new PlanCategoryEditor(
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Scenario.class, "internalScenario", new ScenarioEditor(
				RequestContextUtils.getWebApplicationContext(request)));
		// Registered for List only under this exact path, so other List properties such as
		// plan.dataGroups get their own editor below.
		binder.registerCustomEditor(List.class, "internalScenario.thirdParties",
				new ThirdPartyContactCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(DataGroup.class,
				new DataGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Contact.class, new ContactEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "plan.dataGroups", new DataGroupCollectionEditor(List.class,
				RequestContextUtils.getWebApplicationContext(request)));
	}

	/**
	 * Get a list of plans matching the search criteria
	 * @param form
	 * @param model
	 * @return Plans
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/api/list.*", method = RequestMethod.GET)
	@ResponseBody
	public Plans listApi(PlanForm form, Map<String, Object> model) {
		// The search criteria come from request parameters bound onto the form. The return value
		// of Plan.sortByOrder is not used, so the order of the items list itself is what gets
		// serialized.
		Plans planList = planService.findPlanListWithAction(form.getSearchCriteria());
		Plan.sortByOrder(planList.getItems());
		return planList;
	}

	/**
	 * Get a list of plans matching the search criteria
	 * @param form
	 * @param model
	 * @return Plans
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/api/list.*", method = RequestMethod.GET)
	@ResponseBody
	public Plans listTemplateApi(PlanForm form, Map<String, Object> model) {
		// Nothing here restricts the search to templates; any template filter comes only from the
		// bound search criteria parameters.
		return listApi(form, model);
	}

	/**
	 * List all plans in the system
	 * @param model
	 * @param form
	 * @return list view
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/list.html", method = RequestMethod.GET)
	public ModelAndView list(Map<String, Object> model, PlanForm form, HttpServletRequest request) {
		// Fills the category, contact and data group lists the list view needs.
		populateModel(model, request, form);
		return new ModelAndView("plan/list", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/export.html", method = RequestMethod.GET)
	public void exportPlan(PlanForm form, HttpServletResponse response) throws IOException {

		// pass the display parameters from UI to the print utility
		Map<String, Object> displayParameters = new HashMap<String, Object>();

		// put every parameter that is passed from the UI into the map so it can be used to display the given content in the print utility
		displayParameters.put("exportShowRolePositionAssignment",form.isExportShowRolePositionAssignment());
		// The map keys repeat the form's flag names, so the print utility reads each section
		// switch by the same name the UI submits.
		displayParameters.put("exportShowRoles",form.isExportShowRoles());
		displayParameters.put("exportShowActivityCategories",form.isExportShowActivityCategories());
		displayParameters.put("exportShowRelocation",form.isExportShowRelocation());
		displayParameters.put("exportShowThirdPartyContacts",form.isExportShowThirdPartyContacts());
		displayParameters.put("exportShowTeamMembers",form.isExportShowTeamMembers());
		displayParameters.put("exportShowInternalKeyContacts",form.isExportShowInternalKeyContacts());
		displayParameters.put("exportShowCallTree",form.isExportShowCallTree());
		displayParameters.put("exportShowEmergencyContacts",form.isExportShowEmergencyContacts());
		displayParameters.put("exportShowGeneralContent",form.isExportShowGeneralContent());


		// The content type is set before the access check. A refused request still ends with
		// sendError, so no PDF body is written.
		response.setContentType("application/pdf");
		response.setHeader("Content-type", "application/pdf");

		// The plan is looked up by the bound plan.id. A user outside its data groups gets a 403
		// unless they are admin or the plan is a template.
		Plan plan=planService.findById(form.getPlan().getId());
		if (isAccessDenied(plan)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// Double quotes in the name are swapped for single quotes so the quoted filename stays
		// intact; for example, a plan named Q3 "Main" is sent as Q3 'Main'.pdf.
		response.setHeader("Content-Disposition", "attachment; filename=\""+plan.getName().replace("\"", "'")+".pdf\"");

		// display parameters map is passed to the print utility in order to display only the selected content
		planService.printPlan(form.getPlan().getId(),displayParameters, response.getOutputStream(), "application/pdf");
	}

	/**
	 * List all plans in the system
	 * @param model
	 * @param form
	 * @return list view
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/list.html", method = RequestMethod.GET)
	public ModelAndView planTemplateList(Map<String, Object> model, PlanForm form, HttpServletRequest request) {
		// The only difference from the plain list is this flag, which the view reads.
		model.put("planTemplate", Boolean.TRUE);
		return list(model, form, request);
	}

	/**
	 * Copy plan.
	 * @param form
	 * @param errors
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/api/copy.*", method = RequestMethod.POST)
	@ResponseBody
	public Object copyPlanApi(PlanForm form, Errors errors, HttpServletRequest request) {
		// Checks for invalid characters and requires a non-blank plan.name, which is the name of
		// the copy.
		validatePlanName(form, errors, request);
		if (errors.hasErrors()) {
			// Each error's code and arguments are resolved through the message source, giving one
			// ApiError per reported error.
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			// Validation failures are sent as NOT_FOUND, so clients must read that status as
			// "error list in body".
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// Access is checked against the source plan (fromPlanId), not against the plan being
		// created.
		Plan fromPlan = planService.findById(form.getFromPlanId());
		if (isAccessDenied(fromPlan)) {
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}
		// The bound plan object goes to the service and is returned as the JSON body, so the
		// client sees whatever state copy leaves on it.
		planService.copy(form.getFromPlanId(), form.getPlan());
		return form.getPlan();
	}

	/**
	 * Copy plan.
	 * @param form
	 * @param errors
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/api/copy.*", method = RequestMethod.POST)
	@ResponseBody
	public Object copyPlanTemplateApi(PlanForm form, Errors errors, HttpServletRequest request) {
		return copyPlanApi(form, errors, request);
	}

	/**
	 * Rename plan.
	 * @param form
	 * @param errors
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renamePlanApi(PlanForm form, Errors errors, HttpServletRequest request) {
		// Same name rules as copying, including the admin.plan.copyTo label in the message.
		validatePlanName(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// The plan named by fromPlanId is the one renamed, and the bound plan carries the new
		// values; access is judged on the stored plan.
		Plan fromPlan = planService.findById(form.getFromPlanId());
		if (isAccessDenied(fromPlan)) {
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}
		planService.rename(form.getFromPlanId(), form.getPlan());
		return form.getPlan();
	}

	/**
	 * Rename plan template.
	 * @param form
	 * @param errors
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renamePlanTemplateApi(PlanForm form, Errors errors, HttpServletRequest request) {
		// The check here uses plan.id, while renamePlanApi checks fromPlanId again through
		// isAccessDenied. Without admin rights or data-group membership, the response is a plain
		// JSON false with the default status instead of an error list.
		Plan origPlan = planService.findById(form.getPlan().getId());
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") || Constants.getLoggedInUser().isUserInDataGroup(origPlan.getDataGroups())) {
			return renamePlanApi(form, errors, request);
		}
		return false;
	}

	/**
	 * Delete plan.
	 * @param form
	 * @param errors
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deletePlanApi(PlanForm form, Errors errors, HttpServletRequest request) {
		// Unlike isAccessDenied, this check has no template exemption: a non-admin must share a
		// data group with the plan, whether or not it is a template.
		Plan origPlan = planService.findById(form.getPlan().getId());
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") && !Constants.getLoggedInUser().isUserInDataGroup(origPlan.getDataGroups())) {
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}
		// A plan with weak references is not deleted. The single message errors.e5 is returned
		// with NOT_FOUND.
		if (planService.hasWeakReferences(form.getPlan().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// Deletion is given the bound plan, and the same object is echoed back as the response.
		planService.delete(form.getPlan());
		return form.getPlan();
	}

	/**
	 * Delete plan template.
	 * @param form
	 * @param errors
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deletePlanTemplateApi(PlanForm form, Errors errors, HttpServletRequest request) {
		// Goes through isAccessDenied, so a template passes even when it shares no data group with
		// the user.
		Plan origPlan = planService.findById(form.getPlan().getId());
		if (isAccessDenied(origPlan)) {
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}
		if (planService.hasWeakReferences(form.getPlan().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		planService.delete(form.getPlan());
		return form.getPlan();
	}

	/**
	 * Whether the logged-in user may not reach the plan: no system admin, in none of its data
	 * groups, and the plan is no template.
	 */
	private boolean isAccessDenied(Plan plan) {
		// Example: a non-admin outside the plan's groups is refused a regular plan (true) but
		// allowed a template (false). Being admin, sharing a group or the plan being a template
		// each make the result false.
		return !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(plan.getDataGroups()) && !plan.isTemplate();
	}

	/**
	 * Checks run in order: invalid characters, a required name (with the label chosen by template
	 * or plan), a required category, then the data-group rule.
	 */
	private void validatePlan(PlanForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		if (form.getPlan().isTemplate()) {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "plan.name", "errors.e3",
					new String[] { requestContext.getMessage("admin.planTemplate.name") }, "no message");
		} else {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "plan.name", "errors.e3",
					new String[] { requestContext.getMessage("admin.plan.name") }, "no message");
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "plan.category", "errors.e3",
				new String[] { requestContext.getMessage("admin.plan.category") }, "no message");
		// Data groups are required only for a new (empty id), non-template plan submitted by a
		// non-admin. For example, a non-admin creating a plan with no groups gets errors.e1 on
		// plan.dataGroups, while the same empty list on an edit passes.
		if (!form.getPlan().isTemplate()
				&& (form.getPlan().getDataGroups() == null || form.getPlan().getDataGroups().isEmpty())
				&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") && StringUtils.isEmpty(form.getPlan().getId())) {
			errors.rejectValue("plan.dataGroups", "errors.e1",
					new String[] { requestContext.getMessage("admin.plan.dataGroups") }, "no message");
		}
	}

	/**
	 * Serves both copy and rename; only the name and invalid characters are checked, never the
	 * category or data groups.
	 */
	private void validatePlanName(PlanForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "plan.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.plan.copyTo") }, "no message");
	}

	/**
	 * Like validatePlan without the category check, plus a required planTemplateId naming the
	 * template to start from.
	 */
	private void validateUsePlanTemplate(PlanForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "plan.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.plan.name") }, "no message");
		// Same data-group rule as validatePlan, so a non-admin must pick groups for a new plan
		// made from a template.
		if (!form.getPlan().isTemplate()
				&& (form.getPlan().getDataGroups() == null || form.getPlan().getDataGroups().isEmpty())
				&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") && StringUtils.isEmpty(form.getPlan().getId())) {
			errors.rejectValue("plan.dataGroups", "errors.e1",
					new String[] { requestContext.getMessage("admin.plan.dataGroups") }, "no message");
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "planTemplateId", "errors.e3",
				new String[] { requestContext.getMessage("admin.planTemplate.planTemplate") }, "no message");
	}

	/**
	 * New plan GET.
	 * @param form
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(PlanForm form, Map<String, Object> model, HttpServletRequest request) {
		// "create" tells the shared plan/plan view which mode to render.
		model.put("action", "create");
		populateModel(model, request, form);
		return new ModelAndView("plan/plan", model);
	}

	/**
	 * New plan template GET.
	 * @param form
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/new.html", method = RequestMethod.GET)
	public ModelAndView createPlanTemplateGet(PlanForm form, Map<String, Object> model, HttpServletRequest request) {
		// The flag is set before delegating, so the shared view renders the template form.
		model.put("planTemplate", Boolean.TRUE);
		return createGet(form, model, request);
	}

	/**
	 * New plan from template GET.
	 * @param form
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/new-from-template.html", method = RequestMethod.GET)
	public ModelAndView createPlanFromTemplateGet(PlanForm form, Map<String, Object> model, HttpServletRequest request) {
		model.put("useTemplate", Boolean.TRUE);
		// Marks the criteria for templates before searching, and the found items become the
		// choices in planTemplateList.
		form.getSearchCriteria().setTemplate(true);
		model.put("planTemplateList", planService.findPlans(form.getSearchCriteria()).getItems());
		return createGet(form, model, request);
	}

	/**
	 * New plan POST. Validate and save the data to the repository.
	 * @param form
	 * @param errors
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(PlanForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		// Nothing is saved unless validation passes; the view is rendered in both cases.
		validatePlan(form, errors, request);
		if (!errors.hasErrors()) {
			planService.save(form.getPlan());
			// The internal scenario is saved after the plan, using the id read from the form's
			// plan, and only when the chosen category reports no scenario of its own.
			if (form.getPlan() != null && form.getPlan().getCategory() != null
					&& !form.getPlan().getCategory().isHasScenario()) {
				scenarioService.saveInternalScenario(form.getInternalScenario(), form.getPlan().getId());
			}
			model.put("success", true);
		}
		// populateModel also reloads the stored internal scenario into the form, so on a failed
		// submit the entered scenario is replaced by the stored one when the category has none.
		populateModel(model, request, form);
		return new ModelAndView("plan/plan", model);
	}

	/**
	 * New plan template POST.
	 * @param form
	 * @param errors
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/new.html", method = RequestMethod.POST)
	public ModelAndView createPlanTemplatePost(PlanForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		model.put("planTemplate", Boolean.TRUE);
		// The flag is set before validation, so validatePlan uses the template name label and
		// skips the data-group requirement.
		form.getPlan().setTemplate(true);
		return createPost(form, errors, request, model);
	}

	/**
	 * New plan from template
	 * @param form
	 * @param errors
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/new-from-template.html", method = RequestMethod.POST)
	public ModelAndView createPlanFromTemplatePost(PlanForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		validateUsePlanTemplate(form, errors, request);
		if (!errors.hasErrors()) {
			// The plan returned by the service replaces the bound one, so the view shows what was
			// saved.
			Plan plan = planService.save(form.getPlanTemplateId(), form.getPlan());
			form.setPlan(plan);
			model.put("success", true);
		}
		// The template choices are rebuilt after every submit, so the form can be shown again
		// after a validation failure.
		model.put("useTemplate", Boolean.TRUE);
		populateModel(model, request, form);
		form.getSearchCriteria().setTemplate(true);
		model.put("planTemplateList", planService.findPlans(form.getSearchCriteria()).getItems());
		return new ModelAndView("plan/plan", model);
	}

	/**
	 * Edit plan GET.
	 * @param id
	 * @param form
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(@RequestParam("plan.id") String id, PlanForm form, Map<String, Object> model, HttpServletRequest request) {
		// The plan is loaded by the plan.id request parameter and checked before anything is put
		// in the model; a refused user gets the access-denied view with no model.
		Plan plan = planService.findById(id);
		if (isAccessDenied(plan)) {
			return new ModelAndView("static/access_denied");
		} 
		// The stored plan replaces the empty bound one, so the form shows saved values.
		form.setPlan(plan);

		model.put("action", "edit");
		populateModel(model, request, form);		
		return new ModelAndView("plan/plan", model);
	}

	/**
	 * Edit plan template GET.
	 * @param id
	 * @param form
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/edit.html", method = RequestMethod.GET)
	public ModelAndView editPlanTemplateGet(@RequestParam("plan.id") String id, PlanForm form, Map<String, Object> model,
			HttpServletRequest request) {
		model.put("planTemplate", Boolean.TRUE);
		return editGet(id, form, model, request);
	}

	/**
	 * Edit plan POST. Validate and save the data to the repository.
	 * @param form
	 * @param errors
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(PlanForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {

		// Access is judged on the stored plan's data groups, so groups in the submitted form
		// cannot grant access to the plan.
		Plan orignalPlan = planService.findById(form.getPlan().getId());
		if (isAccessDenied(orignalPlan)) {
			return new ModelAndView("static/access_denied");
		} 
		validatePlan(form, errors, request);
		if (!errors.hasErrors()) {
			// Same save order as createPost: the plan first, then the internal scenario for
			// categories without a scenario.
			planService.save(form.getPlan());
			if (form.getPlan() != null && form.getPlan().getCategory() != null
					&& !form.getPlan().getCategory().isHasScenario()) {
				scenarioService.saveInternalScenario(form.getInternalScenario(), form.getPlan().getId());
			}
			model.put("success", true);
		}
		populateModel(model, request, form);
		return new ModelAndView("plan/plan", model);
	}

	/**
	 * Edit plan template POST.
	 * @param form
	 * @param errors
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/plan-template/edit.html", method = RequestMethod.POST)
	public ModelAndView editPlanTemplatePost(PlanForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// Only adds the view flag; validation and the access check come from editPost.
		model.put("planTemplate", Boolean.TRUE);
		return editPost(form, errors, request, model);
	}

	/**
	 * Populates the Model with Plan Categories, third party contacts and data groups. Optionally populate the internal scenario.
	 * @param model
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, PlanForm form) {
		// Rebuilds every list the plan views need; handlers call it after changing the form, so
		// the lists match the final plan.
		model.put("planCategoryList", planCategoryService.findAll());
		// With a category and a non-blank id, only contacts linked to that plan are listed;
		// otherwise all third-party contacts are offered.
		if (form.getPlan() != null && form.getPlan().getCategory() != null && StringUtils.isNotBlank(form.getPlan().getId())) {
			model.put("thirdPartyList", Contact.sortByName(thirdPartyContactService.findContactsByPlanId(form.getPlan().getId())));
		} else {
			model.put("thirdPartyList", Contact.sortByName(thirdPartyContactService.findAll()));
		}
		// Users who are neither system admin nor data-group managers see only the data groups
		// returned for their own user id.
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") && !Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
			model.put("dataGroupList", DataGroup.sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
		} else {
			model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
		}
		// The internal scenario is read only for categories without a scenario, and it overwrites
		// whatever scenario the form held.
		if (form.getPlan() != null && form.getPlan().getCategory() != null
				&& !form.getPlan().getCategory().isHasScenario()) {
			Scenario internalScenario = scenarioService.findInternalScenario(form.getPlan().getId());
			form.setInternalScenario(internalScenario);
		}
	}

}
