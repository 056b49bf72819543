/*
 * Drives the location screens end to end through a signed-in admin browser: Locate My Team
 * profiles with their geofences, the reverse-geocode answer, and Locate My People requests. The
 * location requests are checked by logging in to the local XMPP server as the registered device's
 * person and reading the messages that arrive. Each test makes its own data group and gives names
 * a System.nanoTime() suffix, so repeated runs do not match each other's records. The shared
 * helpers come from AlertsIT. The last test also answers as the phone and polls the list until the
 * reported position shows up.
 */
package au.com.priritra.bamboo;

import static au.com.priritra.bamboo.AlertsIT.dataGroup;
import static au.com.priritra.bamboo.AlertsIT.enc;
import static au.com.priritra.bamboo.AlertsIT.idOf;
import static au.com.priritra.bamboo.AlertsIT.list;
import static au.com.priritra.bamboo.AlertsIT.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/**
 * Locate My Team profiles and their geofences, and Locate My People: last locations, reverse
 * geocoding through the geocoder stand-in, and location requests to the devices over XMPP (the
 * test logs in to the XMPP server as the person's phone, as the app would).
 */
public class LocationIT {

	/**
	 * Body shared by create and edit: a profile enabled from day 0, tracking 30 minutes between
	 * 9:00am and 5:30pm on Mondays, tied to one data group. The edit test swaps 5:30pm for 6:00pm
	 * by plain text replacement, so that literal must stay in this string.
	 */
	private static String profileForm(String name, String dataGroupId) throws Exception {
		return "locateMyTeamProfile.name=" + enc(name) + "&locateMyTeamProfile.enabled=true"
				+ "&locateMyTeamProfile.startTrackingAfterDays=0&locateMyTeamProfile.trackForMins=30"
				+ "&locateMyTeamProfile.trackHourStart=9:00am&locateMyTeamProfile.trackHourEnd=5:30pm"
				+ "&locateMyTeamProfile.mondayEnabled=true&locateMyTeamProfile.dataGroups=" + dataGroupId;
	}

	@Test
	public void profilesAndTheirGeofences() throws Exception {
		Program.Browser admin = signedIn();
		String dataGroupId = dataGroup(admin, "Team");
		// The later lookups hand the list JSON and this name to idOf, so a unique name keeps them
		// from matching some other profile.
		String name = "Field crew " + System.nanoTime();

		assertEquals(200, admin.get("/admin/locate-my-team-profile/list.html").status);
		assertEquals(200, admin.get("/admin/locate-my-team-profile/new.html").status);
		Program.Response response = admin.post("/admin/locate-my-team-profile/new.html", profileForm(name, dataGroupId));
		assertEquals(200, response.status);
		assertTrue(response.body, response.body.contains("The profile has been saved."));
		String id = idOf(admin.get("/admin/locate-my-team-profile/api/list.json").body, name);
		assertNotNull(id);

		response = admin.get("/admin/locate-my-team-profile/edit.html?locateMyTeamProfile=" + id);
		assertEquals(200, response.status);
		assertTrue(response.body.contains("value=\"" + name + "\""));
		assertTrue(response.body.contains("value=\"5:30pm\""));

		// A successful edit shows the list.
		String edited = name + " edited";
		// The edit form carries the profile id as locateMyTeamProfile ahead of the same fields.
		// Success is shown by the list page's profiles table, not by a message, and the reload
		// checks the new name and the 6:00pm end.
		response = admin.post("/admin/locate-my-team-profile/edit.html", "locateMyTeamProfile=" + id + "&"
				+ profileForm(edited, dataGroupId).replace("5:30pm", "6:00pm"));
		assertTrue(response.body.contains("id=\"profiles\""));
		response = admin.get("/admin/locate-my-team-profile/edit.html?locateMyTeamProfile=" + id);
		assertTrue(response.body.contains("value=\"" + edited + "\""));
		assertTrue(response.body.contains("value=\"6:00pm\""));

		// Geofences, from the profile's page.
		assertTrue(response.body.contains("geofence.locateMyTeamProfileId=" + id));
		// The profile's edit page links to a new-geofence form preset with the profile id, and
		// that form shows the edited profile name.
		response = admin.get("/admin/geofence/new.html?geofence.locateMyTeamProfileId=" + id);
		assertEquals(200, response.status);
		assertTrue(response.body.contains(edited));
		String zone = "Depot " + System.nanoTime();
		response = admin.post("/admin/geofence/new.html", "geofence.locateMyTeamProfileId=" + id + "&geofence.name="
				+ enc(zone) + "&geofence.latitude=-33.8568&geofence.longitude=151.2153&geofence.radiusInMeters=250");
		assertTrue(response.body, response.body.contains("The geofence has been saved."));
		// Geofences are listed per profile, with the profile id sent as
		// searchCriteria.dependentId.
		String geofences = "/admin/geofence/api/list.json?searchCriteria.dependentId=" + id;
		String geofenceId = idOf(admin.get(geofences).body, zone);
		assertNotNull(geofenceId);

		response = admin.get("/admin/geofence/edit.html?geofence=" + geofenceId);
		assertEquals(200, response.status);
		assertTrue(response.body.contains("value=\"-33.8568\""));
		response = admin.post("/admin/geofence/edit.html", "geofence=" + geofenceId + "&geofence.locateMyTeamProfileId=" + id
				+ "&geofence.name=" + enc(zone) + "&geofence.latitude=-33.8568&geofence.longitude=151.2153&geofence.radiusInMeters=500");
		assertTrue(response.body.contains("The geofence has been saved."));
		// The profile has a single geofence, so row 0 is the edited one. Its radius comes back as
		// a JSON number, changed from 250 to 500.
		Map<String, Object> row = list(admin.get(geofences).body).get(0);
		assertEquals(500, ((Number) row.get("radiusInMeters")).intValue());

		String renamedZone = zone + " renamed";
		// A rename keeps the record: the new name maps to the same geofence id, and after the
		// delete the profile's list is empty.
		assertEquals(200, admin.post("/admin/geofence/api/rename.json", "fromGeofenceId=" + geofenceId + "&geofence.name="
				+ enc(renamedZone)).status);
		assertEquals(geofenceId, idOf(admin.get(geofences).body, renamedZone));
		assertEquals(200, admin.post("/admin/geofence/api/delete.json", "geofence=" + geofenceId).status);
		assertTrue(list(admin.get(geofences).body).isEmpty());

		String renamed = name + " renamed";
		// Renaming the profile keeps its id. After the delete, idOf finds nothing under the new
		// name.
		assertEquals(200, admin.post("/admin/locate-my-team-profile/api/rename.json", "fromLocateMyTeamProfileId=" + id
				+ "&locateMyTeamProfile.name=" + enc(renamed)).status);
		assertEquals(id, idOf(admin.get("/admin/locate-my-team-profile/api/list.json").body, renamed));
		assertEquals(200, admin.post("/admin/locate-my-team-profile/api/delete.json", "locateMyTeamProfile=" + id).status);
		assertNull(idOf(admin.get("/admin/locate-my-team-profile/api/list.json").body, renamed));
	}

