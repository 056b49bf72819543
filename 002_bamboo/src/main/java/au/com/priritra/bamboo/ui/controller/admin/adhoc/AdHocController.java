package au.com.priritra.bamboo.ui.controller.admin.adhoc;

import au.com.priritra.bamboo.business.AdHocService;
import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.api.admin.AdHocs;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.jcr.AdHoc;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.AdHocEditor;

import java.util.ArrayList;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Every handler needs the license role from this class-level check as well as the roles on its own
 * method.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class AdHocController {
	/**
	 * Returned as the literal response body by the delete API when a delete succeeds.
	 */
	private static final String JSON_SUCCESS = "success";
	@Autowired
	private AdHocService adHocService;

	@Autowired
	private MessageSource messageSource;
	@Autowired
	private ConfigurationService configurationService;

	/**
	 * @return the form which will be used to hold the data that the screens will bind to.
	 */
	@ModelAttribute("adHocForm")
	public AdHocForm setupForm() {
		AdHocForm form = new AdHocForm();
		// initialise the pojo to be bound onto the form
		form.setAdHoc(new AdHoc());
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	/**
	 * @param binder allows us to overide how a field on the form is bound to an option on a controller.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// create a custom editor for AdHoc fields.
		binder.registerCustomEditor(AdHoc.class, new AdHocEditor(RequestContextUtils.getWebApplicationContext(request)));
	}

	/**
	 * Returns all ad hocs; the bound form and its search criteria play no part.
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/api/list", method = RequestMethod.GET)
	@ResponseBody
	public AdHocs listApi(AdHocForm form, Map<String, Object> model) {
		return adHocService.findAdHocs();
	}

	/**
	 * Validates and saves an ad hoc. Only system admins may save.
	 * @param form the form to which request information can be bound to.
	 * @param errors a container for any error or warning messages.
	 * @param request the HTTP request information.
	 * @return the saved ad hoc's escaped id and bundle id, or an error response.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/api/save.*", method = RequestMethod.POST)
	@ResponseBody
	public Object save(AdHocForm form, Errors errors, HttpServletRequest request) {

		adHocService.findById(form.getAdHoc().getId());
		// restricted to system admins
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			validate(form, errors, request);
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
			adHocService.save(form.getAdHoc());
			IdName idName = new IdName();
			// Id and bundle id are HTML-escaped before being returned, so a client inserting them
			// into a page shows them as text.
			idName.setId(HtmlUtils.htmlEscape(form.getAdHoc().getId()));
			idName.setName(HtmlUtils.htmlEscape(form.getAdHoc().getBundleId()));
			return idName;
		} else {
			// Callers who hold ROLE_WRITE but not ROLE_SYSTEM_ADMIN pass the method annotation and
			// land here, with an empty error list and status 403.
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}
	}

	/**
	 * Handles the request to be able to view the list of Ad Hocs.
	 * @return the Ad Hoc list view name to be displayed.
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/list.html", method = RequestMethod.GET)
	public ModelAndView list() {
		return new ModelAndView("adhoc/list");
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object delete(AdHocForm form, Errors errors, HttpServletRequest request) {
		adHocService.findById(form.getAdHoc().getId());

		// restricted to system admins
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			// an ad hoc that is still referenced elsewhere cannot be deleted
			if (adHocService.hasWeakReferences(form.getAdHoc().getId())) {
				// One fixed errors.e5 message, resolved without arguments, tells the caller the ad
				// hoc is still referenced.
				MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
				List<ApiError> errList = new ArrayList<ApiError>();
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage("errors.e5"));
				errList.add(apiError);

				ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
						HttpStatus.NOT_FOUND);
				return responseEntity;
			}

			adHocService.delete(form.getAdHoc());
			// Deletion happens only after the reference check above has found no weak references.
			return JSON_SUCCESS;
		} else {
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}

	}

	/**
	 * Finds an ad hoc by the id given in the request parameter "adHoc.id".
	 * @param form the form to which request information can be bound to.
	 * @param request the HTTP request information.
	 * @param response the HTTP response.
	 * @return the ad hoc found.
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/api/find", method = RequestMethod.GET)
	@ResponseBody
	public AdHoc findAdHocApi(AdHocForm form, HttpServletRequest request, HttpServletResponse response) {
		// The id comes straight from the request parameter, not from the bound form; a missing
		// parameter passes null to findById.
		AdHoc loadAdHoc = adHocService.findById(request.getParameter("adHoc.id"));
		return loadAdHoc;
	}

	/**
	 * Validates the form based on form rules. For example, certain fields must be filled in.
	 * @param form the form we need to validate.
	 * @param errors a container which we use to store validation messages.
	 * @param request the request which this form is representing.
	 */
	private void validate(AdHocForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		// The invalid-character check over the request runs first, then the required-field checks.
		// All errors are collected before the caller inspects them.
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "adHoc.downloadUrl", "errors.e3",
				new String[] { requestContext.getMessage("admin.adHoc.downloadUrl") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "adHoc.target", "errors.e3",
				new String[] { requestContext.getMessage("admin.adHoc.target") }, "no message");

		// Sort order is optional, so empty passes; if present it must be digits only. For example,
		// "10" passes, while "-1" and "1.5" fail because isNumeric accepts digits only.
		if (StringUtils.isNotEmpty(form.getAdHoc().getSortOrder()) && !StringUtils.isNumeric(form.getAdHoc().getSortOrder())) {
			errors.rejectValue("adHoc.sortOrder", "errors.e2",
					new String[] { requestContext.getMessage("admin.sortOrder") }, "no message");
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(AdHocForm form, Map<String, Object> model, HttpServletRequest request) {
		model.put("action", "create");
		populateModel(model, request, form);
		return new ModelAndView("adhoc/ad_hoc", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(AdHocForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		// restricted to system admins
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			// validate field.
			validate(form, errors, request);
			// Saves only when valid; otherwise the same form comes back with its errors.
			if (!errors.hasErrors()) {
				adHocService.save(form.getAdHoc());
				model.put("success", true);
			}
			populateModel(model, request, form);
			// The full ad hoc list is added for the form view after any save, so a new entry is
			// included.
			model.put("adHocList", adHocService.findAll());
			return new ModelAndView("adhoc/ad_hoc");
		} else {
			return new ModelAndView("static/access_denied", model);
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(AdHocForm form, Map<String, Object> model, HttpServletRequest request) {
		// restricted to system admins
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			// Only system admins reach this branch even though the mapping admits read roles;
			// everyone else gets the access denied page.
			model.put("action", "edit");
			populateModel(model, request, form);
			return new ModelAndView("adhoc/ad_hoc", model);
		} else {
			return new ModelAndView("static/access_denied", model);
		}

	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/ad-hoc/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(AdHocForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {

		// restricted to system admins
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			// validate field.
			validate(form, errors, request);
			if (!errors.hasErrors()) {
				adHocService.save(form.getAdHoc());
				model.put("success", true);
			}

			model.put("adHocList", adHocService.findAll());
			populateModel(model, request, form);
			return new ModelAndView("adhoc/ad_hoc", model);
		} else {
			return new ModelAndView("static/access_denied", model);
		}

	}

	/**
	 * Used to populate model with things like drop down information.
	 * @param model the map in which we can add things to and display.
	 * @param request the HTTP request which we need to be able to talk back to.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, AdHocForm form) {
		// Every ad hoc form view needs iphoneDist, which is read from the global configuration on
		// each call.
		Configuration configuration = configurationService.findGlobalConfiguration();
		model.put("iphoneDist", configuration.getIphoneDist());
	}

}
