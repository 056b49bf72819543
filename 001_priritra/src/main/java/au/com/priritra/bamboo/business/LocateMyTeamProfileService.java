/*
 * Declares storage, rename and lookup of Locate My Team profiles, an admin search returning
 * LocateMyTeamProfiles and a per-person query returning the public ApiLocateMyTeamProfiles.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.LocateMyTeamProfiles;
import au.com.priritra.bamboo.model.api.pub.ApiLocateMyTeamProfiles;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface LocateMyTeamProfileService {
	void save(LocateMyTeamProfile locateMyTeamProfile);
	void delete(LocateMyTeamProfile locateMyTeamProfile);
	void rename(String oldName, LocateMyTeamProfile profile);
	LocateMyTeamProfile findById(String id);
	/**
	 * Overload of findById that adds a forceRefresh flag; the one-argument form takes no such
	 * flag.
	 */
	LocateMyTeamProfile findById(String id, boolean forceRefresh);
	List<LocateMyTeamProfile> findAll();
	LocateMyTeamProfiles findLocateMyTeamProfiles(SearchCriteria criteria);
	boolean hasWeakReferences(String id);
	public LocateMyTeamProfile findByName(String name);

    ApiLocateMyTeamProfiles findProfiles(Person loggedInPerson);
}
