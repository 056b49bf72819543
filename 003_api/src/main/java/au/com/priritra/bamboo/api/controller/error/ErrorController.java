/*
 * Turns an error message, passed as the errorresponse parameter, into an Errors body. Messages
 * carrying any of three specific error codes are also marked as authentication failures, with HTTP
 * 401 and a Basic challenge header.
 */
package au.com.priritra.bamboo.api.controller.error;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.model.api.admin.Errors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for handling error responses
 *
 */
@Controller
public class ErrorController extends BaseApiController
{
	/**
	 * Each code ends in a tilde, so substring matching keeps "e5~" from matching inside a message
	 * that holds "e50~".
	 */
	private static final String ERROR_CODE_SECURE_TOKEN_MISSING = "e5~";
	
	private static final String ERROR_CODE_DEVICE_TOKEN_NOT_MATCH = "e6~";
	
	private static final String ERROR_CODE_USER_REGISTRATION_TOKEN_NOT_FOUND = "e26~";
	
	@RequestMapping(value = "/apierror")
	public @ResponseBody Errors apiError(@RequestParam(value = "errorresponse") String errorMessage, HttpServletResponse response) 
	{
		// StringUtils.contains yields false for a null message, so a message with none of these
		// codes leaves the response status as it was.
		if ( StringUtils.contains(errorMessage, ERROR_CODE_SECURE_TOKEN_MISSING) || 
				StringUtils.contains(errorMessage, ERROR_CODE_DEVICE_TOKEN_NOT_MATCH) ||
					StringUtils.contains(errorMessage, ERROR_CODE_USER_REGISTRATION_TOKEN_NOT_FOUND) ) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.addHeader("WWW-Authenticate", "Basic realm=\"Secure API\"");
		}
		
		return super.getErrors(errorMessage);
	}
}
