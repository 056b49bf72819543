/*
 * Serves the export company logo stored in the global configuration as a JPEG image. The logo
 * stream is read fully into a byte array so the exact Content-Length can be set before writing.
 * Both the input stream and the servlet output stream are closed in the finally block whether or
 * not writing succeeded. With no global configuration nothing is written, and any exception while
 * reading or writing is only logged.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.anonymous;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.Configuration;

import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AnonymousController {

    /** Logger. */
    private static final Log LOG = LogFactory.getLog(AnonymousController.class);

    @Autowired
    private ConfigurationService configurationService;

    @RequestMapping(value = "/view/export-company-logo.jpg", method = RequestMethod.GET)
    @ResponseBody()
    public void getCompanyLogo(final HttpServletRequest request,
            final HttpServletResponse response) {
        Configuration configuration = configurationService.findGlobalConfiguration();
        if (configuration != null) {
            ServletOutputStream out = null;
            InputStream logoStream = null;
            try {
                logoStream = configuration.getExportCompanyLogo().getStream();
                byte[] logo = IOUtils.toByteArray(logoStream);
                response.setContentType("image/jpg");
                response.setContentLength(logo.length);
                // The buffer size has to be set before any content is written, because the servlet
                // API rejects buffer changes once output has started.
                response.setBufferSize(5000000);
                out = response.getOutputStream();
                LOG.debug("start stream company logo..");
                out.write(logo);
                LOG.debug("finish stream company logo..");
                logo = null;
            } catch (Exception e) {
                // This also covers a configuration without a logo: the failure is logged and no
                // image is written.
                LOG.error(e);
            } finally {
                IOUtils.closeQuietly(logoStream);
                IOUtils.closeQuietly(out);
            }
        }
    }
}
