/*
 * Command object bound by GeofenceController. It holds the geofence being created, edited, renamed
 * or deleted, and the criteria for the list api. For rename it also holds the id of the existing
 * geofence.
 */
package au.com.priritra.bamboo.ui.controller.admin.geofence;

import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class GeofenceForm {

	private Geofence geofence;

	private SingleDependentFieldSearchCriteria searchCriteria;
	
	/**
	 * Read only by the rename endpoint as the id of the geofence being renamed, while geofence
	 * carries the new values.
	 */
	private String fromGeofenceId;
	
	public Geofence getGeofence() {
		return geofence;
	}

	public void setGeofence(Geofence geofence) {
		this.geofence = geofence;
	}

	public void setSearchCriteria(SingleDependentFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleDependentFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}
	
	public void setFromGeofenceId(String fromGeofenceId) {
		this.fromGeofenceId = fromGeofenceId;
	}

	public String getFromGeofenceId() {
		return fromGeofenceId;
	}
}
