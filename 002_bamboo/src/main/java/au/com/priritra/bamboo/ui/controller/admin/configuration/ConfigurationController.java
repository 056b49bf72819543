/*
 * Lets system administrators edit the global configuration and the export settings, and start user
 * import, XMPP and publish jobs through the configuration service. Requests that carry a
 * `configuration` parameter have it turned into a `Configuration` by the binder editor. GET edit
 * fills empty fields with property defaults, and POST edit validates the form and then saves it.
 * Most action handlers re-read the global configuration into the form after the service call, so
 * the page reflects the stored state. The update-progress actions redirect back to the edit page
 * for the global configuration instead of rendering directly. Export settings convert `<br/>` to
 * newlines for editing and back again before saving, together with an optional uploaded logo.
 */
package au.com.priritra.bamboo.ui.controller.admin.configuration;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.GlobalConfigurationEditor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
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
import org.springframework.web.servlet.view.RedirectView;

/**
 * Handles editing of the global configuration and export settings.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class ConfigurationController {

    private static final Log LOG = LogFactory.getLog(ConfigurationController.class);

    /**
     * Logo uploads are accepted only when their file name ends with this suffix, compared without
     * regard to case.
     */
    private static final String IMAGE_FILE_EXT = ".jpg";

    /**
     * The injected property values below are defaults that `initDefaultValues` copies into any
     * configuration field that is empty.
     */
    @Autowired
    @Value("${mail.host}")
    private String mailHost;

    @Autowired
    @Value("${bamboo.xml.path}")
    private String publishPath;

    @Autowired
    @Value("${bamboo.default.datetime.format}")
    private String datetimeFormat;

    @Autowired
    @Value("${bamboo.config.default.noreply.email}")
    private String defaultNoReplyEmail;

    @Autowired
    @Value("${bamboo.config.default.server.url}")
    private String defaultServerUrl;

    @Autowired
    @Value("${bamboo.static.iphone.folder}")
    private String iphoneUploadPath;

    @Autowired
    @Value("${bamboo.static.iphone.path}")
    private String iphoneDownloadPath;

    @Autowired
    private MessageSource messageSource;

    /**
     * Returned as the handler result by `removeCompanyLogo`.
     */
    private static final String JSON_SUCCESS = "success";

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Empty form under `configurationForm`; its `configuration` property is filled by the binder
     * editor from the request parameter.
     */
    @ModelAttribute("configurationForm")
    public ConfigurationForm setupForm() {
        ConfigurationForm form = new ConfigurationForm();
        return form;
    }

    @ModelAttribute("exportSettingsForm")
    public ExportSettingsForm exportSetupForm() {
        ExportSettingsForm form = new ExportSettingsForm();
        return form;
    }


    /**
     * For example, the redirect target `?configuration=global` is converted by
     * `GlobalConfigurationEditor`, which is built from the request's web application context, into
     * the form's `Configuration` object.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {

        binder.registerCustomEditor(Configuration.class, "configuration", new GlobalConfigurationEditor(RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * Adds field errors without throwing, and the caller saves only if none were added. Required
     * fields are rejected with `errors.e3` when empty or whitespace. Optional ports are rejected
     * with `errors.e2` only when present and not all digits, so "" passes, "25" passes, and "-25"
     * or "25a" fail. The localised field label is passed as the message argument.
     */
    private void validateConfiguration(ConfigurationForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        // Runs a shared check on the whole request before the field-level rules.
        BambooValidationUtils.rejectIfInvalidChars(errors, request);

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.mailHost", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.mailHost") }, "no message");
        if (StringUtils.isNotEmpty(form.getConfiguration().getMailPort())) {
            if (!StringUtils.isNumeric(form.getConfiguration().getMailPort())) {
                errors.rejectValue("configuration.mailPort", "errors.e2", new String[] { requestContext.getMessage("admin.configuration.mailPort") }, "no message");
            }
        }
        // The session timeout must be at least 2: a value of 1 or 0 is rejected, while 2 is
        // accepted.
        if (form.getConfiguration().getSessionTimeout() < 2) {
            errors.rejectValue("configuration.sessionTimeout", "errors.e2", new String[] { requestContext.getMessage("admin.configuration.sessionTimeout") }, "no message");
        }
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.datetimeFormat", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.datetimeFormat") }, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.publishPath", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.publishPath") }, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.noReplyEmail", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.noReplyEmail") }, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.serverUrl", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.apiServerUrl") }, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.internalApiServerUrls", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.internalApiServerUrls") }, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.iphoneUploadPath", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.iphoneUploadPath") }, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.iphoneDownloadPath", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.iphoneDownloadPath") }, "no message");
        if (StringUtils.isNotEmpty(form.getConfiguration().getMdsPort())) {
            if (!StringUtils.isNumeric(form.getConfiguration().getMdsPort())) {
                errors.rejectValue("configuration.mdsPort", "errors.e2", new String[] { requestContext.getMessage("admin.configuration.mdsPort") }, "no message");
            }
        }
        if (StringUtils.isNotEmpty(form.getConfiguration().getXmppPort())) {
            if (!StringUtils.isNumeric(form.getConfiguration().getXmppPort())) {
                errors.rejectValue("configuration.xmppPort", "errors.e2", new String[] { requestContext.getMessage("admin.configuration.xmppPort") }, "no message");
            }
        }
        if (StringUtils.isNotEmpty(form.getConfiguration().getSystemProxyPort())) {
            if (!StringUtils.isNumeric(form.getConfiguration().getSystemProxyPort())) {
                errors.rejectValue("configuration.systemProxyPort", "errors.e2", new String[] { requestContext.getMessage("admin.configuration.systemProxyPort") }, "no message");
            }
        }
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.messageMediaUsername", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.messageMediaUsername") }, "no message");
    }

    /**
     * Fills only fields that are empty, so stored values are never overwritten, and skips
     * everything when the configuration is null. Internal API server URLs default to the same
     * server URL as `serverUrl`. Bundle ids, unlike the others, are always replaced with the
     * values from the stored global configuration.
     */
    private void initDefaultValues(Configuration configuration) {
        if (configuration != null) {
            if (StringUtils.isEmpty(configuration.getMailHost())) {
                configuration.setMailHost(mailHost);
            }
            if (StringUtils.isEmpty(configuration.getPublishPath())) {
                configuration.setPublishPath(publishPath);
            }
            if (StringUtils.isEmpty(configuration.getDatetimeFormat())) {
                configuration.setDatetimeFormat(datetimeFormat);
            }
            if (StringUtils.isEmpty(configuration.getNoReplyEmail())) {
                configuration.setNoReplyEmail(defaultNoReplyEmail);
            }
            if (StringUtils.isEmpty(configuration.getServerUrl())) {
                configuration.setServerUrl(defaultServerUrl);
            }
            if (StringUtils.isEmpty(configuration.getInternalApiServerUrls())) {
                configuration.setInternalApiServerUrls(defaultServerUrl);
            }
            if (StringUtils.isEmpty(configuration.getIphoneUploadPath())) {
                configuration.setIphoneUploadPath(iphoneUploadPath);
            }
            if (StringUtils.isEmpty(configuration.getIphoneDownloadPath())) {
                configuration.setIphoneDownloadPath(iphoneDownloadPath);
            }
            // Runs on every GET, whether or not the bundle ids field already had a value.
            configuration.setIphoneAppBundleIds(configurationService.findGlobalConfiguration().getIphoneAppBundleIds());
        }
    }

    /**
     * Shows the edit page after filling defaults into the bound configuration; the defaults are
     * not saved until the form is posted.
     */
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/edit.html", method = RequestMethod.GET)
    public ModelAndView editConfigurationGet(ConfigurationForm form) {
        initDefaultValues(form.getConfiguration());
        return new ModelAndView("configuration/configuration");
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/edit.html", method = RequestMethod.POST)
    public ModelAndView editConfigurationPost(ConfigurationForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // Validation must come first, because the reset and the save below happen only when no
        // errors were recorded.
        validateConfiguration(form, errors, request);
        if (!errors.hasErrors()) {
            // Clearing the last-published time before the save makes the stored configuration show
            // no previous publish.
            if (form.isResetLastPublished()) {
                form.getConfiguration().setLastPublishedDatetime(null);
            }
            configurationService.save(form.getConfiguration());
            model.put("success", true);
        }
        return new ModelAndView("configuration/configuration", model);
    }

    /**
     * Starts a user import through the service and always reports success; the form's
     * configuration is not reloaded here.
     */
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/import-users.html", method = RequestMethod.GET)
    public ModelAndView importUsersGet(ConfigurationForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        configurationService.importUsers();
        model.put("success", true);

        return new ModelAndView("configuration/configuration", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/import-xmpp-users.html", method = RequestMethod.GET)
    public ModelAndView importUsersToXMPPGet(ConfigurationForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {
        // The message accessor lets the service build a localised progress text, which is returned
        // and put in the model for the page.
        String progress = configurationService.importUsersToXMPP(new MessageSourceAccessor(messageSource));
        model.put("progress", progress);
        // Reloads the stored global configuration so the page shows what the import changed.
        form.setConfiguration(configurationService.findGlobalConfiguration());

        return new ModelAndView("configuration/configuration", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/remove-xmpp-users.html", method = RequestMethod.GET)
    public ModelAndView removeUsersFromXMPPGet(ConfigurationForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {
        String progressStr = configurationService.removeUsersFromXMPP(new MessageSourceAccessor(messageSource));
        model.put("progress", progressStr);
        form.setConfiguration(configurationService.findGlobalConfiguration());

        return new ModelAndView("configuration/configuration", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/save-all-users.html", method = RequestMethod.GET)
    public ModelAndView saveAllUsersGet(ConfigurationForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // Unlike the import handlers, this puts neither a success flag nor a progress text into
        // the model.
        configurationService.saveAllUsers();
        form.setConfiguration(configurationService.findGlobalConfiguration());

        return new ModelAndView("configuration/configuration", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/update-xmpp-progress.html", method = RequestMethod.GET)
    public ModelAndView updateXMPPProgresGet(ConfigurationForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // Refreshes the stored XMPP progress and then redirects relative to the context, so the
        // edit page re-reads the global configuration.
        configurationService.updateXMPPProgress(new MessageSourceAccessor(messageSource));

        return new ModelAndView(new RedirectView("/configuration/edit.html?configuration=global", true));
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/update-publish-progress.html", method = RequestMethod.GET)
    public ModelAndView updatePublishProgresGet(ConfigurationForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // Same pattern as the XMPP refresh, but for publish progress.
        configurationService.updatePublishProgress(new MessageSourceAccessor(messageSource));

        return new ModelAndView(new RedirectView("/configuration/edit.html?configuration=global", true));
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/export-settings.html", method = RequestMethod.GET)
    public ModelAndView editExportSettingsGet(ExportSettingsForm form) {
        Configuration configuration = configurationService.findGlobalConfiguration();
        // Stored text uses `<br/>` for line breaks, and they become newlines for the text area;
        // for example "A<br/>B" is shown as "A\nB".
        configuration.setExportFrontPageText(configuration.getExportFrontPageText().replace("<br/>", "\n"));
        form.setConfiguration(configuration);
        return new ModelAndView("configuration/export_settings");
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/export-settings.html", method = RequestMethod.POST)
    public ModelAndView editExportSettingsPost(ExportSettingsForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // Runs the upload and company name checks; nothing is saved if either adds an error.
        validateUpload(form, errors, request);
        if (!errors.hasErrors()) {
            Configuration configuration = form.getConfiguration();
            // Reverses the GET conversion, so "A\nB" is stored as "A<br/>B".
            configuration.setExportFrontPageText(form.getConfiguration().getExportFrontPageText().replace("\n", "<br/>"));
            // The uploaded logo is passed along with the configuration, and the service decides
            // how to store it.
            configurationService.saveExportSettings(configuration, form.getCompanyLogo());
            model.put("success", true);
        }
        return new ModelAndView("configuration/export_settings", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/configuration/delete-logo.html", method = RequestMethod.POST)
    public String removeCompanyLogo(ExportSettingsForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // Works on a fresh copy of the global configuration rather than on the bound form,
        // clearing both the logo data and its file name before saving.
        Configuration configuration = configurationService.findGlobalConfiguration();
        configuration.setExportCompanyLogo(null);
        configuration.setExportCompanyLogoFileName(null);
        configurationService.save(configuration);
        return JSON_SUCCESS;
    }

    private void validateUpload(ExportSettingsForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        BambooValidationUtils.rejectIfInvalidChars(errors, request);

        // A size of 0 means no file was chosen, which is allowed. Otherwise "logo.JPG" passes,
        // while "logo.png" and "logo.jpeg" are rejected with `errors.e8`.
        if (form.getCompanyLogo().getSize() != 0 && !StringUtils.endsWithIgnoreCase(form.getCompanyLogo().getFileItem().getName(), IMAGE_FILE_EXT)) {
            errors.rejectValue("companyLogo", "errors.e8");
        }
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "configuration.exportCompanyName", "errors.e3", new String[] { requestContext.getMessage("admin.configuration.exportCompanyName") }, "no message");
    }
}
