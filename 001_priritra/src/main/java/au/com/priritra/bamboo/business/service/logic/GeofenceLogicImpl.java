/*
 * Implements GeofenceLogic by passing storage to geofenceInfo and mapping each returned node with
 * Geofence.getInstance. Checked RepositoryException is rethrown as RuntimeException. findByName
 * returns null when no node matches, and find returns an empty list when the query gives no
 * iterator.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.GeofenceInfo;
import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "geofenceLogic")
@Transactional
public class GeofenceLogicImpl implements GeofenceLogic {

	@Autowired
	private GeofenceInfo geofenceInfo;
			
	@Override
	public void save(Geofence geofence) {
		geofenceInfo.save(geofence);
	}

	@Override
	public void delete(Geofence geofence) {
		geofenceInfo.delete(geofence);
	}
	
	/**
	 * Only the name is copied from newGeofence. The geofence loaded by fromGeofenceId keeps its id
	 * and other fields and is saved back.
	 */
	@Override
	public void rename(String fromGeofenceId, Geofence newGeofence){
		Geofence geofence = findById(fromGeofenceId);
		geofence.setName(newGeofence.getName());
		geofenceInfo.save(geofence);
	}
	
	@Override
	public Geofence findById(String id) {
		Geofence geofence = null;
		try {
			Node node = geofenceInfo.findById(id);
			geofence = Geofence.getInstance(node);
			return geofence;			
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * A null iterator from geofenceInfo gives an empty list rather than an error.
	 */
	@Override
	public List<Geofence> find(SearchCriteria searchCriteria) {
		List<Geofence> geofences = new ArrayList<Geofence>();
		try {
			NodeIterator nodeIterator = geofenceInfo.find(searchCriteria);
			if (nodeIterator != null) {
				while (nodeIterator.hasNext()) {
					Node node = (Node) nodeIterator.next();
					geofences.add(Geofence.getInstance(node));
				}
			}
			return geofences;
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}
	
	/**
	 * When no node has the name, null is returned without calling Geofence.getInstance.
	 */
	@Override
	public Geofence findByName(String name) {
		Geofence geofence = null;
		try {
			Node node = geofenceInfo.findByName(name);
			if (node != null) {
				geofence = Geofence.getInstance(node);
			}
			return geofence;			
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return geofenceInfo.hasWeakReferences(id);
	}
	
}
