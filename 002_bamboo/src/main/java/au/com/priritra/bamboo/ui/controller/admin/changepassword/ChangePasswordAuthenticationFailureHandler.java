package au.com.priritra.bamboo.ui.controller.admin.changepassword;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Sends a sign-in that the password policy refused because the password has expired or must change
 * after a reset to the change-password page, with the username it was given in the session under
 * "j_username" (read by ChangePasswordController). Every other failure goes to the failure URL.
 */
public class ChangePasswordAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {
	private static final Log LOG = LogFactory.getLog(ChangePasswordAuthenticationFailureHandler.class);

	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException, ServletException {
		if (exception instanceof CredentialsExpiredException) {
			LOG.debug("password must change: " + exception.getMessage());
			request.getSession().setAttribute("j_username", request.getParameter("j_username"));
			getRedirectStrategy().sendRedirect(request, response, "/change-password.html");
		} else {
			super.onAuthenticationFailure(request, response, exception);
		}
	}
}
