/*
 * Registers a device for push notifications from a GET request. The handler copies five query
 * parameters into a NotificationRegister and hands it to NotificationService. It then wraps the
 * service's boolean outcome in a single-entry map, which Spring writes to the response body. The
 * only member shared across requests is the injected service.
 */
package au.com.priritra.bamboo.api.controller.notification;

import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.model.api.pub.NotificationRegister;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * NotificationController
 *
 *
 */
@Controller
public class NotificationController
{
    private static final Log LOG = LogFactory.getLog(NotificationController.class);

    @Autowired
    private NotificationService notificationService;

    /**
     * Registers a device for push notifications.
     *
     * @param request request carrying the device parameters
     * @return map holding the success flag
     */
    @RequestMapping(value = "/notification/register", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> handleNotificationRegister(final HttpServletRequest request)
    {
        LOG.debug("Called handleNotificationRegister");

        boolean success = false;

        final NotificationRegister notificationRegister = new NotificationRegister();
        // trimToEmpty turns a missing parameter into an empty string, so every setter below
        // receives a non-null value; for example deviceId=" abc " becomes "abc", and an absent
        // deviceToken becomes "".
        final String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
        notificationRegister.setDeviceId(deviceId);

        final String deviceToken = StringUtils.trimToEmpty(request.getParameter("deviceToken"));
        notificationRegister.setDeviceToken(deviceToken);

        final String port = StringUtils.trimToEmpty(request.getParameter("port"));
        notificationRegister.setPort(port);

        final String bundleId = StringUtils.trimToEmpty(request.getParameter("bundleId"));
        notificationRegister.setBundleId(bundleId);

        // The request parameter is named windowsPushUri but is stored through setWindowsUri.
        final String windowsPushUri = StringUtils.trimToEmpty(request.getParameter("windowsPushUri"));
        notificationRegister.setWindowsUri(windowsPushUri);

        success = notificationService.notificationRegister(notificationRegister);

        // The response always holds exactly one key, "success", carrying the service's result.
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("success", success);

        return values;
    }
}
