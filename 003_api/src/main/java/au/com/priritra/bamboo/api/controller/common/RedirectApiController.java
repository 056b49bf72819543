/*
 * Redirects the client to the address given in the url parameter. Each asterisk is first turned
 * into an at sign, then the address must name this server's host; an address with any other host
 * gets a 400 instead of a redirect.
 */
package au.com.priritra.bamboo.api.controller.common;

import au.com.priritra.bamboo.api.controller.BaseApiController;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class RedirectApiController extends BaseApiController {
	private static final Log LOG = LogFactory
			.getLog(RedirectApiController.class);

	@RequestMapping(value = "/redirect", method = RequestMethod.GET)
	public void downloadManifest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		String redirectUrl = StringUtils.trimToEmpty(request
				.getParameter("url"));
		
		if (StringUtils.isNotEmpty(redirectUrl)) {
			LOG.debug("redirectUrl=" + redirectUrl);
			// The swap happens before the host check, so the check sees exactly the address that
			// is later sent in the redirect.
			redirectUrl = StringUtils.replace(redirectUrl, "*", "@");
			// an install link leads to this server: an address elsewhere is refused
			if (!isThisServer(redirectUrl, request)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}
		response.sendRedirect(redirectUrl);
	}

	private boolean isThisServer(String url, HttpServletRequest request) {
		try {
			// URI.getHost returns null for a relative address or one without a host, and
			// equalsIgnoreCase(null) is false, so those are refused too. The match ignores case,
			// so 'API.HOST' equals 'api.host', but the port is not compared.
			return request.getServerName().equalsIgnoreCase(new URI(url).getHost());
		} catch (URISyntaxException e) {
			// An unparsable address counts as another server, so it ends in the 400 response.
			return false;
		}
	}
}
