/*
 * Serves relocation records through a Spring transactional service. Every lookup, write, copy,
 * rename, geocode and bulk change is passed to the injected RelocationLogic. The two
 * findRelocations overloads differ in output shape. The admin overload registers a list-view
 * mix-in and wraps the results in Relocations. The public overload registers mix-ins for
 * BaseModel, Title and Item, then wraps the relocations found for an email and scenario in
 * ApiRelocations. Because these mix-ins go on the shared ObjectMapper, they must be registered
 * before the result is serialized.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.RelocationService;
import au.com.priritra.bamboo.business.service.logic.RelocationLogic;
import au.com.priritra.bamboo.model.api.admin.RelocationListMixIn;
import au.com.priritra.bamboo.model.api.admin.Relocations;
import au.com.priritra.bamboo.model.api.inbound.RelocationApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiRelocations;
import au.com.priritra.bamboo.model.api.pub.BaseModelMixIn;
import au.com.priritra.bamboo.model.api.pub.RelocationMixIn;
import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("relocationService")
@Transactional
public class RelocationServiceImpl implements RelocationService {

	/**
	 * Used only to register serialization mix-ins that decide which relocation fields are written
	 * out.
	 */
	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private RelocationLogic relocationLogic;

	/**
	 * Find by id
	 * 
	 * @param id
	 *            node id
	 * @return relocation object
	 */
	@Transactional(readOnly = true)
	public Relocation findById(String id) {
		Relocation relocation = relocationLogic.findById(id);
		return relocation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Relocation relocation) {
		relocationLogic.save(relocation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(Relocation relocation) {
		relocationLogic.delete(relocation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void copy(String fromRelocationId, Relocation newRelocation) {
		relocationLogic.copy(fromRelocationId, newRelocation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromRelocationId, Relocation newRelocation) {
		relocationLogic.rename(fromRelocationId, newRelocation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<Relocation> findAll(String scenarioId) {
		// The scenario id is set as the single dependent field, so find returns the relocations
		// that belong to that scenario.
		SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
		searchCriteria.setDependentId(scenarioId);
		return relocationLogic.find(searchCriteria);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public Relocations findRelocations(SearchCriteria searchCriteria) {
		// Registers the list-view mix-in on the configuration of the request's mapper.
		objectMapper.getSerializationConfig().addMixInAnnotations(Relocation.class, RelocationListMixIn.class);
		// Wraps whatever the criteria return in the admin Relocations container, with no further
		// filtering.
		Relocations relocations = new Relocations();
		List<Relocation> relocationList = relocationLogic.find(searchCriteria);
		relocations.setItems(relocationList);

		return relocations;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public ApiRelocations findRelocations(String email, String scenarioId) {
		// Registers mix-ins on the request's mapper configuration before the query runs. A later
		// registration for the same class replaces these.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, RelocationMixIn.class);
		// Nested Title and Item objects are written with BaseModelMixIn, while BaseModel itself
		// uses RelocationMixIn.
		objectMapper.getSerializationConfig().addMixInAnnotations(Title.class, BaseModelMixIn.class);
		objectMapper.getSerializationConfig().addMixInAnnotations(Item.class, BaseModelMixIn.class);
		ApiRelocations relocations = new ApiRelocations();
		// Looks up relocations by both the person's email and the scenario id, not by the general
		// search criteria.
		List<Relocation> relocationList = relocationLogic.find(email, scenarioId);
		relocations.setRelocations(relocationList);
		return relocations;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return relocationLogic.hasWeakReferences(id);
	}

	/**
	 * Geocoding runs in a read-only transaction and returns the logic layer's GeocodeResponse
	 * unchanged.
	 */
	@Transactional(readOnly = true)
	public GeocodeResponse geocode(String address) {
		return relocationLogic.geocode(address);
	}

	/**
	 * The whole list is saved within one required transaction, so every item shares the same
	 * transaction.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(List<RelocationApiRequest.RelocationApi> relocations) {
		relocationLogic.save(relocations);
	}

	/**
	 * The whole list is deleted within one required transaction, matching the bulk save above.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(List<RelocationApiRequest.RelocationApi> relocations) {
		relocationLogic.delete(relocations);
	}
}
