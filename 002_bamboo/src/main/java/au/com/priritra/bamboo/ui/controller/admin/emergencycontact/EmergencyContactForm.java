/*
 * Command object that request parameters are bound into for the emergency contact endpoints. It
 * carries the contact, one item, the list search criteria and the source id used by rename,
 * through plain getters and setters.
 */
package au.com.priritra.bamboo.ui.controller.admin.emergencycontact;

import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class EmergencyContactForm {

	private EmergencyContact emergencyContact;

	/**
	 * Not seeded by setupForm, unlike emergencyContact and searchCriteria.
	 */
	private Item emergencyContactItem;
	
	private SingleFieldSearchCriteria searchCriteria;
	
	/**
	 * Read only by the rename endpoint, as the id of the contact being renamed.
	 */
	private String fromEmergencyContactId;

	public EmergencyContact getEmergencyContact() {
		return emergencyContact;
	}

	public void setEmergencyContact(EmergencyContact emergencyContact) {
		this.emergencyContact = emergencyContact;
	}

	public void setEmergencyContactItem(Item emergencyContactItem) {
		this.emergencyContactItem = emergencyContactItem;
	}

	public Item getEmergencyContactItem() {
		return emergencyContactItem;
	}
	
	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria)
	{
		this.searchCriteria = searchCriteria;
	}
	
	public SingleFieldSearchCriteria getSearchCriteria()
	{
		return searchCriteria;
	}
	
	public void setFromEmergencyContactId(String fromEmergencyContactId)
	{
		this.fromEmergencyContactId = fromEmergencyContactId;
	}
	
	public String getFromEmergencyContactId()
	{
		return fromEmergencyContactId;
	}
}
