package au.com.priritra.bamboo.ui.controller.admin.distribution;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.IphoneCert;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DistributionEditor;
import au.com.priritra.bamboo.utils.EclipseFileUtils;

import com.notnoop.apns.APNS;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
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
 * This is a Spring annotation based controller class for distribution.
 * This controller delegates to {@link ConfigurationService} to manage Bamboo distribution.
 *
 * @see ConfigurationService
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class DistributionController {
    private static final String IPHONE_IPA_FILE_EXT = ".ipa";
    private static final String JSON_SUCCESS = "success";

    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private MessageSource messageSource;

    /**
     * Setup upload form.
     *
     * @return UploadForm instance
     */
    @ModelAttribute("uploadForm")
    public UploadForm setupForm() {
        // A new empty form for each request, exposed to views as "uploadForm".
        UploadForm form = new UploadForm();
        return form;
    }

    /**
     * Initialize Data Binder for UploadForm model
     *
     * @param binder the Data Binder instance
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {
        // Converts the "iphoneDist" request value into an IphoneDist through DistributionEditor,
        // which is given the web application context.
        binder.registerCustomEditor(IphoneDist.class, "iphoneDist",
                new DistributionEditor(RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * Show file list.
     *
     * @param form  request
     * @param model results to be shown for view
     * @return view model
     */
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/distribution/list.html", method = RequestMethod.GET)
    public ModelAndView list(UploadForm form, Map<String, Object> model) {

        Configuration configuration = configurationService.findGlobalConfiguration();
        model.put("configuration", configuration);

        return new ModelAndView("distribution/list", model);
    }

    /**
     * Verify entered data on new iphone distribution page
     *
     * @param form    form data
     * @param errors  to generate model errors
     * @param request to determine locale
     */
    private void validateUpload(UploadForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        BambooValidationUtils.rejectIfInvalidChars(errors, request);

        ValidationUtils.rejectIfEmptyOrWhitespace(
                errors,
                "fileData.fileItem.name",
                "errors.e3",
                new String[]{requestContext.getMessage("admin.distribution.iphone.file")},
                "no message");


        // Checked only when a name is present, so an empty name gets the required-field error
        // alone and not also this one. Case is ignored, so "App.IPA" passes.
        if (form.getFileData() != null && form.getFileData().getFileItem() != null &&
                !StringUtils.isEmpty(form.getFileData().getFileItem().getName()) &&
                !(StringUtils.endsWithIgnoreCase(form.getFileData().getFileItem().getName(), IPHONE_IPA_FILE_EXT))) {
            errors.rejectValue("fileData", "errors.e8");
        }

        ValidationUtils.rejectIfEmptyOrWhitespace(
                errors,
                "certFile.fileItem.name",
                "errors.e3",
                new String[]{requestContext.getMessage("admin.distribution.notificationApnsCertFileNew")},
                "no message");

        ValidationUtils.rejectIfEmptyOrWhitespace(
                errors,
                "iphoneDist.notificationApnsCertPassword",
                "errors.e3",
                new String[]{requestContext.getMessage("admin.distribution.notificationApnsCertPassword")},
                "no message");


        // Download username and password are required only when download authentication is on.
        if (form.getIphoneDist().getAuthenticateDownload()) {

            ValidationUtils.rejectIfEmptyOrWhitespace(
                    errors,
                    "iphoneDist.username",
                    "errors.e3",
                    new String[]{requestContext.getMessage("admin.distribution.username")},
                    "no message");

            ValidationUtils.rejectIfEmptyOrWhitespace(
                    errors,
                    "iphoneDist.password",
                    "errors.e3",
                    new String[]{requestContext.getMessage("admin.distribution.password")},
                    "no message");
        }

        // Kept last because validateCert does nothing once any error above was recorded.
        validateCert(form, errors, request);
    }

    /**
     * Verify entered data on edit iphone distribution page
     *
     * @param form    form data
     * @param errors  to generate model errors
     * @param request to determine locale
     */
    private void validateIphoneDist(UploadForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        BambooValidationUtils.rejectIfInvalidChars(errors, request);

        //if user has not changed the form value, no need to do validation
        if (form.getFileData() != null) {
            // An empty original filename means no new package was chosen, so the bundle id check
            // is skipped.
            if (StringUtils.isNotEmpty(form.getFileData().getOriginalFilename())) {

                // The replacement package must carry the same CFBundleIdentifier as the
                // distribution being edited. A package for a different app is rejected.
                File plistFile = EclipseFileUtils.extractPlistFile(form.getFileData(), "Info.plist");
                String iphoneAppBundleId = EclipseFileUtils.extract(plistFile, "CFBundleIdentifier");
                if (!StringUtils.equals(form.getIphoneDist().getBundleId(), iphoneAppBundleId)) {
                    errors.rejectValue("fileData", "errors.e22");
                }
            }
        }

        // Called before the username check, so a missing username does not stop the certificate
        // from being tested.
        validateCert(form, errors, request);

        // Unlike the upload page, only the username is required here.
        if (form.getIphoneDist().getAuthenticateDownload()) {
            ValidationUtils.rejectIfEmptyOrWhitespace(
                    errors,
                    "iphoneDist.username",
                    "errors.e3",
                    new String[]{requestContext.getMessage("admin.distribution.username")},
                    "no message");

        }
    }

    /**
     * Check that the APNS certificate can be loaded with the given password.
     */
    private void validateCert(UploadForm form, Errors errors, HttpServletRequest request) {
        // Runs only when no error has been recorded yet, so callers must call it after their other
        // checks. Any earlier rejection skips the certificate check.
        if (!errors.hasErrors()) {
            if (form.getCertFile() != null) {
                // An empty original filename means no new certificate was chosen, so nothing is
                // tested.
                if (StringUtils.isNotEmpty(form.getCertFile().getOriginalFilename())) {
                    InputStream is = null;
                    try {

                        if (form.getCertFile() != null && form.getCertFile().getFileItem() != null &&
                                StringUtils.isNotEmpty(form.getCertFile().getFileItem().getName())) {
                            is = form.getCertFile().getFileItem().getInputStream();
                        } else {
                            // Used when the certificate part has no item name. The stored
                            // certificate for this bundle id is then tested with the entered
                            // password.
                            IphoneCert iphoneCert = configurationService.findIphoneCert(form.getIphoneDist().getBundleId());
                            is = iphoneCert.getCert().getStream();
                        }

                        // Only the text "true", in any case, selects the sandbox. Null or any
                        // other value uses production.
                        if (StringUtils.equalsIgnoreCase(Boolean.TRUE.toString(), form.getIphoneDist().getNotificationTestMode())) {

                            APNS.newService()
                                    .withCert(is, form.getIphoneDist().getNotificationApnsCertPassword())
                                    .withSandboxDestination()
                                    .build();
                        } else {
                            APNS.newService()
                                    .withCert(is, form.getIphoneDist().getNotificationApnsCertPassword())
                                    .withProductionDestination()
                                    .build();
                        }
                    } catch (Exception e) {
                        // Any failure to load or use the certificate, such as a wrong password or
                        // an unreadable file, is reported against the password field.
                        errors.rejectValue("iphoneDist.notificationApnsCertPassword", "errors.e24");
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ignored) {
                                // nothing more to do
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Show file upload page.
     *
     * @param form user input
     * @return file upload view instance
     */
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/distribution/iphone-upload.html", method = RequestMethod.GET)
    public ModelAndView iphoneUploadGet(UploadForm form) {
        return new ModelAndView("distribution/iphone_upload");
    }

    /**
     * Show result page
     *
     * @param form    request
     * @param errors  result
     * @param request servlet request
     * @param model   results to be shown for view
     * @return view instance
     */
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/distribution/iphone-upload.html", method = RequestMethod.POST)
    public ModelAndView iphoneUploadPost(UploadForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        validateUpload(form, errors, request);
        if (!errors.hasErrors()) {
            try {
                // Any service failure is shown on the file field with the exception message. The
                // page is re-rendered either way, and "success" is set only when the upload
                // finished.
                configurationService.upload(form.getFileData(), form.getCertFile(), form.getIphoneDist());
                model.put(JSON_SUCCESS, true);

            } catch (Exception e) {
                errors.rejectValue("fileData", "errors.e9", new String[]{e.getMessage()}, "");
            }
        }

        return new ModelAndView("distribution/iphone_upload", model);
    }


    /**
     * Show distribution edit page.
     *
     * @param form   form data
     * @param errors to generate model errors
     * @param model  results to be shown for view
     * @return view model
     */
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/distribution/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(UploadForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        // The bundle id comes from the bound iphoneDist.
        IphoneIpa iphoneIpa = configurationService.findIphoneIpa(form.getIphoneDist().getBundleId());
        model.put("iphoneIpa", iphoneIpa);

        IphoneDist iphoneDist = form.getIphoneDist();

        // The stored download settings are copied into the form so the edit page shows the current
        // values.
        iphoneDist.setAuthenticateDownload(iphoneIpa.isAuthenticateDownload());
        iphoneDist.setUsername(iphoneIpa.getUsername());
        iphoneDist.setPassword(iphoneIpa.getPassword());

        IphoneCert iphoneCert = configurationService.findIphoneCert(form.getIphoneDist().getBundleId());
        model.put("iphoneCert", iphoneCert);

        return new ModelAndView("distribution/edit", model);
    }


    /**
     * Update distribution.
     *
     * @param form    form data
     * @param errors  to generate model errors
     * @param request to determine locale
     * @param model   results to be shown for view
     * @return view model
     */
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/distribution/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(UploadForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        validateIphoneDist(form, errors, request);
        if (!errors.hasErrors()) {
            Configuration configuration = configurationService.findGlobalConfiguration();

            configuration.setIphoneDist(form.getIphoneDist());

            configurationService.update(form.getFileData(), form.getCertFile(), form.getIphoneDist());
            model.put("success", Boolean.TRUE);
        }

        // Reloaded after an update and also after failed validation, so the page always shows what
        // is stored.
        IphoneIpa iphoneIpa = configurationService.findIphoneIpa(form.getIphoneDist().getBundleId());
        model.put("iphoneIpa", iphoneIpa);


        IphoneCert iphoneCert = configurationService.findIphoneCert(form.getIphoneDist().getBundleId());
        model.put("iphoneCert", iphoneCert);

        return new ModelAndView("distribution/edit", model);
    }


    /**
     * Remove bundle from distribution.
     *
     * @param form    form data
     * @param errors  to generate model errors
     * @param request to determine locale
     * @param model   results to be shown for view
     * @return view model
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/distribution/api/delete.*", method = RequestMethod.POST)
    public ModelAndView deleteDistribution(UploadForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {

        // The bundle id is read from the raw "BundleId" parameter, not from the bound form. This
        // action also allows ROLE_DATA_GROUP_WRITE, while the other actions need
        // ROLE_SYSTEM_ADMIN.
        configurationService.deleteIphoneDist(request.getParameter("BundleId"));
        Configuration configuration = configurationService.findGlobalConfiguration();
        model.put("configuration", configuration);

        return new ModelAndView("distribution/list", model);

    }

}
