/*
 * Exposes optional alert lookups, saves, renames and deletes as a Spring service, with each method
 * delegating to the injected OptionalAlertLogic. Reads are annotated read-only. Writes use
 * REQUIRED propagation, joining the caller's transaction or starting one. findOptionalAlerts wraps
 * the search results in an OptionalAlerts holder, and findAll calls the same find with null
 * criteria.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.OptionalAlertService;
import au.com.priritra.bamboo.business.service.logic.OptionalAlertLogic;
import au.com.priritra.bamboo.model.api.admin.OptionalAlerts;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("optionalAlertService")
@Transactional
public class OptionalAlertServiceImpl implements OptionalAlertService {
	@Autowired
	private OptionalAlertLogic optionalAlertLogic;

	@Override
	@Transactional(readOnly = true)
	public OptionalAlert findById(String id) {
		OptionalAlert profile = optionalAlertLogic.findById(id);		
		return profile;		
	}	

	@Override
	@Transactional(readOnly = true)
	public OptionalAlert findById(String id, boolean loadAllRefs) {
		OptionalAlert profile = optionalAlertLogic.findById(id, loadAllRefs);		
		return profile;		
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(OptionalAlert profile) {
		optionalAlertLogic.save(profile);		
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(OptionalAlert profile) {
		optionalAlertLogic.delete(profile);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromGroupId, OptionalAlert profile) {
		optionalAlertLogic.rename(fromGroupId, profile);
	}

	@Override
	@Transactional(readOnly = true)
	public List<OptionalAlert> findAll() {
		return optionalAlertLogic.find(null);
	}	
	
	@Override
	@Transactional(readOnly = true)
	public OptionalAlerts findOptionalAlerts(SearchCriteria searchCriteria) {
		OptionalAlerts optionalAlerts = new OptionalAlerts();
		// The holder is returned even when the search finds nothing, with whatever list find
		// returns set as its items.
		List<OptionalAlert> list = optionalAlertLogic.find(searchCriteria);
		optionalAlerts.setItems(list);
		return optionalAlerts;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return optionalAlertLogic.hasWeakReferences(id);
	}	

	@Override
	@Transactional(readOnly = true)
	public OptionalAlert findByName(String name) {
		OptionalAlert profile = optionalAlertLogic.findByName(name);		
		return profile;	
	}
}
