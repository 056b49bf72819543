/*
 * Response wrapper exposing a list of locate-my-team profiles as the single property
 * locateMyTeamProfiles; the list is null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;

import java.util.List;

public class ApiLocateMyTeamProfiles {

	private List<LocateMyTeamProfile> locateMyTeamProfiles;

	public void setLocateMyTeamProfiles(List<LocateMyTeamProfile> locateMyTeamProfiles) {
		this.locateMyTeamProfiles = locateMyTeamProfiles;
	}

	public List<LocateMyTeamProfile> getLocateMyTeamProfiles() {
		return locateMyTeamProfiles;
	}
	
}
