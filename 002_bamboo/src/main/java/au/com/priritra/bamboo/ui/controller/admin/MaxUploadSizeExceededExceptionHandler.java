/*
 * Turns an upload that exceeds the multipart size limit into a redirect back to the same path with
 * maxUploadSizeExceededException=true, so that page can show an error. Any other exception yields
 * null, leaving it to other resolvers.
 */
package au.com.priritra.bamboo.ui.controller.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class MaxUploadSizeExceededExceptionHandler implements HandlerExceptionResolver {

	public static final String PARAM_NAME = "maxUploadSizeExceededException";

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception e) {

		if (e instanceof MaxUploadSizeExceededException) {
			String requestURI = request.getRequestURI();
			String contextPath = request.getContextPath();

			// The context path is removed because a redirect: view name is resolved relative to
			// the context by default. With context /admin and URI /admin/upload.html, the view
			// becomes redirect:/upload.html?maxUploadSizeExceededException=true. The original
			// query string is not kept, since getRequestURI excludes it.
			requestURI = StringUtils.removeStart(requestURI, contextPath);

			String view = new StringBuilder().append("redirect:").append(requestURI).append("?").append(PARAM_NAME)
					.append("=true").toString();
			return new ModelAndView(view);

		}

		return null;
	}

}
