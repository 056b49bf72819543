package au.com.priritra.bamboo.model.searchcriteria;

/**
 * Containing field to search and template node
 * flag.
 */
public class TemplateAndFieldSearchCriteria extends SearchCriteria {
	
	// field to search
	private String searchField;

	// is template node flag
	private boolean template;

	
	/* getters and setters */
	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchField() {
		return searchField;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public boolean isTemplate() {
		return template;
	}
}
