/*
 * Form-backing bean for data group screens, holding the group being edited, the search criteria, a
 * source group id and a search string. The assign-to list is not stored on the form. It is read
 * from and written to the wrapped group, copied in each direction, so setDataGroup must be called
 * before setAssignToList or the list is silently dropped.
 */
package au.com.priritra.bamboo.ui.controller.admin.datagroup;

import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

public class DataGroupForm {

	private DataGroup grp;
	private SingleFieldSearchCriteria searchCriteria;
	private String fromDataGroupId;
	private String search;
	
	public void setDataGroup(DataGroup grp) {
		this.grp = grp;
	}
	public DataGroup getDataGroup() {
		return grp;
	}

	/**
	 * Does nothing while no group is set. Otherwise the group gets a fresh copy, so later changes
	 * to the caller's list do not reach it. A null list would throw from the ArrayList copy
	 * constructor.
	 */
	public void setAssignToList(List<Person> assignToList) {
		if (grp != null) {grp.setAssignTo(new ArrayList<Person>(assignToList));}
		
	}

	/**
	 * Returns null when there is no group or the group has no assign-to list. Otherwise it returns
	 * a copy, so edits to the result leave the group unchanged.
	 */
	public List<Person> getAssignToList() {
		
		List<Person> personList = null;
		if (grp != null && grp.getAssignTo() != null) {
			personList = new ArrayList<Person>(grp.getAssignTo());
		}
		return personList;
	}

	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}
	public void setFromDataGroupId(String fromDataGroupId) {
		this.fromDataGroupId = fromDataGroupId;
	}
	public String getFromDataGroupId() {
		return fromDataGroupId;
	}
	/**
	 * @param search the search to set
	 */
	public void setSearch(String search) {
		this.search = search;
	}
	/**
	 * @return the search
	 */
	public String getSearch() {
		return search;
	}
}
