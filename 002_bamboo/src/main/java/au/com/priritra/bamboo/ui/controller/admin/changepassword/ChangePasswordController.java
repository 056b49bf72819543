/*
 * Serves the change-password page and hands the submitted credentials to the person service. The
 * GET handler pre-fills the username field, and the POST handler passes username, current password
 * and new password to `PersonService.changePassword`. On success it shows the login view with a
 * `passchanged` flag. On any other LDAP result it attaches an error to the current-password field
 * and shows the form again.
 */
package au.com.priritra.bamboo.ui.controller.admin.changepassword;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ChangePasswordController {

    @Autowired
    private PersonService personService;
    
    /**
     * Supplies a fresh, empty form under the `changePasswordForm` model name, which both handlers
     * then bind into.
     */
    @ModelAttribute("changePasswordForm")
    public ChangePasswordForm setupForm() {
        ChangePasswordForm form = new ChangePasswordForm();
        return form;
    }
    
    @RequestMapping(value = "/change-password.html", method = RequestMethod.GET)
    public ModelAndView changePasswordPage(ChangePasswordForm form, HttpServletRequest request) {
        // Passing false means no new session is created, so with no session the username stays
        // unset and the page renders with an empty field.
        HttpSession session = request.getSession(false);
        if (session != null) {
            String username = (String) session.getAttribute("j_username");
            if (username == null) {
                // Used only when the session has no `j_username` attribute; the username then
                // comes from the user the person service reports as logged in.
                username = personService.findLoggedInUser().getUsername();
            }
            form.setUsername(username);
        }
        return new ModelAndView("login/change_password");
    }
    
    @RequestMapping(value = "/change-password.html", method = RequestMethod.POST)
    public ModelAndView changePasswordAction(ChangePasswordForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // The username comes from the submitted form, not from the session, so the POST depends on
        // the field the GET pre-filled or the user typed.
        LdapUtils.LdapResult ldapResult = personService.changePassword(form.getUsername(), form.getCurrentPassword(), form.getNewPassword());
        if (LdapUtils.LdapResult.SUCCESS.equals(ldapResult)) {
            model.put("passchanged", true);
            return new ModelAndView("login/login", model);
        } else {
            // The text from `getLdapErrorMessage` is used as the error code on `currentPassword`,
            // so each failing LDAP result maps to its own message key.
            errors.rejectValue("currentPassword", LdapUtils.getLdapErrorMessage(ldapResult));
        }
        
        // Reached only when the change failed, so the form is redisplayed together with the
        // rejected field.
        return new ModelAndView("login/change_password");
    }
    
}
