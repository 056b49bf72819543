/*
 * Holds one search string for a search-criteria object, set and read through a plain getter and
 * setter with no checks or conversion.
 */
package au.com.priritra.bamboo.model.searchcriteria;

/**
 * Single field search criteria.
 */
public class AuditDateFieldSearchCriteria extends SearchCriteria {

	private static final long serialVersionUID = 7510279945124143038L;

	private String searchField;

	/* getters and setters */
	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchField() {
		return searchField;
	}
}
