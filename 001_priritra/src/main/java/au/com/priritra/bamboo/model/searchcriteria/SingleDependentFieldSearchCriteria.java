/*
 * Holds a search string together with a dependent id as search criteria; both are plain values
 * with no checks, read and written through getters and setters.
 */
package au.com.priritra.bamboo.model.searchcriteria;

/**
 * Single field search list.
 */
public class SingleDependentFieldSearchCriteria extends SearchCriteria {

	private static final long serialVersionUID = -6968766362763923674L;

	private String searchField;
	
	private String dependentId;
	
	
	/* getters and setters */
	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchField() {
		return searchField;
	}

	public void setDependentId(String dependentId) {
		this.dependentId = dependentId;
	}

	public String getDependentId() {
		return dependentId;
	}
}
