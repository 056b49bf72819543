/*
 * Admin web endpoints for geofences. The class-level rule requires ROLE_HAS_LICENSE, and each
 * handler also needs the Locate My Team or system admin role. Each request starts with setupForm
 * building a GeofenceForm that holds an empty Geofence and empty search criteria. The binder then
 * fills that form, using GeofenceEditor and LocateMyTeamProfileEditor to turn submitted values
 * into objects. HTML handlers render "geofence/geofence" with the parent profile in the model. The
 * api handlers return the geofence itself on success, or a list of ApiError with status 404 on
 * failure. Rename, create and edit share validateGeofence, which checks only the name.
 */
package au.com.priritra.bamboo.ui.controller.admin.geofence;

import au.com.priritra.bamboo.business.GeofenceService;
import au.com.priritra.bamboo.business.LocateMyTeamProfileService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Geofences;
import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.GeofenceEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.LocateMyTeamProfileEditor;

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
public class GeofenceController {

	@Autowired
	private LocateMyTeamProfileService locateMyTeamProfileService;

	@Autowired
	private GeofenceService geofenceService;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Runs before every handler in this controller. The non-null Geofence and criteria let
	 * handlers call form.getGeofence() and form.getSearchCriteria() without null checks.
	 */
	@ModelAttribute("geofenceForm")
	public GeofenceForm setupForm() {
		GeofenceForm form = new GeofenceForm();
		form.setGeofence(new Geofence());
		form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
		return form;
	}

	/**
	 * Each editor is limited to one property path, "geofence" or "locateMyTeamProfile". Each is
	 * built with the web application context found for the current request.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(Geofence.class, "geofence", new GeofenceEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(LocateMyTeamProfile.class, "locateMyTeamProfile", new LocateMyTeamProfileEditor(RequestContextUtils.getWebApplicationContext(request)));
	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/geofence/api/list.*" }, method = RequestMethod.GET)
	@ResponseBody
	public Geofences listApi(GeofenceForm form, Map<String, Object> model) {
		return this.geofenceService.findGeofences(form.getSearchCriteria());
	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/geofence/api/rename.*" }, method = RequestMethod.POST)
	@ResponseBody
	public Object renameGeofenceApi(GeofenceForm form, Errors errors,  HttpServletRequest request) {
		// Validation runs first, so a null, empty or whitespace-only name never reaches
		// geofenceService.rename.
		validateGeofence(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<>();
			// Each error code is resolved through the MessageSource with its stored arguments. For
			// a blank name, errors.e3 is filled with the localized geofence.zoneName label.
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}

			// Validation failures come back as a list of messages with status 404 instead of a
			// rendered view.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}

		// fromGeofenceId names the existing geofence, and the bound geofence carries the new
		// values. That same bound object is returned as the response body.
		geofenceService.rename(form.getFromGeofenceId(), form.getGeofence());
		return form.getGeofence();
	}
	
	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/geofence/api/delete.*" }, method = RequestMethod.POST)
	@ResponseBody
	public Object deleteGeofenceApi(GeofenceForm form, Errors errors, HttpServletRequest request) {
		// A geofence that still has weak references is left in place. The caller gets a single
		// errors.e5 message with status 404 instead.
		if (geofenceService.hasWeakReferences(form.getGeofence().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		
		geofenceService.delete(form.getGeofence());
		return form.getGeofence();
	}
	
	/**
	 * RequestContext supplies the localized field label passed as the message argument. "no
	 * message" is the default text used if errors.e3 cannot be resolved.
	 */
	private void validateGeofence(GeofenceForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		//validate name
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "geofence.name", "errors.e3", new String[]{requestContext.getMessage("geofence.zoneName")}, "no message");		
	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/geofence/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(GeofenceForm form, Map<String, Object> model) {
		model.put("action", "create");
		model.put("locateMyTeamProfile", this.locateMyTeamProfileService.findById(form.getGeofence().getLocateMyTeamProfileId()));
		return new ModelAndView("geofence/geofence", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/geofence/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(GeofenceForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validateGeofence(form, errors, request);
		// The geofence is saved only when validation passed, and the success flag is set only
		// after saving. The same view is rendered in both cases.
		if (!errors.hasErrors()) {
			this.geofenceService.save(form.getGeofence());
			model.put("success", true);
		}
		// The profile is added on the error path too, so the page can redraw with the user's input
		// and errors.
		this.populateModel(model, request, form);
		return new ModelAndView("geofence/geofence", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/geofence/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(GeofenceForm form, Map<String, Object> model, HttpServletRequest request) {
		// Nothing is loaded from geofenceService here; the form holds only what the binder built
		// from the request, including any "geofence" value converted by GeofenceEditor.
		model.put("action", "edit");
		this.populateModel(model, request, form);
		return new ModelAndView("geofence/geofence", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/geofence/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(GeofenceForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		// Same steps as createPost; both paths end in geofenceService.save.
		validateGeofence(form, errors, request);
		if (!errors.hasErrors()) {
			this.geofenceService.save(form.getGeofence());
			model.put("success", true);
		}
		this.populateModel(model, request, form);
		return new ModelAndView("geofence/geofence", model);
	}

	/**
	 * Looks up the profile by the geofence's locateMyTeamProfileId; the request parameter is not
	 * used.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, GeofenceForm form) {
		model.put("locateMyTeamProfile", this.locateMyTeamProfileService.findById(form.getGeofence().getLocateMyTeamProfileId()));
	}
}
