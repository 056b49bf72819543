/*
 * Declares storage for Geofence objects, with node lookups by id or name, a criteria search and a
 * weak-reference check.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface GeofenceInfo {

    public void save(Geofence geofence);

    public void delete(Geofence geofence);

    public Node findById(String id);

    public Node findByName(String name);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

}
