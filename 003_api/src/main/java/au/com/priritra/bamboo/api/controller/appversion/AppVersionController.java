/*
 * Serves GET /appversion by returning the latest app version that the configuration service holds
 * for the bundle id in the appBundleId parameter.
 */
package au.com.priritra.bamboo.api.controller.appversion;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.api.pub.ApiAppVersion;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AppVersionController {
    @Autowired
    private ConfigurationService configurationService;

    @RequestMapping(value = "/appversion", method = RequestMethod.GET)
    @ResponseBody
    public ApiAppVersion list(final HttpServletRequest request) {
        String appBundleId = request.getParameter("appBundleId");

        // A missing or empty appBundleId falls back to the default bundle id. The value is not
        // trimmed, so a whitespace-only parameter is passed on unchanged.
        if (StringUtils.isEmpty(appBundleId)) {
            appBundleId = "au.com.priritra.bamboo";
        }

        return configurationService.findLatestAppVersion(appBundleId);
    }
}
