/*
 * Handles administration of reference data through @ResponseBody API endpoints and HTML pages, and
 * the class-level rule requires the license and system-admin roles for all of them. Before each
 * handler, setupForm supplies a referenceDataForm holding an empty ReferenceData and empty search
 * criteria, which request binding then fills, with ReferenceDataEditor used for
 * ReferenceData-typed values. save and the page POST handlers share validate. API handlers turn
 * errors into a 404 list of ApiError messages, while page handlers leave errors on the binding
 * result for the view.
 */
package au.com.priritra.bamboo.ui.controller.admin.referencedata;

import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.ReferenceDatas;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ReferenceDataEditor;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_SYSTEM_ADMIN')")
public class ReferenceDataController {
	@Autowired
	private ReferenceDataService referenceDataService;

	@Autowired
	private MessageSource messageSource;

	@ModelAttribute("referenceDataForm")
	public ReferenceDataForm setupForm() {
		ReferenceDataForm form = new ReferenceDataForm();
		form.setReferenceData(new ReferenceData());
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// Each request gets a new editor built with the request's web application context; it
		// converts values for properties of type ReferenceData.
		binder.registerCustomEditor(ReferenceData.class, new ReferenceDataEditor(
				RequestContextUtils.getWebApplicationContext(request)));
	}

	@RequestMapping(value = "/referencedata/api/list.*", method = RequestMethod.GET)
	public @ResponseBody ReferenceDatas listApi(ReferenceDataForm form, Map<String, Object> model) {
		// The criteria come from request parameters bound into the form; the model argument is not
		// read.
		return referenceDataService.findReferenceDatas(form.getSearchCriteria());
	}

	@RequestMapping(value = "/referencedata/api/edit.*", method = RequestMethod.POST)
	public @ResponseBody Object editApi(ReferenceDataForm form, Errors errors, HttpServletRequest request) {
		// Delegates to save, so edit and save share validation and persistence.
		return save(form, errors, request);
	}

	@RequestMapping(value = "/referencedata/api/save.*", method = RequestMethod.POST)
	public @ResponseBody Object save(ReferenceDataForm form, Errors errors,
			HttpServletRequest request) {
		// Errors must stay the parameter right after the form so that Spring binds it to that
		// form's binding result; validate adds its rejections there.
		validate(form, errors, request);

		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				// Codes come from validate, so errors.e1 and errors.e3 receive the localized field
				// label as their argument.
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			// Validation failures are answered with status 404 and the list of messages, and
			// nothing is saved.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			referenceDataService.save(form.getReferenceData());
			// Returns the same ReferenceData instance that was passed to save.
			return form.getReferenceData();
		}
	}

	@RequestMapping(value = "/referencedata/list.html", method = RequestMethod.GET)
	public ModelAndView list() {
		return new ModelAndView("referencedata/list");
	}

	@RequestMapping(value = "/referencedata/api/delete.*", method = RequestMethod.POST)
	public @ResponseBody Object delete(ReferenceDataForm form, Errors errors,
			HttpServletRequest request) {
		// When hasWeakReferences reports true for the bound id, deletion is refused: a global
		// error errors.e5 is added and returned as a 404 message list.
		if (referenceDataService.hasWeakReferences(form.getReferenceData().getId())) {
			errors.reject("errors.e5");

			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();

			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			// Echoes the bound ReferenceData after the delete call.
			referenceDataService.delete(form.getReferenceData());
			return form.getReferenceData();
		}
	}

	private void validate(ReferenceDataForm form, Errors errors, HttpServletRequest request) {
		// RequestContext resolves the field labels in the request's locale, so the error arguments
		// are in the user's language.
		RequestContext requestContext = new RequestContext(request);

		// Runs first, so its errors come before the required-field errors in getAllErrors.
		BambooValidationUtils.rejectIfInvalidChars(errors, request);

		// Whitespace-only values count as empty. The single argument is the localized label, and
		// "no message" is the default text stored on the field error.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "referenceData.categoryCode", "errors.e1",
				new String[] { requestContext.getMessage("admin.referenceData.categoryCode") },
				"no message");

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "referenceData.displayName", "errors.e3",
				new String[] { requestContext.getMessage("admin.referenceData.displayName") },
				"no message");
	}

	@RequestMapping(value = "/referencedata/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(ReferenceDataForm form, Map<String, Object> model) {
		// The action entry selects the mode for the shared referencedata/referenceData view, and
		// the full list is loaded for the page as well.
		model.put("action", "create");

		model.put("referenceDataList", referenceDataService.findAll());

		return new ModelAndView("referencedata/referenceData", model);
	}

	@RequestMapping(value = "/referencedata/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(ReferenceDataForm form, Errors errors,
			HttpServletRequest request, Map<String, Object> model) {
		validate(form, errors, request);

		// On errors nothing is saved and no success flag is set; the rejections remain on the
		// binding result for the view.
		if (!errors.hasErrors()) {
			referenceDataService.save(form.getReferenceData());
			model.put("success", true);
		}
		model.put("referenceDataList", referenceDataService.findAll());

		return new ModelAndView("referencedata/referenceData");
	}

	@RequestMapping(value = "/referencedata/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(@RequestParam("id") String id, ReferenceDataForm form,
			Map<String, Object> model) {

		// The loaded entity replaces the empty one from setupForm, and because the form is the
		// model attribute, the view renders its values.
		ReferenceData referenceData = referenceDataService.findById(id);
		form.setReferenceData(referenceData);

		model.put("action", "edit");
		model.put("referenceDataList", referenceDataService.findAll());

		return new ModelAndView("referencedata/referenceData", model);
	}

	@RequestMapping(value = "/referencedata/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(ReferenceDataForm form, Errors errors,
			HttpServletRequest request, Map<String, Object> model) {
		// Same validate-then-save flow as createPost; the list is reloaded after saving so it
		// reflects the change.
		validate(form, errors, request);

		if (!errors.hasErrors()) {
			referenceDataService.save(form.getReferenceData());
			model.put("success", true);
		}

		model.put("referenceDataList", referenceDataService.findAll());

		return new ModelAndView("referencedata/referenceData", model);
	}
}
