/*
 * Extends the paging, sort and total fields of SearchCriteria with four id lists: data groups,
 * locations, departments and titles. Each list starts empty rather than null, but its setter
 * stores whatever it is given, null included.
 */
package au.com.priritra.bamboo.model.searchcriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter rows of the Touch Base audience: the four lists are read together, one row per index.
 */
public class FilterFieldsSearchCriteria extends SearchCriteria {

	private static final long serialVersionUID = 2316164390981542874L;

	private List<String> dataGroupIds = new ArrayList<String>();
	private List<String> locationIds = new ArrayList<String>();
	private List<String> departmentIds = new ArrayList<String>();
	private List<String> titleIds = new ArrayList<String>();

	/* getters and setters */
	public List<String> getDataGroupIds() {
		return dataGroupIds;
	}

	/**
	 * No setter checks the lists' sizes against each other, so code that pairs them by index must
	 * allow for lists of different length.
	 */
	public void setDataGroupIds(List<String> dataGroupIds) {
		this.dataGroupIds = dataGroupIds;
	}

	public List<String> getLocationIds() {
		return locationIds;
	}

	public void setLocationIds(List<String> locationIds) {
		this.locationIds = locationIds;
	}

	public List<String> getDepartmentIds() {
		return departmentIds;
	}

	public void setDepartmentIds(List<String> departmentIds) {
		this.departmentIds = departmentIds;
	}

	public List<String> getTitleIds() {
		return titleIds;
	}

	public void setTitleIds(List<String> titleIds) {
		this.titleIds = titleIds;
	}
}
