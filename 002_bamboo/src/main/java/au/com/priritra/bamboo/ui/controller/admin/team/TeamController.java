/*
 * Serves team administration through Spring MVC, with HTML pages for listing, creating and editing
 * teams and JSON endpoints for list, save, copy, rename and delete. Before each handler runs,
 * setupForm builds a fresh TeamForm and Spring binds request parameters onto it, using the editors
 * from initBinder to turn submitted values into Role, Scenario and role-list objects. Write
 * handlers validate into Errors. On failure the JSON endpoints turn each error into an ApiError
 * and reply with status 404, while the page handlers re-render the form view. On success they pass
 * the bound Team to TeamService, and page views are filled by populateModel from the form's
 * scenario.
 */
package au.com.priritra.bamboo.ui.controller.admin.team;

import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.business.ScreenService;
import au.com.priritra.bamboo.business.TeamService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Teams;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.RoleCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.RoleEditor;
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

/**
 * The class-level check requires ROLE_HAS_LICENSE for every handler, on top of each method's own
 * role list.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class TeamController {

	@Autowired
	private PlanService planService;

	@Autowired
	private TeamService teamService;

	@Autowired
	private RoleService roleService;

	@Autowired
	private ScreenService screenService;

	/**
	 * Resolves error codes into message text for the JSON error replies.
	 */
	@Autowired
	private MessageSource messageSource;

	/**
	 * Runs before every handler here, so team and searchCriteria are non-null before binding,
	 * while scenario and fromTeamId stay null unless the request supplies them.
	 */
	@ModelAttribute("teamForm")
	public TeamForm setupForm() {
		TeamForm form = new TeamForm();
		form.setTeam(new Team());
		form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// The Role editor applies to any Role-typed property, but the Scenario editor only to the
		// "scenario" path and the list editor only to "team.roles". Each editor gets the current
		// request's web application context.
		binder.registerCustomEditor(Role.class, new RoleEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Scenario.class, "scenario",
				new ScenarioEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "team.roles", new RoleCollectionEditor(List.class,
				RequestContextUtils.getWebApplicationContext(request)));
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/api/list", method = RequestMethod.GET)
	@ResponseBody
	public Teams listApi(TeamForm form) {
		// The criteria are bound straight from request parameters and the result is serialised as
		// the response body.
		return teamService.findTeams(form.getSearchCriteria());
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/api/edit.*", method = RequestMethod.POST)
	@ResponseBody
	public Object editApi(TeamForm form, Errors errors, HttpServletRequest request) {
		// Shares save's validation and replies, so the two URLs behave identically.
		return save(form, errors, request);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/api/save.*", method = RequestMethod.POST)
	@ResponseBody
	public Object save(TeamForm form, Errors errors, HttpServletRequest request) {
		// Errors from invalid characters, a blank name and missing roles all collect in the same
		// Errors, so one reply can list several messages.
		validate(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				// Each error's code and arguments are looked up in messageSource; for example, a
				// blank name yields code errors.e3 with the localised admin.team.name label as its
				// argument.
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			// The error list goes back with status 404, while the success branch returns the Team
			// with the default status.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			teamService.save(form.getTeam());
			return form.getTeam();
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/list.html", method = RequestMethod.GET)
	public ModelAndView list(TeamForm form, Map<String, Object> model,
			HttpServletRequest request) {
		// populateModel reads form.getScenario(), so a scenario parameter must be bound for this
		// page to render.
		populateModel(model, request, form);
		return new ModelAndView("team/list", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/api/copy.*", method = RequestMethod.POST)
	@ResponseBody
	public Object copyTeamApi(TeamForm form, Errors errors, HttpServletRequest request) {
		// Unlike save, only characters and the name are checked here, so no roles are required.
		validateTeamName(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			// Hands the source id from fromTeamId together with the newly bound team to the
			// service, then echoes the bound team.
			teamService.copy(form.getFromTeamId(), form.getTeam());
			return form.getTeam();
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renameTeamApi(TeamForm form, Errors errors, HttpServletRequest request) {
		// Uses the same name-only validation as copy.
		validateTeamName(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			// Passes the existing team's id from fromTeamId along with the bound team that carries
			// the new name.
			teamService.rename(form.getFromTeamId(), form.getTeam());
			return form.getTeam();
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object delete(TeamForm form, Errors errors, HttpServletRequest request) {

		// Deletion is refused when either service reports references to the team id. The check
		// short-circuits, so screenService is only asked when teamService reports none. The team
		// id must therefore be bound from the request.
		if (teamService.hasWeakReferences(form.getTeam().getId())
				|| screenService.hasReferToIdReferences(form.getTeam().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			// A single fixed message key with no arguments is used whichever reference check
			// matched.
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			// Deletes using the Team bound from the request rather than a reloaded copy.
			teamService.delete(form.getTeam());
			return form.getTeam();
		}
	}

	/**
	 * Runs the character check first, then adds rejections for the name and roles fields; each
	 * rejection's argument is the field label resolved through RequestContext for this request.
	 */
	private void validate(TeamForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		// Inspects the request itself, not the bound form fields.
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		// Validation for team name- mandatory
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "team.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.team.name") }, "no message");
		// Selected roles are mandatory
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "team.roles", "errors.e3",
				new String[] { requestContext.getMessage("admin.team.assignTo") }, "no message");
	}

	/**
	 * Same as validate but without the roles rule, so copy and rename need only a valid name.
	 */
	private void validateTeamName(TeamForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		// Validation for team name- mandatory
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "team.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.team.name") }, "no message");
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(TeamForm form, Map<String, Object> model,
			HttpServletRequest request) {
		// The "action" entry tells the shared team/team view which mode to render.
		model.put("action", "create");
		populateModel(model, request, form);
		return new ModelAndView("team/team", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(TeamForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// With errors, nothing is saved and no success flag is set; the view re-renders with the
		// bound form and its errors.
		validate(form, errors, request);
		if (!errors.hasErrors()) {
			teamService.save(form.getTeam());
			model.put("success", true);
		}
		populateModel(model, request, form);
		return new ModelAndView("team/team", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(TeamForm form, Map<String, Object> model,
			HttpServletRequest request) {
		// Only the id comes from the request, so the empty Team from setupForm is swapped for the
		// stored one before rendering.
		Team team = teamService.findById(form.getTeam().getId());
		form.setTeam(team);
		model.put("action", "edit");
		populateModel(model, request, form);
		return new ModelAndView("team/team", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/team/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(TeamForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// Follows the same steps as createPost: validate, save if clean, then re-render.
		validate(form, errors, request);
		if (!errors.hasErrors()) {
			teamService.save(form.getTeam());
			model.put("success", true);
		}
		populateModel(model, request, form);
		return new ModelAndView("team/team", model);
	}

	/**
	 * Needs a bound scenario whose id selects the role list and whose planId loads the plan. That
	 * plan must exist, since its data groups are read directly.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, TeamForm form) {
		model.put("roleList", roleService.findAll(form.getScenario().getId()));
		Plan plan = planService.findById(form.getScenario().getPlanId());
		model.put("plan", plan);
		model.put("selectedDataGroups", plan.getDataGroups());
	}

}
