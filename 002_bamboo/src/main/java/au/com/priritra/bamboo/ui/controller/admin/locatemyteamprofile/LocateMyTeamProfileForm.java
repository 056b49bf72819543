/*
 * Holds what Spring binds from a request for the profile controller: the profile being created,
 * edited, saved or deleted, the criteria for the list API, and, for renames, the id of the source
 * profile.
 */
package au.com.priritra.bamboo.ui.controller.admin.locatemyteamprofile;

import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class LocateMyTeamProfileForm {

	private LocateMyTeamProfile locateMyTeamProfile;
	private SingleFieldSearchCriteria searchCriteria;
	/**
	 * Only renameApi reads this, passing it to the service as the profile to rename.
	 */
	private String fromLocateMyTeamProfileId;

	public LocateMyTeamProfile getLocateMyTeamProfile() {
		return locateMyTeamProfile;
	}

	public void setLocateMyTeamProfile(LocateMyTeamProfile locateMyTeamProfile) {
		this.locateMyTeamProfile = locateMyTeamProfile;
	}

	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}
	
	public String getFromLocateMyTeamProfileId() {
		return fromLocateMyTeamProfileId;
	}

	public void setFromLocateMyTeamProfileId(String fromLocateMyTeamProfileId) {
		this.fromLocateMyTeamProfileId = fromLocateMyTeamProfileId;
	}
	
}
