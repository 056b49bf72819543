package au.com.priritra.bamboo.ui.controller.admin.adhoc;

import au.com.priritra.bamboo.model.jcr.AdHoc;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

/**
 * Binding target for the ad hoc screens and APIs. setupForm fills both fields before request
 * parameters are bound.
 */
public class AdHocForm {
	/**
	 * A pojo which should be mapped on to the form.
	 */
	private AdHoc adHoc;
	/**
	 * A pojo which holds the information entered in by the user regarding search criteria.
	 */
	private SingleFieldSearchCriteria searchCriteria;

	public AdHoc getAdHoc() {
		return adHoc;
	}

	public void setAdHoc(AdHoc adHoc) {
		this.adHoc = adHoc;
	}

	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

}
