/*
 * Declares sending SMS to a person: device registration, install, free-text and alert messages
 * naming another person and an item list.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;

public interface SMSLogic {

	public void sendDeviceRegistrationSMS(Person person);

	public void sendInstallSMS(Person person);

	public void sendSMS(Person person, String message);

	public void sendAlertSms(Person person, Person otherPerson, ItemList item);

}
