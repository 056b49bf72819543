package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.ContactLists;
import au.com.priritra.bamboo.model.jcr.Person;

import java.util.List;

/**
 * ContactList business logic
 */
public interface ContactListService {

	/**
	 * Get the contact list for a given personId 
	 */
	ContactLists getContactList(String personId, String contactName);
	
	/**
	 * Get the team members/contact list for a given Team
	 */
	List<Person> getTeamMembers(String teamId, String contactName);


}