	@Test
	public void profileAndGeofenceRules() throws Exception {
		Program.Browser admin = signedIn();
		String dataGroupId = dataGroup(admin, "Rules");
		// Every field is invalid. '+' in a form body decodes to a space, so the name is blank. 100
		// is past the 0 to 99 day range, and 0 minutes is refused. '9:30 am' has a space before am
		// and '5pm' has no minutes, against the h:mm form. All five messages must appear on the
		// returned page.
		Program.Response response = admin.post("/admin/locate-my-team-profile/new.html", "locateMyTeamProfile.name=+"
				+ "&locateMyTeamProfile.startTrackingAfterDays=100&locateMyTeamProfile.trackForMins=0"
				+ "&locateMyTeamProfile.trackHourStart=" + enc("9:30 am") + "&locateMyTeamProfile.trackHourEnd=5pm"
				+ "&locateMyTeamProfile.dataGroups=" + dataGroupId);
		assertTrue(response.body.contains("Name is required."));
		assertTrue(response.body.contains("Invalid or too long: Start tracking after (days, 0 to 99)."));
		assertTrue(response.body.contains("Invalid or too long: Track for (minutes)."));
		assertTrue(response.body.contains("Invalid or too long: Tracking start time (h:mm with am or pm, for example 9:30am)."));
		assertTrue(response.body.contains("Invalid or too long: Tracking end time"));

		String name = "Rules " + System.nanoTime();
		admin.post("/admin/locate-my-team-profile/new.html", profileForm(name, dataGroupId));
		String id = idOf(admin.get("/admin/locate-my-team-profile/api/list.json").body, name);
		// A blank rename is refused with status 404 and the message in the body.
		response = admin.post("/admin/locate-my-team-profile/api/rename.json", "fromLocateMyTeamProfileId=" + id
				+ "&locateMyTeamProfile.name=+");
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Name is required."));

		// A geofence with an empty name is refused and nothing is stored for the profile. The
		// profile is then deleted so the test leaves none behind.
		response = admin.post("/admin/geofence/new.html", "geofence.locateMyTeamProfileId=" + id + "&geofence.name=");
		assertTrue(response.body.contains("Zone name is required."));
		assertTrue(list(admin.get("/admin/geofence/api/list.json?searchCriteria.dependentId=" + id).body).isEmpty());
		admin.post("/admin/locate-my-team-profile/api/delete.json", "locateMyTeamProfile=" + id);
	}

	@Test
	public void reverseGeocodingTakesLongitudeAndLatitude() throws Exception {
		Program.Browser admin = signedIn();
		// The request sends longitude before latitude. The answer is a JSON object holding a
		// single address string.
		Program.Response response = admin.post("/admin/locate-my-people/api/reverse-geocode.json",
				"longitude=151.2153&latitude=-33.8568");
		assertEquals(200, response.status);
		assertEquals("{\"address\":\"Bennelong Point, Sydney NSW 2000, Australia\"}", response.body);
		// Nowhere near a known place: no address.
		response = admin.post("/admin/locate-my-people/api/reverse-geocode.json", "longitude=0&latitude=0");
		assertEquals("{\"address\":\"\"}", response.body);
	}

