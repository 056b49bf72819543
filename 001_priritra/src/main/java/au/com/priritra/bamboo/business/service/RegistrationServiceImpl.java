/*
 * Handles a device's registration call. It builds the module list returned to the device, finds or
 * creates the licencee record for the device id, and attaches that record's secure token plus
 * messaging settings taken from the global configuration. A serialization mix-in on the shared
 * ObjectMapper shapes the response. LOCATE_MY_TEAM_PROFILE_LIST is removed when either the
 * licencee or the client licence lacks that feature. Once the response is built, a licence-limit
 * email may be sent a single time, and lock acquisition and release pass straight through to the
 * licencee logic.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ModuleService;
import au.com.priritra.bamboo.business.RegistrationService;
import au.com.priritra.bamboo.business.service.logic.AuthLogic;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.EmailLogic;
import au.com.priritra.bamboo.business.service.logic.LicenceeLogic;
import au.com.priritra.bamboo.business.service.logic.LicenseLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.api.pub.Modules;
import au.com.priritra.bamboo.model.api.pub.RegistrationMixIn;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.jcr.Module;
import au.com.priritra.bamboo.model.jcr.Person;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("registrationService")
@Transactional
public class RegistrationServiceImpl implements RegistrationService {

	private static final Log LOG = LogFactory.getLog(RegistrationServiceImpl.class);

	/**
	 * The mapper is used only to register a mix-in that controls how the returned Modules is
	 * serialized.
	 */
	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private ModuleService moduleService;

	@Autowired
	private LicenceeLogic licenceeLogic;

	@Autowired
	private PersonLogic personLogic;

	@Autowired
	private AuthLogic authLogic;

	@Autowired
	private LicenseLogic licenseLogic;

	@Autowired
	private EmailLogic emailLogic;

	@Autowired
	private ConfigurationLogic configurationLogic;

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Modules register(String email, String deviceId, String eulaAccepted, String clientType, String deviceName) {

		// The mix-in is added to the configuration of the request's mapper, so it applies to this
		// response. A later registration for BaseModel replaces it.
		objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, RegistrationMixIn.class);

		// Get the global configuration object
		Configuration globalConf = configurationLogic.findGlobalConfiguration();

		// Get all the modules
		Modules modules = moduleService.findAllModules();

		// Add iphone manifest module
		Module iphoneManifestModule = new Module();
		// This module is built only for this response and is never saved. Its URL is null when
		// there is no global configuration.
		iphoneManifestModule.setCode("IPHONE_MANIFEST_URL");
		iphoneManifestModule.setUrl(globalConf != null ? globalConf.getIphoneDownloadPath() : null);
		modules.getModules().add(iphoneManifestModule);

		// Find the licencee by deviceId
		Licencee licencee = licenceeLogic.findByDeviceId(deviceId);
		// A device with no licencee gets a new record with a fresh secure token, active status,
		// and LOCATE_MY_TEAM turned on and stamped with the current time. The record is saved
		// before its token is read below.
		if (licencee == null) {

			// Find the person based on email
			Person person = personLogic.findByEmail(email);

			// Create a new licencee for the device
			licencee = new Licencee();
			licencee.setDeviceId(deviceId);
			licencee.setEulaAccepted(eulaAccepted);
			licencee.setSecureToken(authLogic.generateSecureToken());
			licencee.setPersonId(person.getId());
			licencee.setClientType(clientType);
			licencee.setStatusCode("active");
			licencee.setDeviceName(deviceName);
			licencee.setLocateMyTeamEnabled(true);
			licencee.setLocateMyTeamEnabledDate(new Date());
			licenceeLogic.save(licencee);
		} else {
			// An existing licencee is saved only when its token was empty or its device name
			// changed. eulaAccepted and clientType from the request are not applied to an existing
			// record.
			boolean updated = false;
			if (StringUtils.isEmpty(licencee.getSecureToken())) {
				licencee.setSecureToken(authLogic.generateSecureToken());
				updated = true;
			}
			if (!StringUtils.equals(licencee.getDeviceName(), deviceName)) {
				licencee.setDeviceName(deviceName);
				updated = true;
			}
			if (updated)
				licenceeLogic.save(licencee);
		}

		// Read after both branches, so the token always comes from the stored or newly created
		// licencee.
		modules.setDeviceSecureToken(licencee.getSecureToken());

		// Add global information
		if (globalConf != null) {
			modules.setXMPPServer(globalConf.getXmppServer());
			modules.setXMPPPort(globalConf.getXmppPort());
			modules.setXMPPConnectionUser(globalConf.getXmppConsoleUser());
		}

		// Disable LocateMyTeam to those who aren't entitled for the feature
		if (!licencee.isLocateMyTeamEnabled() || !Constants.CLIENT_LICENSE.isModuleEnabled("LOCATE_MY_TEAM")) {

			// Filter module List
			List<Module> filteredList = (List<Module>) CollectionUtils.select(modules.getModules(),
					new Predicate() {
				@Override
				public boolean evaluate(Object o) {
					Module module = (Module) o;
					return !"LOCATE_MY_TEAM_PROFILE_LIST".equals(module.getCode());
				}
			});

			// CollectionUtils.select returns a new ArrayList holding only the matching modules, so
			// the cast to List holds and the original list is replaced rather than modified.
			modules.setModules(filteredList);

		}

		// Called after the response is fully built; its own try/catch means a failure there cannot
		// stop the modules from being returned.
		sendLicenseLimitReachedEmail();

		return modules;
	}

	/**
	 * Sends the limit email at most once per global licence, and only when the licencee count
	 * strictly exceeds the device limit. Example: with a limit of 10, eleven licencees and the
	 * flag not yet "true", the email goes out and the flag is saved as "true", so later
	 * registrations skip it. With exactly ten licencees, no email is sent.
	 */
	private void sendLicenseLimitReachedEmail() {
		try {
			// A device limit of -1 means unlimited
			if (Constants.CLIENT_LICENSE.getDeviceLimit().longValue() != -1L) {
				License license = licenseLogic.findGlobalLicense();
				if (license != null && !Boolean.TRUE.toString().equals(license.getLicenseLimitNotificationSent())
						&& license.getLicencees().size() > Constants.CLIENT_LICENSE.getDeviceLimit()) {
					emailLogic.sendLicenseLimitReachedEmail(Constants.CLIENT_LICENSE);
					license.setLicenseLimitNotificationSent(Boolean.TRUE.toString());
					licenseLogic.save(license);
				}
			}
		} catch (Exception e) {
			// Any failure while checking, emailing or saving is logged and then ignored, so
			// registration carries on.
			LOG.error(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void releaseLock(String deviceId) {
		// Passes the device id straight to the licencee logic, inside a required transaction.
		licenceeLogic.releaseLock(deviceId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public boolean acquireLock(String deviceId) {
		// Returns the logic layer's answer as to whether the lock for this device was obtained.
		return licenceeLogic.acquireLock(deviceId);
	}
}
