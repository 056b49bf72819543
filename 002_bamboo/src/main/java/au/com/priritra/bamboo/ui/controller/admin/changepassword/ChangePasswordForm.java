package au.com.priritra.bamboo.ui.controller.admin.changepassword;

/**
 * Backs the change-password page. The username is prefilled by the GET handler; all three fields
 * are passed as they are to the LDAP password change.
 */
public class ChangePasswordForm {

    private String username;

    private String currentPassword;

    private String newPassword;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