	@Test
	public void locateMyPeopleAsksTheDevicesForTheirLocation() throws Exception {
		Program.Browser admin = signedIn();
		String dataGroupId = dataGroup(admin, "Locate");
		// Only data groups with an enabled Locate My Team profile are asked.
		admin.post("/admin/locate-my-team-profile/new.html", profileForm("Locate " + System.nanoTime(), dataGroupId));
		// Registers a device in the data group. Its email, person token and last name are used
		// below to log in to XMPP and to search the location list.
		AlertsIT.Device device = AlertsIT.Device.register(admin, dataGroupId);

		Program.Response page = admin.get("/admin/locate-my-people/locate.html");
		assertEquals(200, page.status);
		// The new data group must be among the page's choices.
		assertTrue(page.body.contains("value=\"" + dataGroupId + "\""));

		// The phone is online on the XMPP server, as the person (the password is the person's token).
		String domain = device.email.substring(device.email.indexOf('@') + 1);
		// 5222 is the usual XMPP client port. The disabled security mode means the connection is
		// made without TLS.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, domain);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection phone = new XMPPConnection(config);
		phone.connect();
		try {
			// Logs in with the resource name phone. The login must succeed before any request is
			// sent, or there is no session for the messages to reach.
			phone.login(device.email.substring(0, device.email.indexOf('@')), device.personToken, "phone");
			// Only Message packets are queued. The collector must exist before the requests, since
			// it gathers only packets that arrive after it is made.
			PacketCollector inbox = phone.createPacketCollector(new PacketTypeFilter(Message.class));

			// ask retries until a message arrives. A plain request carries action=requestLocation
			// with the subject location; an emergency request carries
			// action=emergencyRequestLocation.
			Message request = ask(admin, inbox, "request-location.json", dataGroupId);
			assertTrue(request.getBody(), request.getBody().startsWith("action=requestLocation&"));
			assertEquals("location", request.getSubject());

			Message emergency = ask(admin, inbox, "emergency-request-location.json", dataGroupId);
			assertTrue(emergency.getBody(), emergency.getBody().startsWith("action=emergencyRequestLocation&"));

			// The phone answers with where it is; the console keeps it as the person's last location.
			Message answer = new Message(emergency.getFrom());
			answer.setBody("latitude=-33.8568&longitude=151.2153");
			phone.sendPacket(answer);
		} finally {
			// The connection is closed even when an assertion fails, so a failed run leaves no
			// session open as this person.
			phone.disconnect();
		}

		// The last locations: every data group the user may see, or the chosen ones.
		Program.Response locations = admin.get("/admin/locate-my-people/api/list.json");
		// The first read uses no criteria and only has to be a JSON array.
		assertEquals(200, locations.status);
		assertTrue(locations.body.startsWith("["));
		// The reply is stored out of this test's control, so the list is polled up to 50 times,
		// 100 ms apart (about 5 seconds). Each poll narrows by data group and the device's last
		// name. The final assertion prints the body if the latitude never appears.
		for (int i = 0; i < 50 && !locations.body.contains("151.2153"); i++) {
			Thread.sleep(100);
			locations = admin.post("/admin/locate-my-people/api/list.json", "searchCriteria.dataGroups=" + dataGroupId
					+ "&searchCriteria.searchField=" + device.lastName);
		}
		assertTrue(locations.body, locations.body.contains("\"latitude\":\"-33.8568\""));
	}

	/**
	 * Asks the devices of the data group for their location and waits for the message to reach
	 * the phone. The console logs in again by itself, at most once a minute, when its XMPP session
	 * was lost (another program signed in as the console), so a failed ask is tried again for a
	 * little over a minute.
	 */
	private static Message ask(Program.Browser admin, PacketCollector inbox, String path, String dataGroupId) throws Exception {
		// The deadline is 80 seconds, a little over the one-minute re-login period. A round whose
		// post succeeds but gets no message lasts about 15 seconds: a 10-second wait plus a
		// 5-second sleep. A refused post costs only the sleep.
		long until = System.currentTimeMillis() + 80000;
		while (System.currentTimeMillis() < until) {
			Program.Response response = admin.post("/admin/locate-my-people/" + path, "searchCriteria.dataGroups=" + dataGroupId);
			if (response.status == 200) {
				// A 200 answer must be the plain body success. Any other status is retried after
				// the sleep.
				assertEquals("success", response.body);
				Message message = (Message) inbox.nextResult(10000);
				if (message != null) {
					return message;
				}
			}
			Thread.sleep(5000);
		}
		// Reached only when no message arrived before the deadline. The path names which request
		// failed.
		throw new AssertionError("the phone was never asked for its location (" + path + ")");
	}
}
