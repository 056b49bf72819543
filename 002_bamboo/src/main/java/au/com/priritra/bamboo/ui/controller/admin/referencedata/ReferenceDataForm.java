/*
 * Serves as the command object that request parameters bind into: it holds the reference data
 * being edited, the search criteria and a source id string. It also provides the category code
 * names for selection.
 */
package au.com.priritra.bamboo.ui.controller.admin.referencedata;

import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

public class ReferenceDataForm {
	private ReferenceData referenceData;
	private SingleFieldSearchCriteria searchCriteria;

	private String fromReferenceDataId;

	public ReferenceData getReferenceData() {
		return referenceData;
	}

	public void setReferenceData(ReferenceData referenceData) {
		this.referenceData = referenceData;
	}

	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setFromReferenceDataId(String fromReferenceDataId) {
		this.fromReferenceDataId = fromReferenceDataId;
	}

	public String getFromReferenceDataId() {
		return fromReferenceDataId;
	}

	public List<String> getCategoryCodeList() {
		// Builds a new list of CategoryCode constant names in declaration order on each call, so
		// changing the returned list does not affect later calls.
		List<String> lst = new ArrayList<String>();

		for (CategoryCode c : CategoryCode.values()) {
			lst.add(c.name());
		}

		return lst;
	}
}
