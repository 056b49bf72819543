package au.com.priritra.bamboo.ui.controller.admin.user;

import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

/**
 * Backs the console user, system user and user profile screens, and the password pages. The
 * person's own fields (names, email, username, console groups, time zone) bind through nested
 * paths such as person.firstName; the password fields are held here and never on the person.
 */
public class UserForm {

    private Person person;

    private SingleFieldSearchCriteria searchCriteria;

    /**
     * Only the profile and person password pages ask for it; it is passed to the LDAP change.
     */
    private String currentPassword;

    private String newPassword;

    /**
     * Compared with newPassword by the controllers (errors.e10 when they differ).
     */
    private String verifyNewPassword;

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public SingleFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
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

    public String getVerifyNewPassword() {
        return verifyNewPassword;
    }

    public void setVerifyNewPassword(String verifyNewPassword) {
        this.verifyNewPassword = verifyNewPassword;
    }
}
