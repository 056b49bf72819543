/*
 * Pushes text messages to Windows Phone devices as XML notifications posted over HTTP. Each public
 * broadcast method runs asynchronously and first looks up the devices to reach: all active Windows
 * devices, one person's devices, or the devices of every person assigned to positions that hold a
 * team's roles. For each device with a non-empty push URI it builds a toast payload and a tile
 * payload and posts both through sendNotification. The injected logic services are the only state
 * the methods share. Any exception raised during the lookups is logged and ends that broadcast.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("pushWindowsLogic")
@Transactional
public class PushWindowsLogicImpl implements PushWindowsLogic {
	private static final Log LOG = LogFactory
			.getLog(PushWindowsLogicImpl.class);
	@Autowired
	private LicenceeLogic licenceeLogic;
	@Autowired
	private TeamLogic teamLogic;
	@Autowired
	private RolePositionLogic rolePositionLogic;
	@Autowired
	private PositionLogic positionLogic;
	/**
	 * Type keys passed to sendNotification to choose the target and class headers; any other value
	 * sends neither header.
	 */
	private static String TILE_NOTIFICATION = "tile_notification";
	private static String TOAST_NOTIFICATION = "toast_notification";

	
	/**
	 * Values the push service's response headers must match, ignoring case, for a send to count as
	 * successful; all three must match together.
	 */
	private static String HTTP_HEADER_NOTIFICATION_STATUS_EXPECTED = "Received";
	private static String HTTP_HEADER_DEVICE_CONNECTION_STATUS_EXPECTED = "Connected";
	private static String HTTP_HEADER_SUBSCRIPTION_STATUS_EXPECTED = "Active";

	/**
	 * broadcast Message Subscription Device
	 */
	@Override
	@Async
	public void broadcastMessage(String message) {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Called");
			}
			// Passes null where broadcastMessageToPerson passes a person id.
			List<Licencee> devices = licenceeLogic
					.findAllWindowsActiveDevices(null);
			for (Licencee device : devices) {
				// Devices with a null or empty push URI are skipped, since there is no address to
				// post to.
				if (StringUtils.isNotEmpty(device.getWindowsPushUri())) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("push message to device="
								+ device.getDeviceId());
						LOG.debug("message =" + message);
					}
					// The toast parameter here is the bare word BROADCAST, without the ?action=
					// prefix that broadcastMessageToPerson adds.
					sendWindowsToastPushMessage(message,
							device.getWindowsPushUri(),"BROADCAST");
					sendWindowsTilePushMessage(message,
							device.getWindowsPushUri());

				}
			}

		} catch (Exception ex) {
			LOG.error(ex);

		}

	}

	/**
	 * send toast push message to client
	 * 
	 * @param message
	 * @param windowsPhoneUri
	 * @param ACTION
	 */
	private void sendWindowsToastPushMessage(String message,
			String windowsPhoneUri,String ACTION) {
		// Builds the toast XML with the action as its parameter and posts it with the toast target
		// headers.
		String pushMessage = generateToastMessage(message,ACTION);
		sendNotification(pushMessage, TOAST_NOTIFICATION, windowsPhoneUri);

	}

	/**
	 * send tile notification push message to client
	 * 
	 * @param message
	 * @param windowsPhoneUri
	 */
	private void sendWindowsTilePushMessage(String message,
			String windowsPhoneUri) {
		String pushMessage = generateTileMessage(message);
		sendNotification(pushMessage, TILE_NOTIFICATION, windowsPhoneUri);

	}

	/**
	 * Pushes a toast and a tile to each active Windows device of one person. The action becomes a
	 * query string: CONTENT_UPDATE, APP_UPDATE and APP_OFFLINE become for example
	 * ?action=APP_UPDATE, null or empty becomes ?action=MESSAGE, and any other value is sent
	 * unchanged as the toast parameter.
	 */
	@Override
	@Async
	public void broadcastMessageToPerson(String personId, String message,
			String action) {

		try {
			List<Licencee> devices = licenceeLogic
					.findAllWindowsActiveDevices(personId);
			if (StringUtils.equals(action, "CONTENT_UPDATE")) {
				action = "?action=" + action;
			} else if (StringUtils.equals(action, "APP_UPDATE")) {
				action = "?action=" + action;

			}else if (StringUtils.equals(action, "APP_OFFLINE")){
				action = "?action=" + action;

			
			}else if (action==null||StringUtils.isEmpty(action)) {
				action = "?action=MESSAGE";

			}
			for (Licencee device : devices) {

				if (StringUtils.isNotEmpty(device.getWindowsPushUri())) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("push message to device="
								+ device.getDeviceId());
						LOG.debug("message =" + message);
					}
					sendWindowsToastPushMessage(message,
							device.getWindowsPushUri(),action);
					sendWindowsTilePushMessage(message,
							device.getWindowsPushUri());

				}
			}

		} catch (Exception ex) {
			LOG.error(ex);

		}

	}

	/**
	 * broadcast Message App Scenario Team
	 */
	@Override
	@Async
	public void broadcastMessageToTeam(String teamId, String message) {
		// Walks from the team to its roles, then to the role positions of the team's scenario, the
		// matching position and its assigned persons, and pushes to each person with a null
		// action, which broadcastMessageToPerson turns into ?action=MESSAGE.
		try {
			Team team = teamLogic.findById(teamId);
			if (team != null && team.getRoles() != null) {
				for (Role role : team.getRoles()) {
					// The criteria depend only on the team's scenario id, so the same role
					// positions are fetched again for each role and then filtered by role id
					// below.
					SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
					searchCriteria.setDependentId(team.getScenarioId());
					List<RolePosition> rolePositions = rolePositionLogic
							.find(searchCriteria);
					if (rolePositions != null) {
						for (RolePosition rolePosition : rolePositions) {

							// Only role positions whose role id equals the current role's id lead
							// to a push; StringUtils.equals also treats two null ids as equal.
							if (StringUtils.equals(role.getId(), rolePosition
									.getRole().getId())) {
								Position position = positionLogic
										.findById(rolePosition.getPosition()
												.getId(), false);
								// push message to all the devices related to
								// this person
								List<Person> persons = position.getAssignTo();
								// A person assigned to several matching positions is pushed to
								// once for each of those positions.
								for (Person person : persons) {
									// Called directly on this object rather than through the
									// Spring proxy, so @Async does not apply and each person's
									// push runs inside this task's thread.
									broadcastMessageToPerson(person.getId(),
											message, null);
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

	@Override
	@Async
	public void broadcastNotification(String message, String action) {
		// Unlike broadcastMessage, this uses findAllActiveWindowsDevices, sends the tile before
		// the toast, and passes the action to the toast unchanged, with no ?action= prefix and no
		// default.
		try {
			List<Licencee> devices = licenceeLogic
					.findAllActiveWindowsDevices(null);
			for (Licencee device : devices) {

				if (StringUtils.isNotEmpty(device.getWindowsPushUri())) {
					sendWindowsTilePushMessage(message,
							device.getWindowsPushUri());
					sendWindowsToastPushMessage(message,
							device.getWindowsPushUri(),action);
				}
			}

		} catch (Exception ex) {
			LOG.error(ex);
		}
	}

	/**
	 * Builds the toast payload: a fixed first line Bamboo, the XML-escaped message as the second
	 * line, and the action inserted as given as the parameter. For message A & B and action
	 * ?action=MESSAGE the body holds <wp:Text2>A &amp;
	 * B</wp:Text2><wp:Param>?action=MESSAGE</wp:Param>.
	 */
	private String generateToastMessage(String message,String ACTION) {
		String pushMessage = new StringBuilder()
				.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<wp:Notification xmlns:wp=\"WPNotification\">")
				.append("<wp:Toast>").append("<wp:Text1>Bamboo</wp:Text1>")
				.append("<wp:Text2>").append(StringEscapeUtils.escapeXml(message)).append("</wp:Text2>")
				.append("<wp:Param>").append(ACTION).append("</wp:Param>")
				.append("</wp:Toast>").append("</wp:Notification>").toString();
		return pushMessage;

	}

	/**
	 * Builds the tile payload, in which only the front title carries the XML-escaped message; the
	 * image, count and back elements are sent empty.
	 */
	private String generateTileMessage(String message) {
		String pushMessage = new StringBuilder()
				.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<wp:Notification xmlns:wp=\"WPNotification\">")
				.append("<wp:Tile>")
				.append("<wp:BackgroundImage></wp:BackgroundImage>")
				.append("<wp:Count></wp:Count>").append("<wp:Title>")
				.append(StringEscapeUtils.escapeXml(message)).append("</wp:Title>")
				.append("<wp:BackBackgroundImage></wp:BackBackgroundImage>")
				.append("<wp:BackTitle></wp:BackTitle>")
				.append("<wp:BackContent></wp:BackContent>")
				.append("</wp:Tile> ").append("</wp:Notification>")
				.toString();

		return pushMessage;

	}

	/**
	 * Posts the notification to the device push URI and checks the
	 * status headers of the response.
	 */
	private Boolean sendNotification(String message, String type,
			String windowsPhoneUri) {

		// Starts false and becomes true only when all three response headers match, so any
		// exception leaves it false.
		Boolean successfulMessageSend = false;
		HttpURLConnection con = null;
		try {

			URL url = new URL(windowsPhoneUri);

			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);

			// Connecting and reading each give up after 20 seconds, which surfaces as an exception
			// caught below.
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);

			con.setRequestProperty("Content-Type", "text/xml");

			if (StringUtils.equals(type, TOAST_NOTIFICATION)) {
				con.addRequestProperty("X-WindowsPhone-Target", "toast");
				con.addRequestProperty("X-NotificationClass", "2");

			} else if (StringUtils.equals(type, TILE_NOTIFICATION)) {
				con.addRequestProperty("X-WindowsPhone-Target", "token");
				con.addRequestProperty("X-NotificationClass", "1");

			}
			
			// The method and headers must be set before getOutputStream, which opens the
			// connection and starts the request.
			con.setRequestMethod("POST");

			// The body is encoded as UTF-8, matching the encoding named in the XML declaration;
			// closing the writer completes the request body.
			OutputStreamWriter writer = new OutputStreamWriter(
					con.getOutputStream(), "UTF-8");
			writer.write(message);
			writer.flush();
			writer.close();
			
		
			try {
				
					// Reading the response message makes the connection finish the request and
					// read the status line and headers before they are inspected.
					con.getResponseMessage();
					// getHeaderField ignores the case of the name, as HTTP does. A missing header
					// gives null and the send is reported as failed.
					String	xNotificationStatus = con.getHeaderField("X-NotificationStatus");
					String	xSubscriptionStatus = con.getHeaderField("X-SubscriptionStatus");
					String	xDeviceConnectionStatus = con.getHeaderField("X-DeviceConnectionStatus");
					
					// Each header is checked and logged on its own, so a failed send shows which
					// status differed.
					if (!StringUtils.equalsIgnoreCase(xNotificationStatus, HTTP_HEADER_NOTIFICATION_STATUS_EXPECTED)){
					
						LOG.error("Incorrect Windows Push Response for Notification. Received response header: " + xNotificationStatus);
					
					}
					
					if (!StringUtils.equalsIgnoreCase(xSubscriptionStatus, HTTP_HEADER_SUBSCRIPTION_STATUS_EXPECTED)){
						
						LOG.error("Incorrect Windows Push Response for Subscription. Received response header: " + xSubscriptionStatus);
					
					}

					if (!StringUtils.equalsIgnoreCase(xDeviceConnectionStatus, HTTP_HEADER_DEVICE_CONNECTION_STATUS_EXPECTED)){
						
						LOG.error("Incorrect Windows Push Response for Device Connection Status. Received response header: " + xDeviceConnectionStatus);
						
					}
						
					if (StringUtils.equalsIgnoreCase(xNotificationStatus, HTTP_HEADER_NOTIFICATION_STATUS_EXPECTED)
							&& StringUtils.equalsIgnoreCase(xSubscriptionStatus, HTTP_HEADER_SUBSCRIPTION_STATUS_EXPECTED)
							&&StringUtils.equalsIgnoreCase(xDeviceConnectionStatus, HTTP_HEADER_DEVICE_CONNECTION_STATUS_EXPECTED)) {
						
						successfulMessageSend = true;
					
					}
					
			} catch (Exception e) {
				// Failures while reading the response are printed and leave the result false; the
				// connection is still closed in finally.
				System.out.println("Input connection failed with code:"
						+ e.toString());
			}
		} catch (Throwable t) {
			// Any other failure, such as a malformed URI or a refused connection, returns false
			// after printing the stack trace.
			t.printStackTrace(System.out);
			return successfulMessageSend;
		} finally {
			// con is null only when the URL could not be parsed or opened.
			if (con != null) {
				con.disconnect();
			}
		}

		return successfulMessageSend;

	}
	
}
