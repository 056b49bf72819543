package au.com.priritra.bamboo.model.api.pub;

/**
 * Wraps a single contact list, not a list, under contactList; it stays null until set.
 */
public class ContactLists {

	private ContactList contactList;

	public void setContactList(ContactList contactList) {
		this.contactList = contactList;
	}

	public ContactList getContactList() {
		return contactList;
	}

}
