/*
 * Backs the mandatory alert page with an alert and search criteria. It also exposes the alert's
 * assignees as assignToList, copying the list in both directions so that callers never share the
 * alert's own list.
 */
package au.com.priritra.bamboo.ui.controller.admin.mandatoryalert;

import au.com.priritra.bamboo.model.jcr.MandatoryAlert;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Form object for Mandatory Alert
 */
public class MandatoryAlertForm {

	private SingleFieldSearchCriteria searchCriteria;
	private MandatoryAlert mandatoryAlert;
	
	public void setMandatoryAlert(MandatoryAlert mandatoryAlert) {
		this.mandatoryAlert = mandatoryAlert;
	}
	
	public MandatoryAlert getMandatoryAlert() {
		return this.mandatoryAlert;
	}
	
	/**
	 * Set assign to list
	 * @param assignToList
	 */
	public void setAssignToList(List<Person> assignToList) {
		// Does nothing when no alert is set yet. A null argument throws NullPointerException from
		// the ArrayList copy constructor.
		if (mandatoryAlert != null) {
			mandatoryAlert.setAssignTo(new ArrayList<>(assignToList));
		}
	}

	/**
	 * Get assign to list
	 * @return assign to list
	 */
	public List<Person> getAssignToList() {
		// Returns a copy, so edits to the returned list do not reach the alert. Returns null
		// rather than an empty list when the alert or its assignees are missing.
		List<Person> personList = null;
		if (mandatoryAlert != null && mandatoryAlert.getAssignTo() != null) {
		    personList = new ArrayList<>(mandatoryAlert.getAssignTo());
		}
		return personList;
	}
	
	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}
	
	public SingleFieldSearchCriteria getSearchCriteria() {
		return this.searchCriteria;
	}
	
}
