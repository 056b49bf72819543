/*
 * Groups contacts for output into three lists of internal Person entries (plan or scenario
 * contacts, team members, other internal contacts) and two lists of Contact entries (third-party
 * and external key contacts). Each list is null until its setter is called.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Person;

import java.util.List;

public class ContactList {
	
	private List<Person> planScenarioContacts;
	
	private List<Person> teamMembers;

	private List<Person> otherInternalContacts;
	
	private List<Contact> thirdPartyContacts;
	
	private List<Contact> externalKeyContacts;
	
	public void setThirdPartyContacts(List<Contact> thirdPartyContacts) {
		this.thirdPartyContacts = thirdPartyContacts;
	}

	public List<Contact> getThirdPartyContacts() {
		return thirdPartyContacts;
	}

	public void setOtherInternalContacts(List<Person> otherInternalContacts) {
		this.otherInternalContacts = otherInternalContacts;
	}

	public List<Person> getOtherInternalContacts() {
		return otherInternalContacts;
	}

	public void setPlanScenarioContacts(List<Person> planScenarioContacts) {
		this.planScenarioContacts = planScenarioContacts;
	}

	/**
	 * Returns the list stored by setPlanScenarioContacts, so a bean serializer writes it as
	 * internalKeyContacts even though it is set as planScenarioContacts.
	 */
	public List<Person> getInternalKeyContacts() {
		return planScenarioContacts;
	}

	public void setTeamMembers(List<Person> teamMembers) {
		this.teamMembers = teamMembers;
	}

	public List<Person> getTeamMembers() {
		return teamMembers;
	}

	public void setExternalKeyContacts(List<Contact> externalContacts) {
		this.externalKeyContacts = externalContacts;
	}

	public List<Contact> getExternalKeyContacts() {
		return externalKeyContacts;
	}

}
