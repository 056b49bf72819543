/*
 * Declares device registration, returning Modules for a person's names, mobile number, serial
 * number and device token, and a lock keyed by id.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.Modules;

public interface RegistrationService {

	public Modules register(String firstName, String lastName, String mobileNumber, String serialNumber,
			String clientDeviceToken);

	void releaseLock(String id);

	boolean acquireLock(String id);

}
