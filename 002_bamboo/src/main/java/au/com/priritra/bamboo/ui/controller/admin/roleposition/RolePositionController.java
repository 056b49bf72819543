/*
 * Serves the admin list screen and JSON endpoints that link roles to positions within a scenario.
 * Every handler takes a RolePositionForm: setupForm builds a fresh one, and the editors registered
 * in initBinder turn request ids for the scenario, role and position into entities. The HTML
 * handlers fill the model through populateModel and render a single list view. The API handlers
 * return the saved or deleted role position, or a list of ApiError messages with a not-found
 * status when a check fails. Data group ids are compared with
 * EclipseStringUtils.stringListContains against the scenario's parent plan, both to filter the
 * positions offered and to block the bulk save in editPost.
 */
package au.com.priritra.bamboo.ui.controller.admin.roleposition;

import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.business.RolePositionService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.RolePositions;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.PositionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.RoleEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.RolePositionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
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

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class RolePositionController {

	@Autowired
	private PlanService planService;

	@Autowired
	private RolePositionService rolePositionService;

	@Autowired
	private RoleService roleService;

	@Autowired
	private PositionService positionService;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Spring calls this before each handler and binds the request into the result. rolePosition
	 * and searchCriteria are non-null, so nested paths such as rolePosition.role and the search
	 * criteria fields have a target. scenario stays null unless the request supplies it.
	 */
	@ModelAttribute("rolePositionForm")
	public RolePositionForm setupForm() {
		RolePositionForm form = new RolePositionForm();
		form.setRolePosition(new RolePosition());
		form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
		return form;
	}

	/**
	 * Each editor is limited to one property path: scenario only for "scenario", and role and
	 * position only under rolePosition. The RolePosition editor has no path, so it applies to any
	 * RolePosition-typed property. Every editor is given this request's web application context.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(Scenario.class, "scenario", new ScenarioEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(RolePosition.class, new RolePositionEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Role.class, "rolePosition.role", new RoleEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Position.class, "rolePosition.position", new PositionEditor(RequestContextUtils.getWebApplicationContext(request)));
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/role-position/list.html", method = RequestMethod.GET)
	public ModelAndView list(RolePositionForm form, Map<String, Object> model, HttpServletRequest request) {
		populateModel(model, request, form);
		return new ModelAndView("roleposition/list", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/role-position/api/list.*", method = RequestMethod.GET)
	public @ResponseBody RolePositions listApi(RolePositionForm form, Map<String, Object> model) {
		// Returns whatever the service finds for the bound search criteria; the model parameter is
		// not used.
		return rolePositionService.findRolePositions(form.getSearchCriteria());
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/role-position/api/save.*", method = RequestMethod.POST)
	public @ResponseBody Object saveApi(RolePositionForm form, Errors errors, HttpServletRequest request) {
		// Only checks that a role and a position were bound; data groups are not checked on this
		// path.
		validateRolePosition(form, errors, request);
		if (errors.hasErrors()) {
			// Each error code and its arguments are resolved through the injected MessageSource
			// for the current locale. For example, errors.e3 gets the localized role name label as
			// its argument.
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<>();
			for (org.springframework.validation.ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			// The caller receives the message list with status 404, and on success receives the
			// role position object instead.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, org.springframework.http.HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			rolePositionService.save(form.getRolePosition());
		}
		return form.getRolePosition();
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/role-position/api/delete.*", method = RequestMethod.POST)
	public @ResponseBody Object deleteRolePositionApi(RolePositionForm form, Errors errors, HttpServletRequest request) {
		// A primary assignment can't be deleted while the service reports that its role has more
		// than one assignment in the scenario. Because && short-circuits, the service is queried
		// only for primary role positions; non-primary ones are deleted directly.
		if (form.getRolePosition().getPrimary() && rolePositionService.hasMoreThanOneRoleAssignment(form.getRolePosition().getScenarioId(), form.getRolePosition().getRole().getId())) {
			// The loop below translates this rejection, code errors.e6, together with any binding
			// errors already held in errors.
			errors.rejectValue("rolePosition.role", "errors.e6");
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<>();
			for (org.springframework.validation.ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, org.springframework.http.HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			rolePositionService.delete(form.getRolePosition());
		}

		return form.getRolePosition();
	}

	/**
	 * rejectIfEmptyOrWhitespace rejects a field whose bound value is null or whose toString() has
	 * no text. The localized field label is passed as the message argument so errors.e3 can name
	 * the field.
	 */
	private void validateRolePosition(RolePositionForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "rolePosition.role", "errors.e3",
		        new String[] { requestContext.getMessage("admin.roleposition.roleName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "rolePosition.position", "errors.e3",
		        new String[] { requestContext.getMessage("admin.roleposition.companyPosition") }, "no message");
	}

	/**
	 * Checks every role position already stored in the scenario, not the submitted map. For each
	 * one, if its position's data group ids fail stringListContains against the parent plan's ids,
	 * it adds a global errors.e50 error naming that position. rejectedPositions keeps one error
	 * per position name: two roles on the same out-of-group position "X" produce one error, not
	 * two.
	 */
	private void validateRolePositions(RolePositionForm form, Errors errors, HttpServletRequest request) {

		// Requires a bound scenario carrying a plan id, and a plan returned for it, since both are
		// dereferenced without checks.
		Plan parentPlan = planService.findById(form.getScenario().getPlanId());
		String parentPlanDataGroupIds = parentPlan.getDataGroupIds();
		List<RolePosition> allRolePositionsInScenario = rolePositionService.findAll(form.getScenario().getId());
		List<String> rejectedPositions = new ArrayList<>();
		Position assignedPosition = null;
		String assignedPositionDataGroupIds = null;
		for (RolePosition eachRolePosition : allRolePositionsInScenario) {
			assignedPosition = eachRolePosition.getPosition();
			assignedPositionDataGroupIds = assignedPosition.getDataGroupIds();
			if (!EclipseStringUtils.stringListContains(parentPlanDataGroupIds, assignedPositionDataGroupIds)) {
				if (!rejectedPositions.contains(assignedPosition.getName())) {
					errors.reject("errors.e50", new String[] { assignedPosition.getName() }, "no message");
					rejectedPositions.add(assignedPosition.getName());
				}

			}

		}
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/role-position/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(RolePositionForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		// The whole primaryRolePositionMap is saved in one call only if no position failed the
		// check. In both cases the list view is rebuilt with fresh data, and "success" is set only
		// after a save.
		validateRolePositions(form, errors, request);
		if (!errors.hasErrors()) {
			rolePositionService.save(form.getPrimaryRolePositionMap(), form.getScenario().getId());
			model.put("success", true);
		}
		populateModel(model, request, form);
		return new ModelAndView("roleposition/list", model);
	}

	@SuppressWarnings("unchecked")
	private void populateModel(Map<String, Object> model, HttpServletRequest request, RolePositionForm form) {
		// Adds to the model the scenario's role positions and roles, the positions that pass the
		// plan filter, the plan, and the plan's data groups.
		model.put("rolePositionList", rolePositionService.findAll(form.getScenario().getId()));
		model.put("roleList", roleService.findAll(form.getScenario().getId()));
		List<Position> allPositions = positionService.findAll(true);
		// filter out all positions that do not have the data group of the parent
		// plan in them
		List<Position> filteredPositions = new ArrayList<>();
		Plan parentPlan = planService.findById(form.getScenario().getPlanId());
		String parentPlanDataGroupIds = parentPlan.getDataGroupIds();
		String positionDataGroupIds = null;
		for (Position eachPosition : allPositions) {
			positionDataGroupIds = eachPosition.getDataGroupIds();
			// A position is kept only when stringListContains accepts the plan's data group ids
			// against the position's own; the same test is used in validateRolePositions.
			if (EclipseStringUtils.stringListContains(parentPlanDataGroupIds, positionDataGroupIds)) {
				filteredPositions.add(eachPosition);
			}
		}
		model.put("positionList", filteredPositions);
		Plan plan = planService.findById(form.getScenario().getPlanId());
		model.put("plan", plan);
		model.put("selectedDataGroups", plan.getDataGroups());
	}
}
