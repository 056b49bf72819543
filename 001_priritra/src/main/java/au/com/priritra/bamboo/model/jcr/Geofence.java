/*
 * Maps a named circular area (latitude, longitude and a radius in meters) between a JCR node and a
 * bean. The owning profile's id is not stored as a property but taken from the parent node. Lists
 * are ordered by the sortOrder string.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class Geofence extends BaseModel {


	private String locateMyTeamProfileId;
	private String name;
	private String longitude;
	private String latitude;
	/**
	 * Read with NodeUtils.getLong and written back as a long property.
	 */
	private long radiusInMeters;
	
	public static Geofence getInstance(Node node) throws RepositoryException {
		Geofence geofence = null;
		if (node != null) {
			geofence = new Geofence();
			setSystemProperties(node, geofence);
			// The owning profile id is the parent node's identifier, so a geofence must be stored
			// as a child of its profile node. This is why copyPropertiesToNode does not write it.
			geofence.setLocateMyTeamProfileId(node.getParent().getIdentifier());
			geofence.setName(NodeUtils.getString(node, "name"));
			geofence.setLongitude(NodeUtils.getString(node, "longitude"));
			geofence.setLatitude(NodeUtils.getString(node, "latitude"));
			geofence.setRadiusInMeters(NodeUtils.getLong(node, "radiusInMeters"));
			geofence.setSortOrder(NodeUtils.getString(node, "sortOrder"));
		}
		return geofence;
	}

	public static void copyPropertiesToNode(Geofence geofence, Node node) throws RepositoryException {
		node.setProperty(NodeUtils.getName("name"), geofence.getName());
		node.setProperty(NodeUtils.getName("longitude"), geofence.getLongitude());
		node.setProperty(NodeUtils.getName("latitude"), geofence.getLatitude());
		node.setProperty(NodeUtils.getName("radiusInMeters"), geofence.getRadiusInMeters());
		node.setProperty(NodeUtils.getName("sortOrder"), geofence.getSortOrder());
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	public void setLocateMyTeamProfileId(String locateMyTeamProfileId) {
		this.locateMyTeamProfileId = locateMyTeamProfileId;
	}

	public String getLocateMyTeamProfileId() {
		return locateMyTeamProfileId;
	}

	/**
	 * Sorts in place by comparing sortOrder as text, so "10" sorts before "9". Every element must
	 * have a non-null sortOrder, because compareTo is called on it directly.
	 */
	public static List<Geofence> sortByOrder(List<Geofence> geofenceList) {
	    if (geofenceList !=null) {
	        Collections.sort(geofenceList, new Comparator<Geofence>() {
	            public int compare(Geofence o1, Geofence o2) {
	                String sortOrder1 = o1.getSortOrder();
	                String sortOrder2 = o2.getSortOrder();
	                return sortOrder1.compareTo(sortOrder2);
	            }
	        });
	    }
	    return geofenceList;
	}

	public void setRadiusInMeters(long radiusInMeters) {
		this.radiusInMeters = radiusInMeters;
	}
	
	public long getRadiusInMeters() {
		return radiusInMeters;
	}
}
