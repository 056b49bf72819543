/*
 * Contract for geofence storage: save, delete, rename, lookups by id, name or search criteria, and
 * a weak-reference check.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface GeofenceLogic {

    void save(Geofence geofence);

    void delete(Geofence geofence);

    void rename(String fromGeofenceId, Geofence newGeofence);

    Geofence findById(String id);

    List<Geofence> find(SearchCriteria searchCriteria);
    
    boolean hasWeakReferences(String id);
    
    Geofence findByName(String geoFenceName);
  
}
