/*
 * Declares storage, copy, rename and lookup of relocations for a person, an admin search, a public
 * per-person listing by log date, address geocoding into a GeocodeResponse, and bulk save and
 * delete of inbound RelocationApi items.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Relocations;
import au.com.priritra.bamboo.model.api.inbound.RelocationApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiRelocations;
import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface RelocationService {
	void save(Relocation relocation);
	void delete(Relocation relocation);
	void copy(String newName, Relocation relocation);
	void rename(String oldName, Relocation relocation);
	Relocation findById(String nodeId);
	List<Relocation> findAll(String personId);
	Relocations findRelocations(SearchCriteria criteria);
	/**
	 * Takes the log date as a String, so its format is left to the implementation.
	 */
	ApiRelocations findRelocations(String personId, String logDate);
	boolean hasWeakReferences(String id);
	GeocodeResponse geocode(String address);
	void save(List<RelocationApiRequest.RelocationApi> relocations);

	void delete(List<RelocationApiRequest.RelocationApi> relocations);
}
