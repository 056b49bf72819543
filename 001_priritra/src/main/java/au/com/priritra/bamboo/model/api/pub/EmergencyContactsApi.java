/*
 * Response wrapper exposing a list of emergency contacts as the single property emergencyContacts;
 * the list is null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

import java.util.List;

public class EmergencyContactsApi {

	private List<EmergencyContactApi> emergencyContacts;

	public void setEmergencyContacts(List<EmergencyContactApi> emergencyContacts) {
		this.emergencyContacts = emergencyContacts;
	}

	public List<EmergencyContactApi> getEmergencyContacts() {
		return emergencyContacts;
	}
	
}
