package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Contact;

import java.util.List;

/**
 * Wraps the third-party contacts so they serialize under contacts; the list stays null until set.
 */
public class ContactsApi {

	private List<Contact> contacts;

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

}
