/*
 * Declares the service operations on relocations: saving, deleting, copying and renaming by id,
 * and lookups by id, external id, criteria, or path and filter name. It also declares geocoding an
 * address, finding the persons affected by a repository node, and saving or deleting batches of
 * inbound API records.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.RelocationApiRequest;
import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface RelocationLogic {

	void save(Relocation relocation);

	void delete(Relocation relocation);

	void copy(String id, Relocation copyFrom);

	void rename(String id, Relocation relocation);

	Relocation findById(String id);

	List<Relocation> find(SearchCriteria searchCriteria);

	boolean hasWeakReferences(String id);

	List<Relocation> find(String path, String filterName);

	GeocodeResponse geocode(String address);

	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor fileProperties, Node node);

	void save(List<RelocationApiRequest.RelocationApi> inbound);

	void delete(List<RelocationApiRequest.RelocationApi> inbound);

	Relocation findByExternalId(String externalId);

}
