package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Geofences;
import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Geofence business logic
 */
public interface GeofenceService {

	/**
	 * Saves the {@link Geofence}
	 */
	void save(Geofence geofence);

	/**
	 * Deletes the {@link Geofence}
	 */
	void delete(Geofence geofence);

	/**
	 * Renames the {@link Geofence}
	 */
	void rename(String name, Geofence geofence);

	/**
	 * Finds the {@link Geofence} by id
	 */
	Geofence findById(String id);

	/**
	 * Finds all {@link Geofence}
	 */
	List<Geofence> findAll();

	/**
	 * Finds {@link Geofences} by search criteria
	 */
	Geofences findGeofences(SearchCriteria searchCriteria);

	/**
	 * Checks to see if any domain objects hold weak references to the Geofence
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Gets the {@link Geofence} by name
	 */
	Geofence findByName(String name);

}
