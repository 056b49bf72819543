/*
 * Contract for the alert button service: persisting and finding buttons, activating and
 * deactivating a person's alert, attaching notes to a button, checking for an active alert and
 * listing a button's notes.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.admin.MyAlertNotes;
import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface MyAlertButtonLogic {

	public void save(MyAlertButton myAlert);

	public void delete(MyAlertButton myAlert);

	public MyAlertButton findById(String myAlertId);
	
	/**
	 * loadAllRefs chooses whether the button's data groups are resolved too.
	 */
	public MyAlertButton findById(String myAlertId, boolean loadAllRefs);

	public List<MyAlertButton> find(SearchCriteria searchCriteria);

	public void activate(Person person);

	public void deactivate(final String personId, final String note);

	public void save(String myAlertId, MyAlertNote myAlertNote);

	public boolean hasActiveAlert(String personId);
	
	public MyAlertNotes findMyAlertButtonNotesByMABId(String id);



}
