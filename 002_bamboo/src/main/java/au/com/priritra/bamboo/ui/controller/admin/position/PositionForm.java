/*
 * Backing object for the position pages and API, holding the position being edited, the list
 * search criteria and the source id used by rename. The assigned persons are exposed here but
 * stored on the position itself.
 */
package au.com.priritra.bamboo.ui.controller.admin.position;

import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

public class PositionForm {

	private Position position;
	private SingleFieldSearchCriteria searchCriteria;
	private String fromPositionId;

	public void setPosition(final Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}

	public void setAssignToList(final List<Person> assignToList) {
		if (this.position != null) {
			// Stores a copy on the position and is ignored when no position is set, so the
			// position must be set first.
			this.position.setAssignTo(new ArrayList<Person>(assignToList));
		}
	}
	
	public List<Person> getAssignToList() {
		List<Person> personList = null;
		if (this.position != null && this.position.getAssignTo() != null) {
			// Returns a copy, or null when there is no position or no list; callers check for both
			// null and empty.
			personList =  new ArrayList<Person>(this.position.getAssignTo());
		} 
		return personList;
	}

	public void setSearchCriteria(final SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setFromPositionId(final String fromPositionId) {
		this.fromPositionId = fromPositionId;
	}

	public String getFromPositionId() {
		return fromPositionId;
	}

	
}
