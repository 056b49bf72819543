/*
 * Spring service for Locate My Team profiles: plain CRUD, rename and search calls go straight to
 * LocateMyTeamProfileLogic, while findProfiles builds the per-device profile list sent to the app.
 * findProfiles reads the logged-in user's device id from Constants, loads that device's Licencee,
 * and returns profiles only when both the device flag and the client licence's LOCATE_MY_TEAM
 * module are on. Each enabled profile is then filled with a tracking start date derived from the
 * person's creation date, the person's emergency flag, and its geofences from GeofenceLogic.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.LocateMyTeamProfileService;
import au.com.priritra.bamboo.business.service.logic.GeofenceLogic;
import au.com.priritra.bamboo.business.service.logic.LicenceeLogic;
import au.com.priritra.bamboo.business.service.logic.LocateMyTeamProfileLogic;
import au.com.priritra.bamboo.model.api.admin.LocateMyTeamProfiles;
import au.com.priritra.bamboo.model.api.pub.ApiGeofenceMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiLocateMyTeamProfileMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiLocateMyTeamProfiles;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("locateMyTeamProfileService")
@Transactional
public class LocateMyTeamProfileServiceImpl implements LocateMyTeamProfileService {

	@Autowired
	private LocateMyTeamProfileLogic locateMyTeamProfileLogic;
	
	@Autowired
	private GeofenceLogic geofenceLogic;

	/**
	 * Used only by findProfiles to read the current device's Locate My Team flag.
	 */
	@Autowired 
	private LicenceeLogic licenceeLogic;

	@Autowired
	private ObjectMapper objectMapper;

	@Override
	@Transactional(readOnly = true)
	public LocateMyTeamProfile findById(String id) {
		LocateMyTeamProfile profile = locateMyTeamProfileLogic.findById(id);
		return profile;
	}

	@Override
	@Transactional(readOnly = true)
	public LocateMyTeamProfile findById(String id, boolean loadAllRefs) {
		LocateMyTeamProfile profile = locateMyTeamProfileLogic.findById(id, loadAllRefs);
		return profile;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(LocateMyTeamProfile profile) {
		locateMyTeamProfileLogic.save(profile);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(LocateMyTeamProfile profile) {
		locateMyTeamProfileLogic.delete(profile);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromGroupId, LocateMyTeamProfile profile) {
		locateMyTeamProfileLogic.rename(fromGroupId, profile);
	}

	@Override
	@Transactional(readOnly = true)
	public List<LocateMyTeamProfile> findAll() {
		return locateMyTeamProfileLogic.find(null);
	}

	@Override
	@Transactional(readOnly = true)
	public LocateMyTeamProfiles findLocateMyTeamProfiles(SearchCriteria searchCriteria) {
		// Admin-side wrapper, unlike the ApiLocateMyTeamProfiles used by findProfiles; the
		// criteria go to the logic unchanged.
		LocateMyTeamProfiles locateMyTeams = new LocateMyTeamProfiles();
		List<LocateMyTeamProfile> list = locateMyTeamProfileLogic.find(searchCriteria);
		locateMyTeams.setItems(list);
		return locateMyTeams;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return locateMyTeamProfileLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public LocateMyTeamProfile findByName(String name) {
		LocateMyTeamProfile profile = locateMyTeamProfileLogic.findByName(name);
		return profile;
	}

	@Override
	@Transactional(readOnly = true)
	public ApiLocateMyTeamProfiles findProfiles(Person person) {
		ApiLocateMyTeamProfiles profiles = new ApiLocateMyTeamProfiles();

		// The device comes from the logged-in user held in Constants, not from the person
		// argument, so the licence check is per device while dates and flags come from the person.
		String deviceId = Constants.getLoggedInUser().getDeviceId();
		Licencee licencee = licenceeLogic.findByDeviceId(deviceId);

		if (licencee.isLocateMyTeamEnabled() && Constants.CLIENT_LICENSE.isModuleEnabled("LOCATE_MY_TEAM")) {

			// These mix-ins are added to the request's mapper and must be in place before the
			// returned profiles are serialised.
			objectMapper.getSerializationConfig().addMixInAnnotations(LocateMyTeamProfile.class, ApiLocateMyTeamProfileMixIn.class);
			objectMapper.getSerializationConfig().addMixInAnnotations(Geofence.class, ApiGeofenceMixIn.class);

			List<LocateMyTeamProfile> enabledProfileList = new ArrayList<LocateMyTeamProfile>();
			List<LocateMyTeamProfile> profileList = locateMyTeamProfileLogic.find(null);
			// All profiles are loaded and then filtered here by isEnabled; disabled ones are left
			// out of the result.
			for (LocateMyTeamProfile profile : profileList) {
				if(profile.isEnabled()){
					Date created = person.getCreatedDatetime();
					// The start date is the creation date plus the profile's day count cast to
					// int: a person created on 1 March with 7 days gives 8 March, sent as epoch
					// milliseconds.
					Date dateStartTracking = DateUtils.addDays(created,(int) profile.getStartTrackingAfterDays());	
					profile.setStartTrackAfterThisDate(dateStartTracking.getTime());
					// The person's emergency flag is copied onto every enabled profile in the
					// response.
					profile.setEmergencyTracking(person.getEmergencyLocateMyTeam());
					// add geofences
					SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
			        searchCriteria.setDependentId(profile.getId());
					List<Geofence> geofences = geofenceLogic.find(searchCriteria);
					profile.setGeofences(Geofence.sortByOrder(geofences));

					enabledProfileList.add(profile);
				}
			}
			profiles.setLocateMyTeamProfiles(enabledProfileList);
		}
		else {
			// We need to clear out any existing profiles if disabled.
			profiles.setLocateMyTeamProfiles(new ArrayList<LocateMyTeamProfile>());
		}
		return profiles;
	}
}
