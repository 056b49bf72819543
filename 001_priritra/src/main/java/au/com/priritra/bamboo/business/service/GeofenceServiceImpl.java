/*
 * Spring service for geofences that passes each call to GeofenceLogic inside a transaction,
 * read-only for lookups and with REQUIRED propagation for writes. Search results are wrapped in a
 * Geofences container, and findAll is the same search with null criteria.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.GeofenceService;
import au.com.priritra.bamboo.business.service.logic.GeofenceLogic;
import au.com.priritra.bamboo.model.api.admin.Geofences;
import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * GeofenceServiceImpl service class used to execute all operations related to
 * the Geofence. Some basic operations are getting the geofence by id, finding
 * all the geofences, save/delete a geofence.
 * 
 */
@Service("geofenceService")
@Transactional
public class GeofenceServiceImpl implements GeofenceService {

	/**
	 * Holds all geofence storage and query work; this class adds only transaction bounds and the
	 * result wrapper.
	 */
	@Autowired
	private GeofenceLogic geofenceLogic;

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.GeofenceService#findById(java.lang. String)
	 */
	@Override
	@Transactional(readOnly = true)
	public Geofence findById(final String id) {
		// Returns whatever the logic finds for this id, without changing it.
		final Geofence geofence = geofenceLogic.findById(id);
		return geofence;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.GeofenceService#save(au.com.priritra .bamboo.model.jcr. Geofence)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final Geofence geofence) {
		// Runs inside a REQUIRED transaction, so a runtime exception escaping the logic marks the
		// caller's transaction for rollback too.
		geofenceLogic.save(geofence);		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.GeofenceService#delete(au.com.priritra .bamboo.model.jcr. Geofence)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final Geofence geofence) {
		// Deletion is left entirely to the logic, within the same kind of transaction.
		geofenceLogic.delete(geofence);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.GeofenceService#rename(java.lang.String,
	 * au.com.priritra .bamboo.model.jcr.Geofence)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(final String fromGeofenceId, final Geofence geofence) {
		// Both arguments are handed to the logic unchanged.
		geofenceLogic.rename(fromGeofenceId, geofence);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.GeofenceService#findAll()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<Geofence> findAll() {
		// Passes null criteria to the same find that findGeofences uses.
		return geofenceLogic.find(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.GeofenceService#findGeofences(au.com.priritra
	 * .bamboo .model.searchcriteria.SearchCriteria)
	 */
	@Override
	@Transactional(readOnly = true)
	public Geofences findGeofences(final SearchCriteria searchCriteria) {
		// Fills the Geofences container with the logic's list through setItems.
		Geofences geofences = new Geofences();
		final List<Geofence> geofenceList = geofenceLogic.find(searchCriteria);
		geofences.setItems(geofenceList);
		return geofences;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(final String id) {
		// Read-only check answered entirely by the logic.
		return geofenceLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public Geofence findByName(final String name) {
		// Read-only lookup by name; any value the logic returns, null included, is passed back as
		// is.
		final Geofence geofence = geofenceLogic.findByName(name);
		return geofence;
	}

}
