package au.com.priritra.bamboo.ui.controller.admin.title;

import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class TitleForm {

	private Title title;
	private SingleFieldSearchCriteria searchCriteria;
	private String fromTitleId;

	/**
	 * @return the title
	 */
	public Title getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(Title title) {
		this.title = title;
	}

	/**
	 * @param searchCriteria
	 *            the searchCriteria to set
	 */
	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	/**
	 * @return the searchCriteria.
	 */
	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	/**
	 * @param fromTitleId
	 *            the fromTitleId to set
	 */
	public void setFromTitleId(String fromTitleId) {
		this.fromTitleId = fromTitleId;
	}

	/**
	 * @return the fromTitleId.
	 */
	public String getFromTitleId() {
		return fromTitleId;
	}

}
