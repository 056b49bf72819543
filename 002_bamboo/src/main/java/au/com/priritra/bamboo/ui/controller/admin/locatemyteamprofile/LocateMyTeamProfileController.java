/*
 * Serves the admin pages and JSON endpoints that list, create, edit, rename and delete
 * locate-my-team profiles. For each request, Spring binds parameters onto the form made by
 * setupForm, and the editors from initBinder turn submitted values into profile and data group
 * objects. The write endpoints run validate or validateName first. If errors remain, the API
 * methods return their resolved messages as a list with status 404, and the HTML methods re-render
 * the form. Otherwise they pass the bound profile to the service. Pages that show the form also
 * get the data groups the current user may choose from.
 */
package au.com.priritra.bamboo.ui.controller.admin.locatemyteamprofile;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.LocateMyTeamProfileService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.LocateMyTeamProfiles;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.LocateMyTeamProfileEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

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
@PreAuthorize("(hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_HAS_MODULE_LOCATE_MY_TEAM') and hasRole('ROLE_LOCATE_MY_TEAM')) or hasRole('ROLE_SYSTEM_ADMIN')")
public class LocateMyTeamProfileController {

	/**
	 * Accepts one or two hour digits, a colon, two minute digits and a lowercase am or pm with no
	 * space, so "9:30am" and "11:05pm" fit the shape but "09:30 AM" does not.
	 */
	private static final String TIME_PATTERN = "\\d{1,2}:\\d{2}(am|pm)";
	@Autowired
	private LocateMyTeamProfileService locateMyTeamProfileService;
	@Autowired
	private DataGroupService dataGroupService;
	/**
	 * Resolves each error code and its arguments into the text placed in ApiError responses.
	 */
	@Autowired
	private MessageSource messageSource;
	@Autowired
	private PersonService personService;

