/*
 * Declares the service operations on reference data: saving and deleting, lookups by id, by code,
 * by search criteria or by category code, and a check for whether an id still has weak references.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface ReferenceDataLogic {

	void save(ReferenceData reference);

	void delete(ReferenceData reference);

	ReferenceData findById(String id);

	ReferenceData findByCode(String code);

	List<ReferenceData> find(SearchCriteria criteria);

	boolean hasWeakReferences(String id);

	List<ReferenceData> findByCategoryCode(CategoryCode categoryCode);

}
