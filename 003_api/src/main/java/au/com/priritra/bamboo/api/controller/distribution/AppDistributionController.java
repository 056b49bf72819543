/*
 * Serves the over-the-air iOS install flow: an HTML download page, the manifest plist and the ipa
 * file itself. Each handler takes a bundle id from the query or the path, and when it is empty
 * falls back to the default bundle id from the global configuration. The page is rendered from a
 * filled model. The manifest and the ipa come from the cached IphoneIpa for that bundle id. The
 * public and plain manifest paths, and the variants without an id, all delegate to the
 * three-argument methods, so they behave the same.
 */
package au.com.priritra.bamboo.api.controller.distribution;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AppDistributionController  extends BaseApiController {
    private static final Log LOG = LogFactory.getLog(AppDistributionController.class);


    @Autowired
    ConfigurationService configurationService;

    /**
     * Downloads html page for iphone.
     **/
    @RequestMapping(value = "/mobile/ios/index.html", method = RequestMethod.GET)
    public ModelAndView iphoneDownloadPage(HttpServletRequest request, Map<String, Object> model) {
        String bundleId = request.getParameter("bundleId");
        if (StringUtils.isEmpty(bundleId)) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            bundleId = configuration.getDefaultBundleId();
        }
        // Bundle ids ending in the MyResponse suffix get that app's title, icon, black background
        // and title key. Any other id, including a null default, gets the Bamboo branding.
        if (bundleId != null && bundleId.endsWith(Constants.IOS_MYRESPONSE_URL_PREFIX)) {
            model.put("appTitle", Constants.MYRESPONSE_TITLE);
            model.put("appIconFilename", Constants.MYRESPONSE_ICON_PATH);
            model.put("bgColour", "#000000");
            model.put("downloadPageTitle", "admin.myResponseInstallMyResponse");
        } else {
            model.put("appTitle", Constants.BAMBOO_TITLE);
            model.put("appIconFilename", Constants.BAMBOO_ICON_PATH);
            model.put("bgColour", "#2F3A32");
            model.put("downloadPageTitle", "admin.bambooInstallBamboo");
        }
        // If the map has no entry for the bundle id, the model holds null for appDownloadUrl.
        model.put("appDownloadUrl", Constants.APP_DOWNLOAD_URL_MAP.get(bundleId));
        return new ModelAndView("distribution/iphone", model);
    }


    /**
     * Downloads manifest.plist for the default bundleId
     **/
    @RequestMapping(value = "/mobile/ios/pub/manifest.plist", method = RequestMethod.GET)
    public void downloadManifestPub(HttpServletRequest request, HttpServletResponse response){
        downloadManifest(request, response, null);
    }


    /**
     * Downloads manifest.plist for the given bundleId
     **/
    @RequestMapping(value = "/mobile/ios/pub/manifest.plist/{bundleId}", method = RequestMethod.GET)
    public void downloadManifestPub(HttpServletRequest request, HttpServletResponse response, @PathVariable String bundleId){
        downloadManifest(request, response, bundleId);
    }


    /**
     * Downloads manifest.plist for the default bundleId
     **/
    @RequestMapping(value = "/mobile/ios/manifest.plist", method = RequestMethod.GET)
    public void downloadManifest(HttpServletRequest request, HttpServletResponse response) {
        downloadManifest(request, response, null);
    }


    /**
     * Downloads manifest.plist for the given bundleId, falling back to the default one
     **/
    @RequestMapping(value = "/mobile/ios/manifest.plist/{bundleId}", method = RequestMethod.GET)
    public void downloadManifest(HttpServletRequest request, HttpServletResponse response, @PathVariable String bundleId) {
        // The content type is set before any lookup, so a request that finds no plist still
        // returns an empty text/xml body with the default status.
        response.setContentType("text/xml");
        if (StringUtils.isEmpty(bundleId)) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            bundleId = configuration.getDefaultBundleId();
        }
        IphoneIpa iphoneIpa = configurationService.findIphoneIpaCached(bundleId);
        // Nothing is written when no IphoneIpa exists for the id or when its plist text is empty.
        if ((iphoneIpa != null) && (StringUtils.isNotEmpty(iphoneIpa.getPlist()))) {
            String plist = iphoneIpa.getPlist();
            PrintWriter out = null;
            try {
                out = response.getWriter();
            } catch (IOException e) {
                LOG.error(e);
            }
            out.write(plist);
        }
    }


    /**
     * Downloads ipa file
     **/
    @RequestMapping(value = "/mobile/ios/download.ipa", method = RequestMethod.GET)
    public void downloadIpa(HttpServletRequest request, HttpServletResponse response) {
        downloadIpa(request, response, null);
    }


    /**
     * Downloads ipa file for the given bundleId, falling back to the default one
     **/
    @RequestMapping(value = "/mobile/ios/download.ipa/{bundleId}", method = RequestMethod.GET)
    public void downloadIpa(HttpServletRequest request, HttpServletResponse response, @PathVariable String bundleId) {

        // Same fallback as the manifest: a request for download.ipa without a path id serves the
        // default bundle.
        if (StringUtils.isEmpty(bundleId)) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            bundleId = configuration.getDefaultBundleId();
        }
        IphoneIpa iphoneIpa = configurationService.findIphoneIpaCached(bundleId);
        // With no IphoneIpa for the id, nothing is written and the response ends empty.
        if (iphoneIpa != null) {
            ServletOutputStream out = null;
            InputStream ipaStream = null;
            try {
                ipaStream = iphoneIpa.getIpa().getStream();
                // The whole ipa is read into memory first, so its exact byte count can be sent as
                // Content-Length before any byte is written.
                byte[] ipaContent = IOUtils.toByteArray(ipaStream);
                response.setContentType("application/octet-stream");
                response.setContentLength(ipaContent.length);
                // The buffer size must be set before getOutputStream and any write. A
                // 5,000,000-byte buffer holds files up to that size before the response is
                // committed.
                response.setBufferSize(5000000);
                out = response.getOutputStream();
                LOG.debug("start stream ipa..");
                out.write(ipaContent);
                LOG.debug("finish stream ipa..");
                // Drops the local reference to the byte array once it has been written.
                ipaContent = null;
            } catch (Exception e) {
                LOG.error(e);
                // After part of the file has been sent the status can no longer change, so the 500
                // is set only while the response is still uncommitted. reset first clears the
                // headers and the buffer.
                if (!response.isCommitted()) {
                    response.reset();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } finally {
                // closeQuietly ignores null and close errors, so both streams are closed whether
                // or not they were opened.
                IOUtils.closeQuietly(ipaStream);
                IOUtils.closeQuietly(out);
            }
        }
    }


}
