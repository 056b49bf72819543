package au.com.priritra.bamboo.api.auth;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

/**
 * Authorisation filter for app downloads.
 */
public class AppDownloadAuthFilter extends AnonymousAuthenticationFilter {
	private static final Log LOG = LogFactory.getLog(AppDownloadAuthFilter.class);

	private ConfigurationService configurationService;

	ResourceBundle resourceBundle = ResourceBundle.getBundle("validation-messages");
	ResourceBundle appResourceBundle = ResourceBundle.getBundle("applicationResources");

	String errorCode = "";
	String errorMessage = "";

	private static final String ERROR_RESPONSE_PARAMETER = "?errorresponse=";
	private static final String SEPARATOR = "~";

	private static final String AUTHORIZATION_PARAMETER = "Authorization";
	private static final String BASIC_AUTH_SEPARATOR = ":";
	private static final String BASIC_AUTH_PREFIX = "Basic ";

	/**
	 * {@inheritDoc}
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException {

		LOG.debug("Entering app download auth filter");

		HttpServletRequest request = (HttpServletRequest) req;

		LOG.debug("uri=" + request.getRequestURI());

		// check authorization in header
		String authorization = request.getHeader(AUTHORIZATION_PARAMETER);

		StringBuffer responseErrorMsg = new StringBuffer();

		// if authorization is not in header, get from params
		if (StringUtils.isEmpty(authorization)) {
			// The same Basic value may also arrive as a request parameter. A non-empty header
			// always takes precedence.
			authorization = request.getParameter(AUTHORIZATION_PARAMETER);
			LOG.debug("authorization in param present=" + StringUtils.isNotEmpty(authorization));
		}

		// check optional bundleId param
		String bundleId = request.getParameter("bundleId");
		// the manifest and ipa addresses carry the bundle id in their path, as the controller reads it
		String uri = request.getRequestURI();
		if (uri.contains("/manifest.plist/") || uri.contains("/download.ipa/")) {
			bundleId = StringUtils.substringAfterLast(uri, "/");
		}
		if (StringUtils.isEmpty(bundleId)) {
			// Without a bundleId, the global default app's settings decide whether authentication
			// is needed.
			bundleId = configurationService.findGlobalConfiguration().getDefaultBundleId();
		}

		// check if ipa's download needs to be authorised
		IphoneIpa iphoneIpa = configurationService.findIphoneIpaCached(bundleId);

		// Only apps flagged for authenticated download are checked. When no IphoneIpa is found for
		// the bundle id, the request continues without any credential check.
		if (iphoneIpa != null && iphoneIpa.isAuthenticateDownload()) {
			// expected Authorization value
			String secureToken = BASIC_AUTH_PREFIX
					+ new String(Base64.encode((iphoneIpa.getUsername() + BASIC_AUTH_SEPARATOR + iphoneIpa
							.getPassword()).getBytes()));
			// The expected value is the HTTP Basic form "Basic " + base64("username:password");
			// e.g. username "a" and password "b" give "Basic YTpi". The comparison is exact, so a
			// differently cased scheme or any extra whitespace fails.
			if (!StringUtils.equals(secureToken, authorization)) {
				// set error message and display error page
				appendErrorMessages(responseErrorMsg, "e5");
			}
		}

		// if any error forward to error page
		if (StringUtils.isNotEmpty(responseErrorMsg.toString())) {
			// Errors reach the error page as a query string: "?errorresponse=" followed by
			// code~message~ pairs.
			req.getRequestDispatcher("/apierror" + responseErrorMsg).forward(req, res);
			// Returning here skips both the anonymous authentication and the rest of the chain.
			return;
		}

		// all good. create anonymous authentication and proceed
		SecurityContextHolder.getContext().setAuthentication(createAuthentication(request));
		LOG.debug("Exiting the doFilter method");

		chain.doFilter(req, res);
	}

	/**
	 * Append error messages to response
	 * 
	 * @param responseErrorMsg
	 * @param errCode
	 */
	private void appendErrorMessages(StringBuffer responseErrorMsg, String errCode) {

		// The "?errorresponse=" prefix is added only before the first error, so later calls just
		// append more pairs.
		if (StringUtils.isEmpty(responseErrorMsg.toString())) {
			responseErrorMsg.append(ERROR_RESPONSE_PARAMETER);
		}

		responseErrorMsg.append(resourceBundle.getString("api.errors." + errCode + ".code"));
		responseErrorMsg.append(SEPARATOR + resourceBundle.getString("api.errors." + errCode + ".message")
				+ SEPARATOR);

	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
}