	/**
	 * The attribute name matches the default name Spring gives the unannotated form parameters, so
	 * every handler here gets this fresh form, with a non-null profile and criteria, before
	 * request parameters bind onto it.
	 */
	@ModelAttribute("locateMyTeamProfileForm")
	public LocateMyTeamProfileForm setupForm() {
		LocateMyTeamProfileForm form = new LocateMyTeamProfileForm();
		form.setLocateMyTeamProfile(new LocateMyTeamProfile());
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// The profile editor applies only to the path "locateMyTeamProfile", so a value submitted
		// under that name is turned into a profile object by the editor and not copied field by
		// field.
		binder.registerCustomEditor(LocateMyTeamProfile.class, "locateMyTeamProfile", new LocateMyTeamProfileEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(DataGroup.class, new DataGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
		// Registered for the dataGroups path so the submitted list is built by the collection
		// editor; the DataGroup editor above covers any other DataGroup property.
		binder.registerCustomEditor(List.class, "locateMyTeamProfile.dataGroups", new DataGroupCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
	}

	@RequestMapping(value = "/locate-my-team-profile/api/list.*", method = RequestMethod.GET)
	@ResponseBody
	public LocateMyTeamProfiles listApi(LocateMyTeamProfileForm form, Map<String, Object> model) {		
		// The search criteria come from request parameters bound onto the form, and the service
		// result is written straight into the response body.
		return locateMyTeamProfileService.findLocateMyTeamProfiles(form.getSearchCriteria());
	}
	
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = "/locate-my-team-profile/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renameApi(LocateMyTeamProfileForm form, Errors errors, HttpServletRequest request) {
		// Only the name is required for a rename; the other profile fields are not checked.
		validateName(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
	        for(ObjectError oe : errors.getAllErrors()) {
	        	ApiError apiError = new ApiError();
	        	// Each error keeps its own code and arguments, so a blank name becomes errors.e3
	        	// filled with the resolved label of the name field.
	        	apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
	        	errList.add(apiError);
	        }
		    // Clients see any validation failure as status 404 whose body is the list of messages.
		    ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
		    return responseEntity;
		}
		// The first argument is the id of the profile being renamed; the bound profile carries the
		// new name.
		locateMyTeamProfileService.rename(form.getFromLocateMyTeamProfileId(), form.getLocateMyTeamProfile());
		return form.getLocateMyTeamProfile();
	}
	
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = "/locate-my-team-profile/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteApi(LocateMyTeamProfileForm form, Errors errors, HttpServletRequest request) {
		// A profile whose id the data group service reports as weakly referenced is not deleted,
		// and the client gets the single errors.e5 message with status 404.
		if (dataGroupService.hasWeakReferences(form.getLocateMyTeamProfile().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
        	ApiError apiError = new ApiError();
        	apiError.setErrorMessage(msa.getMessage("errors.e5"));
        	errList.add(apiError);
		    ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
		    return responseEntity;
		}
		locateMyTeamProfileService.delete(form.getLocateMyTeamProfile());
		return form.getLocateMyTeamProfile();
	}
	
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = "/locate-my-team-profile/api/save.*", method = RequestMethod.POST)
	@ResponseBody
	public Object save(LocateMyTeamProfileForm form, Errors errors, HttpServletRequest request) {
		// Runs the full validation, so all failures come back together and not just the first.
		validate(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
	        for(ObjectError oe : errors.getAllErrors()) {
	        	ApiError apiError = new ApiError();
	        	apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
	        	errList.add(apiError);
	        }
		    ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
		    return responseEntity;
		}
		locateMyTeamProfileService.save(form.getLocateMyTeamProfile());
		return form.getLocateMyTeamProfile();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// UI
	// ----------------------------------------------------------------------------------------------------------------

	@RequestMapping(value = "/locate-my-team-profile/list.html", method = RequestMethod.GET)
	public ModelAndView list() {
		// editPost reuses this to show the list after a successful save.
		return new ModelAndView("locatemyteamprofile/list");
	}

	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = "/locate-my-team-profile/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(LocateMyTeamProfileForm form, Map<String, Object> model, HttpServletRequest request) {
		// The view reads "action" to tell creation from editing.
		model.put("action", "create");
		populateModel(model, request, form);
		return new ModelAndView("locatemyteamprofile/locate_my_team_profile", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = "/locate-my-team-profile/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(LocateMyTeamProfileForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		// On success the profile is saved and "success" set, but either way the same form view is
		// returned, with its errors when validation failed.
		validate(form, errors, request);
		if (!errors.hasErrors()) {
			locateMyTeamProfileService.save(form.getLocateMyTeamProfile());
			model.put("success", true);
		}
		populateModel(model, request, form);
		return new ModelAndView("locatemyteamprofile/locate_my_team_profile");
	}

	@RequestMapping(value = "/locate-my-team-profile/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(LocateMyTeamProfileForm form, HttpServletRequest request, Map<String, Object> model) {		
		// The profile to edit reaches the form through the locateMyTeamProfile request parameter
		// and the editor registered in initBinder.
		populateModel(model, request, form);
		model.put("action", "edit");
		return new ModelAndView("locatemyteamprofile/locate_my_team_profile", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
	@RequestMapping(value = "/locate-my-team-profile/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(LocateMyTeamProfileForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validate(form, errors, request);
		if (!errors.hasErrors()) {
			locateMyTeamProfileService.save(form.getLocateMyTeamProfile());
			model.put("success", true);
			// On success the list view is rendered directly, without a redirect; on failure the
			// form is shown again with its data group list.
			return list();
		}
		populateModel(model, request, form);
		return new ModelAndView("locatemyteamprofile/locate_my_team_profile", model);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Helper Methods
	// ----------------------------------------------------------------------------------------------------------------

	private void validate(LocateMyTeamProfileForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		// Scans the whole request, not just the profile fields.
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "locateMyTeamProfile.name",   "errors.e3", new String[] {requestContext.getMessage("locateMyTeamProfile.name")}, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "locateMyTeamProfile.startTrackingAfterDays",   "errors.e3", new String[] {requestContext.getMessage("locateMyTeamProfile.startTrackingAfterDays")}, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "locateMyTeamProfile.trackForMins",   "errors.e3", new String[] {requestContext.getMessage("locateMyTeamProfile.trackForMins")}, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "locateMyTeamProfile.trackHourStart",   "errors.e3", new String[] {requestContext.getMessage("locateMyTeamProfile.trackHourStart") + " " + requestContext.getMessage("locateMyTeamProfile.trackHours")}, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "locateMyTeamProfile.trackHourEnd",   "errors.e3", new String[] {requestContext.getMessage("locateMyTeamProfile.trackHourEnd") + " " + requestContext.getMessage("locateMyTeamProfile.trackHours")}, "no message");
		// The accepted range is 0 to 99 inclusive: -1 and 100 are rejected with errors.e20, while
		// 0 and 99 pass.
		if (form.getLocateMyTeamProfile().getStartTrackingAfterDays() < 0) {
			errors.rejectValue("locateMyTeamProfile.startTrackingAfterDays",   "errors.e20", new String[] {requestContext.getMessage("locateMyTeamProfile.startTrackingAfterDays") }, "no message");
		}
		else if (form.getLocateMyTeamProfile().getStartTrackingAfterDays() > 99) {
			errors.rejectValue("locateMyTeamProfile.startTrackingAfterDays",   "errors.e20", new String[] {requestContext.getMessage("locateMyTeamProfile.startTrackingAfterDays") }, "no message");
		}
		// At least one minute is needed, so 0 fails as well as negative values.
		if (form.getLocateMyTeamProfile().getTrackForMins() <= 0) {
			errors.rejectValue("locateMyTeamProfile.trackForMins",   "errors.e20", new String[] {requestContext.getMessage("locateMyTeamProfile.trackForMins") }, "no message");
		}
		// An empty time is skipped here because the required-field check above has already
		// rejected it, which leaves one error per blank time and not two.
		if (StringUtils.isNotEmpty(form.getLocateMyTeamProfile().getTrackHourStart()) && 
				!EclipseStringUtils.isValidTime(form.getLocateMyTeamProfile().getTrackHourStart(), TIME_PATTERN)) {
			errors.rejectValue("locateMyTeamProfile.trackHourStart",   "errors.e20", new String[] {requestContext.getMessage("locateMyTeamProfile.trackHourStart") + " " + requestContext.getMessage("locateMyTeamProfile.trackHours")}, "no message");
		}
		if (StringUtils.isNotEmpty(form.getLocateMyTeamProfile().getTrackHourEnd()) &&
				!EclipseStringUtils.isValidTime(form.getLocateMyTeamProfile().getTrackHourEnd(), TIME_PATTERN)) {
			errors.rejectValue("locateMyTeamProfile.trackHourEnd",   "errors.e20", new String[] {requestContext.getMessage("locateMyTeamProfile.trackHourEnd") + " " + requestContext.getMessage("locateMyTeamProfile.trackHours")}, "no message");
		}
		// A null list and an empty list both count as no data groups; only users with
		// ROLE_SYSTEM_ADMIN may save a profile with none.
		if ((form.getLocateMyTeamProfile().getDataGroups() == null || form.getLocateMyTeamProfile().getDataGroups().isEmpty()) 
				&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			errors.rejectValue("locateMyTeamProfile.dataGroups",   "errors.e1", new String[] {requestContext.getMessage("locateMyTeamProfile.dataGroups") }, "no message");
		}
	}

	private void validateName(LocateMyTeamProfileForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "locateMyTeamProfile.name",   "errors.e3", new String[] {requestContext.getMessage("locateMyTeamProfile.name")}, "no message");
	}
	
	
	/**
	 * Users with ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP get every data group. Other users get
	 * only the groups that personService finds for their own user id. Both lists are sorted by
	 * name.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, LocateMyTeamProfileForm form) {
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
			model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
		}
		else {
			model.put("dataGroupList", DataGroup.sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
		}
	}
	
}
