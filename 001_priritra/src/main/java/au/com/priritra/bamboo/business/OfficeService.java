/*
 * Declares storage, rename and lookup of offices, including by external id and by data group, plus
 * bulk save and delete of inbound OfficeApi items.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Offices;
import au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface OfficeService {
	void save(Office office);
    void saveAndGeocode(Office office);
	void delete(Office office);
	void rename(String oldName, Office office);
	Office findById(String id);
    Office findByExternalId(String id);
	List<Office> findAll();
	Offices findOffices(SearchCriteria criteria);
	boolean hasWeakReferences(String id);
	List<Office> findByDataGroups(String fullDataGroupName);

    void save(List<OfficeApiRequest.OfficeApi> offices);

	/**
	 * Bulk delete here is named delete, where sibling services such as PositionService use
	 * deleteByExternalId.
	 */
	void delete(List<OfficeApiRequest.OfficeApi> offices);
}
