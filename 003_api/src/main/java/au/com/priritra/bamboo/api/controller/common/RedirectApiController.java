package au.com.priritra.bamboo.api.controller.common;

import au.com.priritra.bamboo.api.controller.BaseApiController;

import java.io.IOException;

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
			redirectUrl = StringUtils.replace(redirectUrl, "*", "@");
		}
		response.sendRedirect(redirectUrl);
	}
}
