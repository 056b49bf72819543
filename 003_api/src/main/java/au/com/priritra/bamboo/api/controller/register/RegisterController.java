/*
 * Registers a device for a user and manages a per-device registration lock around that work.
 * register reads the parameters and runs validate, which checks the EULA flag and client type and
 * acquires the deviceId lock only when those pass. If validate reports nothing,
 * RegistrationService performs the registration, and a finally block releases the lock whether it
 * succeeds or throws. removeDeviceLock releases the same lock directly, without any validation.
 * Error messages are accumulated into one string before inherited helpers turn them into an Errors
 * object.
 */
package au.com.priritra.bamboo.api.controller.register;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.RegistrationService;
import au.com.priritra.bamboo.model.api.admin.Errors;
import au.com.priritra.bamboo.model.jcr.ReferenceData;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

/**
 * RegisterController
 *
 *
 */
@Controller
public class RegisterController extends BaseApiController
{
    @Autowired
    private RegistrationService registrationService;
    @Autowired
    private ReferenceDataService referenceDataService;

    /**
     * registration
     *
     *
     * @param request request carrying email, deviceId, deviceName, eulaAccepted and clientType
     * @return errors, or the registered modules
     */
    @RequestMapping(value = "/register", method = RequestMethod.GET)
    @ResponseBody
    public Object register(final HttpServletRequest request)
    {
        final String email = StringUtils.trimToEmpty(request.getParameter("email"));
        final String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
        final String deviceName = StringUtils.trimToEmpty(request.getParameter("deviceName"));
        final String eulaAccepted = StringUtils.trimToEmpty(request.getParameter("eulaAccepted"));
        final String clientType = StringUtils.trimToEmpty(request.getParameter("clientType"));

        final Errors errors = validate(request);
        if (errors != null)
        {
            return errors;
        }

        // Releasing in finally means an exception from register cannot leave the device locked.
        // The early return above skips this release.
        try
        {
            return registrationService.register(email, deviceId, eulaAccepted, clientType, deviceName);
        }
        finally
        {
            registrationService.releaseLock(deviceId);
        }
    }

    /**
     * Releases the registration lock of a device.
     *
     *
     * @param request request carrying deviceId
     * @return "success"
     */
    @RequestMapping(value = "/remove-device-lock", method = RequestMethod.GET)
    @ResponseBody
    public Object removeDeviceLock(HttpServletRequest request)
    {
        // Unlike register, no validation runs first. The response is the literal string "success"
        // whatever releaseLock does, unless it throws.
        String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));

        registrationService.releaseLock(deviceId);

        return "success";
    }

    /**
     * Validates the registration parameters and, if they are valid, acquires the device lock.
     *
     *
     * @param request request to validate
     * @return Errors
     */
    private Errors validate(final HttpServletRequest request)
    {
        final RequestContext requestContext = new RequestContext(request);
        final String eulaAccepted = StringUtils.trimToEmpty(request.getParameter("eulaAccepted"));
        final String clientType = StringUtils.trimToEmpty(request.getParameter("clientType"));
        final String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
        // All failures go into one buffer, so several can be reported at once; for example
        // eulaAccepted=no with an empty clientType yields both e3 and e27.
        final StringBuffer errorString = new StringBuffer("");

        if (StringUtils.isEmpty(eulaAccepted))
        {
            errorString.append(getError(requestContext.getMessage("api.errors.e2.code"), requestContext.getMessage("api.errors.e2.message")));
        }
        else if (!StringUtils.equalsIgnoreCase(eulaAccepted, Boolean.TRUE.toString()))
        {
            // The comparison ignores case, so "TRUE" or "True" are accepted, while any other
            // non-empty value such as "yes" gets e3.
            errorString.append(getError(requestContext.getMessage("api.errors.e3.code"), requestContext.getMessage("api.errors.e3.message")));
        }

        if (StringUtils.isEmpty(clientType))
        {
            errorString.append(getError(requestContext.getMessage("api.errors.e27.code"), requestContext.getMessage("api.errors.e27.message")));
        }
        else
        {
            boolean valid = false;
            // The type must match a reference-data code exactly, case included. A null list leaves
            // valid false, so every type is then rejected with e28. The loop does not stop at the
            // first match.
            List<ReferenceData> clientList = referenceDataService.findClientTypes();
            if (clientList != null)
            {
                for (ReferenceData refData : clientList)
                {
                    if (StringUtils.equals(clientType, refData.getCode()))
                    {
                        valid = true;
                    }
                }
            }
            if (!valid)
            {
                errorString.append(getError(requestContext.getMessage("api.errors.e28.code"), requestContext.getMessage("api.errors.e28.message")));
            }
        }

        // The lock is requested only when no other error was found, so a request with a bad EULA
        // or client type never takes it. If acquireLock returns false, e37 is added.
        if (StringUtils.isEmpty(errorString.toString()))
        {
            boolean success = registrationService.acquireLock(deviceId);
            if (!success)
            {
                errorString.append(getError(requestContext.getMessage("api.errors.e37.code"), requestContext.getMessage("api.errors.e37.message")));
            }
        }

        return getErrors(errorString.toString());
    }
}
