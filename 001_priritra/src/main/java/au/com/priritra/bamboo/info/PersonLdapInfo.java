/*
 * Declares writing Person records to LDAP, plus two password changes: one from a Person and one by
 * username with old and new passwords.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Person;

public interface PersonLdapInfo {

    public void save(Person person);

    public void changeUserPassword(Person person);

    public void delete(Person person);

    public void changePassword(String username, String oldPassword, String newPassword);

}
