/*
 * Sends BlackBerry push messages by posting the text to a push endpoint on a BES or MDS server
 * over HTTP or HTTPS. The broadcast and per-person methods fetch active BlackBerry devices, skip
 * those with no token, prefix an optional action with the & separator and call rimPush. rimPush
 * resolves the server from the device's BES, then from its owner's email domain, then from the
 * global configuration, and posts the body. Team broadcasts expand roles to positions to assigned
 * people and reuse the per-person send.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for delivering push notifications to the various devices.
 *
 */
@Service("bbPushLogic")
@Transactional
public class PushBBLogicImpl implements PushBBLogic {

	/**
	 * Joins action and message in the pushed body, e.g. action CONTENT_UPDATE and message Hi give
	 * CONTENT_UPDATE&Hi.
	 */
	private static final String ACTION_SEPERATOR = "&";

	private static final Log LOG = LogFactory
			.getLog(PushBBLogicImpl.class);

	/**
	 * URL that receives feedback on the status of the push message request.
	 */
	private String notifyURL = "http://localhost:7778";

	private Random random = new Random();

	@Autowired
	private LicenceeLogic licenceeLogic;
	
	@Autowired
	private TeamLogic teamLogic;
	
	@Autowired
	private RolePositionLogic rolePositionLogic;
	
	@Autowired
	private PositionLogic positionLogic;

	@Autowired
	private BesLogic besLogic;

	@Autowired
	private ConfigurationLogic configurationLogic;

	@Autowired
	private PersonLogic personLogic;

	/**
	 * Broadcast correct message to all devices
	 */
	@Async
	@Override
	public void broadcastMessage(String message) {
		// Delegates with a null action, so the body is the bare message; the call goes through
		// this, so it runs on the same thread.
		broadcastNotification(message, null);
	}
	
	/**
     * Broadcast a push to notify the user of an item that has been assigned to them
     */
    @Async
    public void broadcastMessageToPerson(String personId, String message){
        broadcastMessageToPerson(personId, message, null);
    }
	
    @Async
	@Override
	public void broadcastMessageToPerson(String personId, String message, String action){
		// Null is passed as the person id only by broadcastNotification; here the lookup is
		// narrowed to one person.
		List<Licencee> devices = licenceeLogic.findAllActiveBlackBerryDevices(personId);
		LOG.debug("BlackBerry push found " + devices.size() + " devices to push to.");
		// The logged count includes devices that are then skipped for lacking a token.
		for(Licencee device : devices){
			if (StringUtils.isNotEmpty(device.getNotificationToken())) {
				LOG.debug("Delivering a push message to BlackBerry device: " + device.getNotificationToken());
				if(StringUtils.isNotEmpty(action)){
					rimPush(action + ACTION_SEPERATOR + message, device);
				} else {
					rimPush(message, device);
				}
			}
		}
	}
    
    /**
     * Broadcast a push to notify the user of an item that has been assigned to them
     */
	@Async
    @Override
    public void broadcastMessageToTeam(String teamId, String message){
		  //Get the team
		Team team = teamLogic.findById(teamId);
		if(team != null && team.getRoles() != null){
			for(Role role : team.getRoles()){
				//Get the Role-Position mapping
				SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
				// The lookup is keyed by the team's scenario id, so each role scans the full list
				// and keeps only matching role ids; a person under several matches is pushed once
				// per match.
				searchCriteria.setDependentId(team.getScenarioId());
				List<RolePosition> rolePositions = rolePositionLogic.find(searchCriteria);
				if(rolePositions != null){
					for(RolePosition rolePosition : rolePositions){
						if(StringUtils.equals(role.getId(), rolePosition.getRole().getId())){
							Position position = positionLogic.findById(rolePosition.getPosition().getId(), false);
							List<Person> persons = position.getAssignTo();
							for(Person person : persons){
								this.broadcastMessageToPerson(person.getId(), message, null);
							}
						}
					}
				}
			}
		}
    }

