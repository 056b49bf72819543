package au.com.priritra.bamboo.ui.controller.admin.license;

import au.com.priritra.bamboo.business.LicenseService;
import au.com.priritra.bamboo.model.ClientLicense;
import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.GlobalLicenseEditor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Handle the client license.
 * 
 */
@Controller
public class LicenseController  {

	@Autowired
	LicenseService licenseService;

	/**
	 * Setup a default license form
	 * 
	 * @return a new, empty license form
	 */
	@ModelAttribute("licenseForm")
	public LicenseForm setupForm() {
		LicenseForm form = new LicenseForm();
		return form;
	}

	/**
	 * Register a custom editor so {@link LicenseForm#license} can be converted
	 * to a {@link License}.
	 * 
	 * @param binder
	 * @param request
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(License.class, "license",
				new GlobalLicenseEditor(RequestContextUtils
						.getWebApplicationContext(request)));
	}

	/**
	 * Validate a new license
	 * 
	 * @param form
	 * @param errors
	 * @param request
	 * @param model
	 */
	private void validateLicense(LicenseForm form, Errors errors,
			HttpServletRequest request, Map<String, Object> model) {
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "license.key",
				"errors.e3",
				new String[] { requestContext.getMessage("admin.license.key") }, "no message");
		if (StringUtils.length(form.getLicense().getKey()) > 8000) {
			errors.rejectValue("license.key","errors.e13");
		}
		if (!errors.hasErrors()) {
			try {
				new ClientLicense(form.getLicense().getKey());				
			} catch (Exception e) {
				errors.rejectValue("license.key","errors.e13");				
			}
		}
	}

	/**
	 * Show the license editing page
	 * 
	 * @param form
	 * @param model
	 * @return the url to the jsp (derived from the string returned from this
	 *         method)
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/license/edit.html", method = RequestMethod.GET)
	public ModelAndView licensePage(LicenseForm form,
			Map<String, Object> model) {
		model.put("clientLicense", Constants.CLIENT_LICENSE);
		return new ModelAndView("license/license");
	}

	/**
	 * Save a new license
	 * 
	 * @param form
	 * @param errors
	 * @param request
	 * @param model
	 * @return the url to the jsp (derived from the string returned from this
	 *         method)
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/license/edit.html", method = RequestMethod.POST)
	public ModelAndView saveLicense(LicenseForm form, Errors errors,
			HttpServletRequest request, Map<String, Object> model) {	
		validateLicense(form, errors, request, model);
		if (!errors.hasErrors()) {
			licenseService.save(form.getLicense());
			licenseService.refreshClientLicense();
			//make sure cache is regenerated with the new license status
			Publication publication = licenseService.refreshApiCache();
			model.put("success", true);
			model.put("clientLicense", Constants.CLIENT_LICENSE);
			model.put("publication", publication);
		}
		return new ModelAndView("license/license", model);
	}
}
