/*
 * Declares the outgoing emails: forgotten password, device registration, installation, account
 * details with a new password, license limit reached, and an alert from one person to another
 * carrying an item list.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.ClientLicense;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;

public interface EmailLogic {

    void sendForgottenPasswordEmail(Person person);

    void sendDeviceRegistrationEmail(Person person);

    void sendInstallEmail(Person person);

    void sendAccountDetailsEmail(Person person, String newPassword);

    void sendLicenseLimitReachedEmail(ClientLicense clientLicense);

    void sendAlertEmail(Person fromPerson, Person alertPerson, ItemList personItems);
}