	@Async
	@Override
    public void broadcastNotification(String message, String action){
		List<Licencee> devices = licenceeLogic.findAllActiveBlackBerryDevices(null);
		LOG.debug("BlackBerry push found " + devices.size() + " devices to push to.");
		for(Licencee device : devices){
			// A null or empty token is skipped here, as in broadcastMessageToPerson.
			if(StringUtils.isNotEmpty(device.getNotificationToken())){
				LOG.debug("Delivering a push message to BlackBerry device: " + device.getNotificationToken());
				if(StringUtils.isNotEmpty(action)){
					rimPush(action + ACTION_SEPERATOR + message, device);
				} else {
					rimPush(message, device);
				}
			}
		}
    }

	private void rimPush(String data, Licencee device) {
		// The id is a raw random int and may be negative, e.g. pushID:-42.
		String pushID = "pushID:" + random.nextInt();
		//Get the BES for this device
		Bes bes = besLogic.findById(device.getBesId());
		if(bes == null){
			//Fall back to determining the BES based on the user's email
			Person person = personLogic.findById(device.getPersonId());
			if(person != null && person.getEmail() != null){
				String[] parts = person.getEmail().split("@");
				if(parts.length > 1){
					bes = besLogic.findByDomain(parts[1]);
				}
			}
		}
		//If still undefined, get the global configuration
		if(bes == null){
			Configuration config = configurationLogic.findGlobalConfiguration();
			bes = new Bes();
			bes.setId("default");
			bes.setName("default");
			bes.setDomain("default");
			bes.setIpAddress(config.getMdsServer());
			// A non-numeric MDS port makes Integer.valueOf throw NumberFormatException out of
			// rimPush, before any connection is opened.
			bes.setPort(Integer.valueOf(config.getMdsPort()));
			bes.setEncrypted(config.getMdsEncryption());
		}

		URL url = null;
		try {
			//Build your URL
			url = new URL(bes.getEncrypted() ? "https" : "http",bes.getIpAddress(),bes.getPort(),"/push?DESTINATION="+ device.getNotificationToken() + "&PORT=" + device.getNotificationPort() + "&REQUESTURI=localhost");

		} catch (MalformedURLException e) {
			LOG.error(e);
		}

		HttpURLConnection conn = null;
		try {
			LOG.debug("Sending BlackBerry RIM push message to " + device.getNotificationToken());
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("X-RIM-PUSH-ID", pushID);
			conn.setRequestProperty("X-RIM-Push-NotifyURL", notifyURL);
			//Write out message to be pushed, then close
			OutputStream out = conn.getOutputStream();
			// getBytes uses the JVM's default charset, so non-ASCII text is encoded by that
			// setting.
			out.write(data.getBytes());
			out.close();

			//Print out the response for debugging
			InputStream ins = conn.getInputStream();
			// getContentLength returns -1 when the header is absent, so the body is read and
			// logged only for a positive length.
			int contentLength = conn.getContentLength();
			LOG.debug("BlackBerry push web call returned with content length = " + contentLength);
			if (contentLength > 0) {
				byte[] responseBytes = new byte[contentLength];
				DataInputStream dins = new DataInputStream(ins);
				dins.readFully(responseBytes);
				LOG.debug("BlackBerry push request returned " + new String(responseBytes));
			}
			conn.disconnect();
		} catch (IOException e) {
			LOG.error(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Async
	@Override
	public void broadcastNotificationToDevice(Licencee device, String message, String action){
		if(device != null){
			LOG.debug("push " + action + " to " + device.getDeviceId());
			if(StringUtils.isNotEmpty(device.getNotificationToken())){
				LOG.debug("Delivering a push message to BlackBerry device: " + device.getNotificationToken());
				// The action is always prefixed here, unlike the other send paths; a null action
				// produces the body null&message.
				rimPush(action + ACTION_SEPERATOR + message, device);
			}
		}
	}

}
