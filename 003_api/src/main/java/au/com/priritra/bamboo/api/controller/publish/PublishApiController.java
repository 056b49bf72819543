/*
 * Gives HTTP entry points for publishing work and for recording a device's data date. Five GET
 * handlers take no input and return what a repository, licence or configuration service produces.
 * The POST handler runs validate first and returns its Errors if deviceDataDate is missing or not
 * a whole number. Otherwise it parses the value and passes it, with the raw deviceId, to
 * LicenceeService. Error codes and texts come from message keys resolved through a RequestContext
 * and are combined by helpers inherited from BaseApiController.
 */
package au.com.priritra.bamboo.api.controller.publish;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.business.LicenseService;
import au.com.priritra.bamboo.business.RepositoryService;
import au.com.priritra.bamboo.model.api.admin.Errors;
import au.com.priritra.bamboo.model.api.pub.PublishDetail;
import au.com.priritra.bamboo.model.api.pub.PublishResult;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Publish
 *
 */
@Controller
public class PublishApiController extends BaseApiController
{
    /**
     * Parameter names shared by deviceDataDate and validate, so that both read the same query
     * keys.
     */
    private static final String PARAM_DEVICE_ID = "deviceId";
    private static final String PARAM_DEVICE_DATA_DATE = "deviceDataDate";

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private LicenceeService licenceeService;

    @Autowired
    private ConfigurationService configurationService;

    /**
     * importXml
     *
     * @return PublishResult
     */
    @RequestMapping(value = "/publish/import", method = RequestMethod.GET)
    @ResponseBody
    public PublishResult importApi()
    {
        return repositoryService.importXml();
    }

    /**
     * lastPublishDetail
     *
     * @return PublishDetail
     */
    @RequestMapping(value = "/publish/last-published", method = RequestMethod.GET)
    @ResponseBody
    public PublishDetail lastPublishDetail()
    {
        return repositoryService.findLastPublished();
    }

    /**
     * refreshLicenseApi for a client
     *
     * @return PublishResult
     */
    @RequestMapping(value = "/publish/refresh-license", method = RequestMethod.GET)
    @ResponseBody
    public PublishResult refreshLicenseApi()
    {
        return licenseService.refreshClientLicense();
    }

    /**
     * refreshConfigurationApi for a client
     *
     * @return PublishResult
     */
    @RequestMapping(value = "/publish/refresh-configuration", method = RequestMethod.GET)
    @ResponseBody
    public PublishResult refreshConfigurationApi()
    {
        return configurationService.refreshConfigurations();
    }

    /**
     * refreshIphoneIpaApi for a client
     *
     * @return PublishResult
     */
    @RequestMapping(value = "/publish/refresh-iphone-ipa", method = RequestMethod.GET)
    @ResponseBody
    public PublishResult refreshIphoneIpaApi()
    {
        return configurationService.refreshIphoneIpa();
    }

    /**
     * Updates the data date of a device.
     *
     * @param request request carrying deviceId and deviceDataDate
     * @return errors, or the update result
     */
    @RequestMapping(value = "/publish/device-data-date", method = RequestMethod.POST)
    @ResponseBody
    public Object deviceDataDate(final HttpServletRequest request)
    {
        // Validation must come first: Long.valueOf below would throw a NumberFormatException on a
        // missing or non-numeric value, which validate turns into an Errors response instead.
        final Errors errors = validate(request);
        if (errors != null)
        {

            return errors;
        }

        // deviceId is neither trimmed nor checked here, so it is null when the parameter is
        // absent.
        final String deviceId = request.getParameter(PARAM_DEVICE_ID);
        final long deviceDataDate = Long.valueOf(request.getParameter(PARAM_DEVICE_DATA_DATE));

        return licenceeService.updateDeviceDate(deviceId, deviceDataDate);
    }

    /**
     * validate
     *
     * @param request request to validate
     * @return Errors
     */
    private Errors validate(final HttpServletRequest request)
    {
        // The value is not trimmed, so " 123" fails parsing and gets the e33 error even though its
        // digits are valid.
        final String deviceDataDate = request.getParameter(PARAM_DEVICE_DATA_DATE);

        // Errors stays null when the value is valid, and null is what deviceDataDate checks for.
        Errors errors = null;
        final RequestContext requestContext = new RequestContext(request);

        // Both a missing parameter and an empty value give e32.
        if (StringUtils.isEmpty(deviceDataDate))
        {
            final String errorString = getError(requestContext.getMessage("api.errors.e32.code"), requestContext.getMessage("api.errors.e32.message"));
            errors = getErrors(errorString);
        }
        else
        {
            try
            {
                // Parsing here is only a test, and the Long is discarded. Any failure, such as
                // "abc", "1.5" or a number beyond the long range, is caught and reported as e33,
                // while "1700000000000" passes.
                new Long(deviceDataDate);
            }
            catch (Exception e)
            {
                final String errorString = getError(requestContext.getMessage("api.errors.e33.code"), requestContext.getMessage("api.errors.e33.message"));
                errors = getErrors(errorString);
            }
        }

        return errors;
    }
}
