/*
 * Declares storage and lookup of reference data: a general listing, named finders for item types,
 * screens, template, contact and client types, lookup by CategoryCode, an admin search and a
 * weak-reference check.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.api.admin.ReferenceDatas;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface ReferenceDataService {
	void save(ReferenceData referenceData);
	void delete(ReferenceData referenceData);
	ReferenceData findById(String nodeId);
	List<ReferenceData> findAll();
	List<ReferenceData> findPersonItemTypes();
	List<ReferenceData> findScreens();
	List<ReferenceData> findMessageTemplateTypes();
	List<ReferenceData> findContactTypes();
	List<ReferenceData> findClientTypes();

	boolean hasWeakReferences(String refDataId);
	List<ReferenceData> findRoleResponsibilityScreens();
	List<ReferenceData> findPlanTemplateActivityScreens();
	ReferenceDatas findReferenceDatas(SearchCriteria searchCriteria);
	/**
	 * Takes a CategoryCode, whereas each of the named finders takes no argument.
	 */
	List<ReferenceData> findByCategoryCode(CategoryCode categoryCode);

	List<ReferenceData> findHomeScreenContentScreens();
}
