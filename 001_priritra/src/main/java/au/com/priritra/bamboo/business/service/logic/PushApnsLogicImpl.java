/*
 * Sends push notifications to Apple devices through the notnoop APNS library, keeping one
 * ApnsService per app bundle id in the shared static map Constants.APNS_SERVICES_MAP. Each send
 * method and the feedback method first build that map through the synchronized initApnsServices
 * when it is null or empty. The send methods then look up each active device's service by its
 * bundle id, build a JSON payload and hand it to push. Team broadcasts expand roles to positions
 * to assigned persons and reuse the per-person send. The feedback method clears tokens that APNS
 * reports as inactive.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.IphoneCert;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("apnsLogic")
@Transactional
public class PushApnsLogicImpl implements PushApnsLogic {

	private static final Log LOG = LogFactory
			.getLog(PushApnsLogicImpl.class);

	@Autowired
	private ConfigurationLogic configurationLogic;

	@Autowired
	private LicenceeLogic licenceeLogic;
	
	@Autowired
	private TeamLogic teamLogic;
	
	@Autowired
	private RolePositionLogic rolePositionLogic;
	
	@Autowired
	private PositionLogic positionLogic;

	/**
	 * Broadcast correct message to all currently active iOS devices that have a
	 * token associated. Uses the APNS Java library
	 */
	@Async
	@Override
	public void broadcastMessage(String message) {
		try {
		    if(LOG.isDebugEnabled()){
			LOG.debug("Called");
		    }

			// A null or empty map triggers a build; if the global configuration is missing or
			// lists no bundle ids the map stays unset, so every later call reads the configuration
			// again.
			if (Constants.APNS_SERVICES_MAP == null || Constants.APNS_SERVICES_MAP.isEmpty()) {
				initApnsServices();
			}

			if (Constants.APNS_SERVICES_MAP != null && !Constants.APNS_SERVICES_MAP.isEmpty()) {
				// Null is passed as the person id here, where broadcastMessageToPerson passes a
				// real id to narrow the lookup.
				List<Licencee> devices = licenceeLogic.findAllActiveAppleDevices(null);
				for (Licencee device : devices) {
					// Services are keyed by bundle id, so a device whose bundle id is not
					// configured, or whose certificate could not be loaded, gets null and is
					// skipped below.
					ApnsService service = Constants.APNS_SERVICES_MAP.get(device.getBundleId());
					if(LOG.isDebugEnabled()){
					    LOG.debug("ApnsService is not null!");
					}
					// A device with no token, never registered or cleared by apnsFeedbackService,
					// is skipped.
					if (StringUtils.isNotEmpty(device.getNotificationToken()) && service != null) {
					    if(LOG.isDebugEnabled()){
						LOG.debug("push message to device=" + device.getDeviceId());
						LOG.debug("message =" + message);
					    }
						// Badge 0 with no action button gives a plain alert; broadcastNotification
						// instead sends badge 1 with an ACTION custom field.
						String payload = APNS.newPayload().alertBody(message).badge(0).sound("default").noActionButton().build();
						push(service, device.getNotificationToken(), payload);
					}
				}
			}
		} catch (Exception ex) {
			// A failed push to one device is logged and the loop goes on. Any other failure is only
			// logged and ends the broadcast. Because the method is @Async, callers never see it.
			LOG.error(ex);
		}
	}
	
	 /**
     * Broadcast a push to notify the user of an item that has been assigned to them
     */
    @Async
    public void broadcastMessageToPerson(String personId, String message){
    	// Delegates with a null action, which selects the plain badge-0 payload in the
    	// three-argument overload; the call goes through this, so it stays on the current thread.
    	LOG.debug("Called");
        broadcastMessageToPerson(personId, message, null);
    }
	
    @Async
	@Override
	public void broadcastMessageToPerson(String personId, String message, String action) {
		try {
			if(LOG.isDebugEnabled()){
			LOG.debug("Called");
			}

			if (Constants.APNS_SERVICES_MAP == null || Constants.APNS_SERVICES_MAP.isEmpty()) {
				initApnsServices();
			}

			if (Constants.APNS_SERVICES_MAP != null && !Constants.APNS_SERVICES_MAP.isEmpty()) {
				List<Licencee> devices = licenceeLogic.findAllActiveAppleDevices(personId);
				for (Licencee device : devices) {
					ApnsService service = Constants.APNS_SERVICES_MAP.get(device.getBundleId());
					if(LOG.isDebugEnabled()){
					    LOG.debug("ApnsService is not null!");
					}
					if (StringUtils.isNotEmpty(device.getNotificationToken()) && service != null) {
					    if(LOG.isDebugEnabled()){
						LOG.debug("push message to device=" + device.getDeviceId());
						LOG.debug("message =" + message);
					    }
						String payload = "";
						// With an action the payload matches broadcastNotification (badge 1 plus
						// the ACTION field); without one it matches broadcastMessage.
						if(StringUtils.isNotEmpty(action)){
						    if(LOG.isDebugEnabled()){
							LOG.debug("action: " + action);
						    }
							payload = APNS.newPayload().alertBody(message).badge(1).sound("default").customField("ACTION",
									action).build();
						} else {
							payload = APNS.newPayload().alertBody(message).badge(0).sound("default").noActionButton().build();
						}
						push(service, device.getNotificationToken(), payload);
					}
				}
			}
		} catch (Exception ex) {
			LOG.error(ex);
		}
	}
    
    /**
     * Broadcast a push to notify the user of an item that has been assigned to them
     */
	@Async
    @Override
    public void broadcastMessageToTeam(String teamId, String message){
	try {
	    LOG.debug("Called");

			if (Constants.APNS_SERVICES_MAP == null || Constants.APNS_SERVICES_MAP.isEmpty()) {
				initApnsServices();
			}

			if (Constants.APNS_SERVICES_MAP != null && !Constants.APNS_SERVICES_MAP.isEmpty()) {
				//Get the team
				Team team = teamLogic.findById(teamId);
				// A missing team, or one with no roles, sends nothing.
				if(team != null && team.getRoles() != null){
				    for(Role role : team.getRoles()){
					//Get the Role-Position mapping
					SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
					// The lookup is keyed by the team's scenario id, not by the role, so each role
					// fetches the whole list again and keeps only the entries whose role id
					// matches.
					searchCriteria.setDependentId(team.getScenarioId());
					List<RolePosition> rolePositions = rolePositionLogic.find(searchCriteria);
					if(rolePositions != null){
					    for(RolePosition rolePosition : rolePositions){
						if(StringUtils.equals(role.getId(), rolePosition.getRole().getId())){
						    Position position = positionLogic.findById(rolePosition.getPosition().getId(), false);
						    List<Person> persons = position.getAssignTo();
						    // A person assigned to positions under several matching roles, or
						    // several matching entries, receives the message once per match.
						    for(Person person : persons){
							// Invoked on this, so Spring's @Async proxy is bypassed and each
							// person's send runs synchronously inside this team broadcast.
							this.broadcastMessageToPerson(person.getId(), message, null);
						    }
						}
					    }
					}
				    }
				}
			}
		} catch (Exception ex) {
			LOG.error(ex);
		}
    }

	@Async
	@Override
    public void broadcastNotification(String message, String action) {
		try {
			if (Constants.APNS_SERVICES_MAP == null || Constants.APNS_SERVICES_MAP.isEmpty()) {
				initApnsServices();
			}

			if (Constants.APNS_SERVICES_MAP != null && !Constants.APNS_SERVICES_MAP.isEmpty()) {
				List<Licencee> devices = licenceeLogic.findAllActiveAppleDevices(null);
				for (Licencee device : devices) {
					ApnsService service = Constants.APNS_SERVICES_MAP.get(device.getBundleId());
					if (StringUtils.isNotEmpty(device.getNotificationToken()) && service != null) {
					    LOG.debug("push message to device=" + device.getDeviceId());
						LOG.debug("message =" + message);
						// Every device gets badge 1 and the ACTION field carrying the action
						// argument, with no action-button suppression.
						String payload = APNS.newPayload().alertBody(message).badge(1).sound("default").customField("ACTION", action).build();
						push(service, device.getNotificationToken(), payload);
					}
				}
			}
		} catch (Exception ex) {
			LOG.error(ex);
		}
    }

	@Override
	public void apnsFeedbackService(){
	    if (Constants.APNS_SERVICES_MAP == null || Constants.APNS_SERVICES_MAP.isEmpty()) {
		initApnsServices();
	    }
		if(Constants.APNS_SERVICES_MAP != null && !Constants.APNS_SERVICES_MAP.isEmpty()){
			for (ApnsService service : Constants.APNS_SERVICES_MAP.values()) {
				// An entry is null when getApnsService could not build a service for that bundle
				// id.
				if (service == null) {
					continue;
				}
				// Keys are device tokens that the APNS feedback service reports as inactive; the
				// Date values are not used here.
				Map<String, Date> inactiveDevices = service.getInactiveDevices();
				//remove the notification token
				for (String deviceToken : inactiveDevices.keySet()) {
					//Get the device from Jcr
					Licencee device = licenceeLogic.findByNotificationToken(deviceToken);
					// With the token cleared, every broadcast skips this device until
					// registerDevice stores a new one.
					device.setNotificationToken(null);
					licenceeLogic.save(device);
				}
			}
		}
	}
	
	/**
	 * Pushes to one device. A failure is only logged, so a broadcast goes on to the next device.
	 */
	private void push(ApnsService service, String token, String payload) {
		try {
			service.push(token, payload);
		} catch (Exception ex) {
			LOG.error(ex);
		}
	}

	/**
	 * Synchronized on this bean, so async calls that all saw an empty map build it once; a call
	 * that waited re-checks and returns early once another has filled it.
	 */
	private synchronized void initApnsServices() {
		if (Constants.APNS_SERVICES_MAP != null && !Constants.APNS_SERVICES_MAP.isEmpty()) {
			return;
		}
		Configuration configuration = configurationLogic.findGlobalConfiguration();
		if (configuration != null && configuration.getIphoneAppBundleIds() != null) {
			Map<String, ApnsService> apnsServicesMap = new HashMap<String, ApnsService>();
			// The three configuration arrays are read at the same index, so entry i pairs bundle
			// id i with password i and test mode i; a shorter password or mode array throws
			// ArrayIndexOutOfBoundsException into the calling method's catch.
			for (int i = 0; i < configuration.getIphoneAppBundleIds().length; i++) {
				String notificationApnsCertPasswords = configuration.getNotificationApnsCertPasswords()[i];
				String notificationTestModes = configuration.getNotificationTestModes()[i];
				String bundleId = configuration.getIphoneAppBundleIds()[i];
				IphoneCert iphoneCert = configurationLogic.findIphoneCert(bundleId);
				ApnsService service = getApnsService(iphoneCert, notificationApnsCertPasswords, notificationTestModes);
				LOG.debug("add apns service=" + bundleId + ":" + service);
				// A null service is still stored, so the map becomes non-empty and is not rebuilt
				// even when every certificate failed.
				apnsServicesMap.put(bundleId, service);
			}
			// The shared field is assigned only after every entry has been added.
			Constants.APNS_SERVICES_MAP = apnsServicesMap;
		}
	}
	
	/**
	 * Returns null when the certificate is missing, the password is empty, or building the service
	 * throws; the exception is logged, not rethrown.
	 */
	private ApnsService getApnsService(IphoneCert iphoneCert, String notificationApnsCertPassword, String notificationTestMode){
		ApnsService service = null;
		try {
			if (iphoneCert != null && StringUtils.isNotEmpty(notificationApnsCertPassword)) {
				Configuration configuration = configurationLogic.findGlobalConfiguration();
				Proxy proxy = null;
				// A SOCKS proxy is used only when both host and port are set; a host with an empty
				// port leaves proxy null and connects directly.
				if (StringUtils.isEmpty(configuration.getSystemSocksProxyName())
						|| StringUtils.isEmpty(configuration.getSystemSocksProxyPort())) {
					//do nothing
				} else {
					// A non-numeric port makes Integer.parseInt throw, which the catch below logs,
					// leaving this bundle id without a service.
					SocketAddress address = new InetSocketAddress(configuration.getSystemSocksProxyName(), Integer.parseInt(configuration.getSystemSocksProxyPort()));
					proxy = new Proxy(Proxy.Type.SOCKS, address);
				}
				// Test mode is on only for the string true in any letter case, which selects the
				// sandbox gateway; null or any other value selects production.
				if (StringUtils.equalsIgnoreCase(Boolean.TRUE.toString(), notificationTestMode)) {
					if (proxy == null) {
						LOG.debug("Sending Notifications in Dev Mode");
						service = new ApnsServiceBuilder().withCert(iphoneCert.getCert().getStream(), notificationApnsCertPassword)
								.withSandboxDestination().withProxy(proxy).build();
					} else {
						LOG.debug("Sending Notifications in Dev Mode using proxy");
						service = APNS.newService().withCert(iphoneCert.getCert().getStream(), notificationApnsCertPassword)
								.withSandboxDestination().withProxy(proxy).build();
					}
				} else {
					if(proxy == null){
						LOG.debug("Sending Notifications in Live Mode");
						service = APNS.newService().withCert(iphoneCert.getCert().getStream(), notificationApnsCertPassword)
								.withProductionDestination().build();
					} else {
						LOG.debug("Sending Notifications in Live Mode using proxy");
						service = new ApnsServiceBuilder().withCert(iphoneCert.getCert().getStream(), notificationApnsCertPassword)
								.withProductionDestination().withProxy(proxy).build();
					}
				}
			} else {
				LOG.debug("APNS Cert File not exists or cert password is empty");
			}
		} catch (Exception ex) {
			LOG.error(ex);
		}
		return service;
	}

}
