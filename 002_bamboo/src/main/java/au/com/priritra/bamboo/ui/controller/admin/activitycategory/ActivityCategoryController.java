/*
 * Serves the admin pages and JSON endpoints for activity categories. Before each handler, Spring
 * builds a fresh ActivityCategoryForm through setupForm and binds request parameters onto it. The
 * "scenario" field is converted by the ScenarioEditor registered in initBinder. The HTML handlers
 * finish in populateModel, which looks up the plan through the form's scenario, so those requests
 * must bind a scenario. The write handlers run validateActivityCategory first and touch the
 * service only when Errors is empty. On failure the API variants return the resolved messages as
 * ApiError objects.
 */
package au.com.priritra.bamboo.ui.controller.admin.activitycategory;

import au.com.priritra.bamboo.business.ActivityCategoryService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.model.api.admin.ActivityCategories;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;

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
public class ActivityCategoryController {
	/**
	 * Used only by populateModel to load the plan that the form's scenario belongs to.
	 */
	@Autowired
	private PlanService planService;
	@Autowired
	private ActivityCategoryService activityCategoryService;
	/**
	 * Resolves validation error codes into text for the ApiError lists returned by copy and
	 * rename.
	 */
	@Autowired
	private MessageSource messageSource;

	/**
	 * @return the form which will be used to hold the data that the screens will
	 *         bind to.
	 */
	@ModelAttribute("activityCategoryForm")
	public ActivityCategoryForm setupForm() {
		// The nested objects are created up front so that paths such as activityCategory.id and
		// activityCategory.name bind into them. This also lets handlers call
		// form.getActivityCategory() without a null check.
		ActivityCategoryForm form = new ActivityCategoryForm();
		// initialise the pojo to be bound onto the form
		form.setActivityCategory(new ActivityCategory());
		// Scenario is left null here, so it can only come from the request; populateModel
		// dereferences it.
		form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
		return form;
	}

	/**
	 * @param binder
	 *            allows us to overide how a field on the form is bound to an
	 *            option on a controller.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// create a custom editor for the scenario field.
		binder.registerCustomEditor(Scenario.class, "scenario",
				new ScenarioEditor(RequestContextUtils.getWebApplicationContext(request)));
	}

	/**
	 * Request parameters bind into form.searchCriteria, and the service result is serialised as
	 * the body. populateModel is not called, so no scenario is needed.
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', "
			+ "'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/api/list.*", method = RequestMethod.GET)
	@ResponseBody
	public ActivityCategories listApi(ActivityCategoryForm form, Map<String, Object> model) {
		// find the activity categories which match the user's search request
		return activityCategoryService.findActivityCategories(form.getSearchCriteria());
	}

	/**
	 * Shows the list of activity categories, allowing the user to search for
	 * activity categories.
	 * 
	 * @param form
	 *            The form that holds the information automatically binded to the
	 *            request.
	 * @param model
	 *            a map to which data can be added which is later picked up by the
	 *            view.
	 * @param request
	 *            to get useful information such as web application context.
	 * @return The view which should be displayed.
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', "
			+ "'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/list.html", method = RequestMethod.GET)
	public ModelAndView list(ActivityCategoryForm form, Map<String, Object> model, HttpServletRequest request) {
		// populate the model with the plan and its data groups
		populateModel(model, request, form);
		// The model now also holds "plan" and "selectedDataGroups" for the list view.
		return new ModelAndView("activitycategory/list", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/api/copy.*", method = RequestMethod.POST)
	@ResponseBody
	public Object copyActivityCategoryApi(ActivityCategoryForm form, Errors errors, HttpServletRequest request) {
		// The only check is that activityCategory.name is not blank; fromActivityCategoryId is not
		// validated.
		validateActivityCategory(form, errors, request);
		if (errors.hasErrors()) {
			// Each error's code is resolved with its arguments. For example, errors.e3 receives
			// the localised name label as its first argument.
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			// Validation failures go back as status 404 with the message list as the body, the
			// same as in rename.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// Copies from the category with fromActivityCategoryId into the bound category, which is
		// then returned as the response body.
		activityCategoryService.copy(form.getFromActivityCategoryId(), form.getActivityCategory());
		return form.getActivityCategory();
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renameActivityCategoryApi(ActivityCategoryForm form, Errors errors, HttpServletRequest request) {
		// Same validation and error flow as copy; only the service call differs.
		validateActivityCategory(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// Renames the category identified by fromActivityCategoryId using the bound category's
		// values, then returns the bound object.
		activityCategoryService.rename(form.getFromActivityCategoryId(), form.getActivityCategory());
		return form.getActivityCategory();
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteActivityCategoryApi(ActivityCategoryForm form, Errors errors, HttpServletRequest request) {
		// Runs no validation: the bound category, usually carrying only the id from the request,
		// goes straight to the service.
		activityCategoryService.delete(form.getActivityCategory());
		return form.getActivityCategory();
	}

	/**
	 * Validates the form based on form rules. For example, certain fields must be
	 * filled in.
	 * 
	 * @param form
	 *            the form we need to validate.
	 * @param errors
	 *            a container which we use to store validation messages.
	 * @param request
	 *            the request which this form is representing.
	 */
	private void validateActivityCategory(ActivityCategoryForm form, Errors errors, HttpServletRequest request) {
		// Resolves the field label in the request's locale so that it can fill the first
		// placeholder of errors.e3.
		RequestContext requestContext = new RequestContext(request);
		// Rejects null, empty or whitespace-only names, so "  " fails. "no message" is used only
		// if errors.e3 cannot be resolved.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activityCategory.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.activityCategory.name") }, "no message");
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(ActivityCategoryForm form, Map<String, Object> model, HttpServletRequest request) {
		// The create and edit pages share one view, and "action" tells it which mode to render.
		model.put("action", "create");
		populateModel(model, request, form);
		return new ModelAndView("activitycategory/activity_category", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(ActivityCategoryForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// On failure nothing is saved, and the same view is shown again with the errors and the
		// user's input.
		validateActivityCategory(form, errors, request);
		if (!errors.hasErrors()) {
			activityCategoryService.save(form.getActivityCategory());
			model.put("success", true);
		}
		// Repopulated on both outcomes so the re-rendered view always has the plan and data
		// groups.
		populateModel(model, request, form);
		return new ModelAndView("activitycategory/activity_category", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', "
			+ "'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(ActivityCategoryForm form, Map<String, Object> model, HttpServletRequest request) {
		// Replaces the empty category from setupForm with the stored one, using the id bound from
		// the request, so the page shows saved values.
		ActivityCategory activityCategory = activityCategoryService.findById(form.getActivityCategory().getId());
		form.setActivityCategory(activityCategory);
		model.put("action", "edit");
		populateModel(model, request, form);
		return new ModelAndView("activitycategory/activity_category", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity-category/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(ActivityCategoryForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// Edit saves through the same service call as create; the bound id decides which category
		// is written.
		validateActivityCategory(form, errors, request);
		if (!errors.hasErrors()) {
			activityCategoryService.save(form.getActivityCategory());
			model.put("success", true);
		}
		populateModel(model, request, form);
		return new ModelAndView("activitycategory/activity_category", model);
	}

	private void populateModel(Map<String, Object> model, HttpServletRequest request, ActivityCategoryForm form) {
		// Both the scenario and the plan it names must exist, since each is dereferenced here.
		Plan plan = planService.findById(form.getScenario().getPlanId());
		model.put("plan", plan);
		// Every data group of the plan is exposed to the view under this key.
		model.put("selectedDataGroups", plan.getDataGroups());
	}

}
