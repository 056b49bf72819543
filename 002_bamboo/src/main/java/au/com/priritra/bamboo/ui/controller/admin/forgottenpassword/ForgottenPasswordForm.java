package au.com.priritra.bamboo.ui.controller.admin.forgottenpassword;

/**
 * Backs the forgotten-password page. The email names the account whose password is reset.
 */
public class ForgottenPasswordForm {

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
