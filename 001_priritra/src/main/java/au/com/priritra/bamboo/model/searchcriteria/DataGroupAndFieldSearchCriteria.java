/*
 * Carries a search string plus a list of DataGroup objects as search criteria, and can return the
 * string wrapped in leading and trailing asterisks with any characters listed in
 * Constants.JCR_INVALID_CHARS removed.
 */
package au.com.priritra.bamboo.model.searchcriteria;

import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Single field search list.
 */
public class DataGroupAndFieldSearchCriteria extends SearchCriteria {

	private static final long serialVersionUID = 1899291228664433894L;

	private String searchField;
	
	private List<DataGroup> dataGroups;
	
	
	/* getters and setters */
	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchField() {
		return searchField;
	}

	/**
	 * Asterisks are added only where missing, judged on the raw field, so "abc" becomes "*abc*",
	 * "abc*" becomes "*abc*" and "*abc*" stays as it is. The stripping loop then runs on the whole
	 * result.
	 */
	public String getSearchFieldWithWildcard() {
		String wildcardSearchField = searchField;
		
		if (!StringUtils.startsWith(searchField, "*")) {
			wildcardSearchField =  "*" + wildcardSearchField;
		}
		
		if (!StringUtils.endsWith(searchField, "*")) {
			wildcardSearchField = wildcardSearchField + "*";
		}
		
		for (String invalidChar : Constants.JCR_INVALID_CHARS ) {
			wildcardSearchField = StringUtils.replace(wildcardSearchField, invalidChar, "");
		}
		
		return wildcardSearchField;
	}

	public void setDataGroups(List<DataGroup> dataGroups) {
		this.dataGroups = dataGroups;
	}

	public List<DataGroup> getDataGroups() {
		return dataGroups;
	}
}
