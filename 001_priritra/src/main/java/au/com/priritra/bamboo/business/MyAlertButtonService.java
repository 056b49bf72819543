/*
 * Declares the MyAlert button workflow: finding a person's button profile, activating and
 * deactivating, listing records for the admin side, and saving notes and status against a button
 * id.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.MyAlertButtons;
import au.com.priritra.bamboo.model.api.admin.MyAlertNotes;
import au.com.priritra.bamboo.model.api.pub.ApiMyAlertButtons;
import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Coordinates business logic relating to MyAlert buttons
 */
public interface MyAlertButtonService {
	ApiMyAlertButtons findMyAlertButtonProfile(Person loggedInUser);
	/**
	 * Returns the ApiMyAlertButtons view, the same type that deactivate returns.
	 */
	ApiMyAlertButtons activate(Person person);

    /**
	 * Reflect change in status and save audit notes
	 */
    ApiMyAlertButtons deactivate(String myAlertButtonId, String myAlertNote);
	List<MyAlertButton> findMyAlertButtonRecords();
	MyAlertButtons findMyAlertButtonListWithAction(SearchCriteria criteria);

	MyAlertNotes findMyAlertButtonNotesByMABId(String myAlertButtonId);
    /**
     * Attaches a note to the button given by id; the other save overload stores a whole
     * MyAlertButton.
     */
    void save(String myAlertButtonId, MyAlertNote myAlertNote);
	MyAlertButton findMyAlertButtonById(String id);
	void save(MyAlertButton myAlertButton);
	void updateStatus(MyAlertButton myAlertButton);
}
