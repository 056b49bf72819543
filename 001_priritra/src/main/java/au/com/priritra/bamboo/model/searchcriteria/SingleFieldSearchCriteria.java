package au.com.priritra.bamboo.model.searchcriteria;

import org.apache.commons.lang.StringUtils;

/**
 * Single field search list.
 */
public class SingleFieldSearchCriteria extends SearchCriteria {

	private static final long serialVersionUID = 186716363058611258L;

	private String searchField;
	
	/* getters and setters */
	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchField() {
		return searchField;
	}

	/**
	 * Splits the search field into token stream
	 * and returns.
	 * 
	 * @return token stream splitted by space
	 */
	public String[] getSearchFieldTokens() {
		if (StringUtils.isNotEmpty(searchField)) {
			return StringUtils.split(searchField, " ");
		}
		return null;
	}
}
