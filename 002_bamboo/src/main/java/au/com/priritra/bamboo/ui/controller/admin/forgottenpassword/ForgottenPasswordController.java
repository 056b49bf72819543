/*
 * Serves the forgotten-password page. A GET renders the view. A POST passes the submitted email to
 * AuthService.resetPassword and redisplays the same view, either with a success flag or with an
 * error on the email field. Spring calls setupForm before each handler, so the view always has a
 * "forgottenPasswordForm" to bind to.
 */
package au.com.priritra.bamboo.ui.controller.admin.forgottenpassword;

import au.com.priritra.bamboo.business.AuthService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ForgottenPasswordController {

	@Autowired
	private AuthService authService;
	
	@ModelAttribute("forgottenPasswordForm")
	public ForgottenPasswordForm setupForm() {
		ForgottenPasswordForm form = new ForgottenPasswordForm();
		return form;
	}
	
	@RequestMapping(value = "/forgotten-password.html", method = RequestMethod.GET)
	public ModelAndView forgottenPasswordPage() {
		return new ModelAndView("login/forgotten_password");
	}
	
	@RequestMapping(value = "/forgotten-password.html", method = RequestMethod.POST)
	public ModelAndView resetForgottenPasswordPage(ForgottenPasswordForm form, Errors errors, Map<String, Object> model) {
		boolean success = authService.resetPassword(form.getEmail());
		if (success) {
			model.put("success", true);
		} else {
			// A false result from resetPassword becomes a rejection of the email field with code
			// errors.e33. The message therefore shows against that field rather than as a global
			// error.
			errors.rejectValue("email", "errors.e33");
		}
		return new ModelAndView("login/forgotten_password", model);
	}
	
}
