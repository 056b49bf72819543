/*
 * Drives the running program end to end as the admin through Program.Browser, checking each
 * answer's status and body. Effects that leave the program are checked by polling the servers' log
 * files. Each test makes its own data group and people, with System.nanoTime() in their names, so
 * rows and log lines from earlier runs do not match. The helpers chain: person needs a data group
 * id, and Device.register needs a person, the registration email in smtp.log, a publish and the
 * API registration, in that order, before api can sign calls.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Push notifications, the mandatory and optional alerts, and the My Alert Button incidents that a
 * device raises. The device side goes through the API as a phone would: the person's registration
 * email (read from the SMTP sink's log), a publish (the admin's export, the API's import), device
 * registration with a Windows push address on the push stand-in, then the alert button.
 */
public class AlertsIT {

	/**
	 * One shared Jackson mapper, used only to read JSON answers.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	@Test
	public void pushNotificationsReachThePersonsAndEveryDevice() throws Exception {
		Program.Browser admin = signedIn();
		// Device.register publishes, so the API knows the person before any push is sent.
		Device device = Device.register(admin, dataGroup(admin, "Push"));

		// The nanoTime suffix makes the text unique, so waitForLog cannot be satisfied by a line
		// from an earlier run.
		String toPerson = "To the person " + System.nanoTime();
		Program.Response response = admin.post("/admin/notification/api/person-broadcast.json",
				"personId=" + device.personId + "&message=" + enc(toPerson));
		assertEquals(200, response.status);
		assertEquals("success", response.body);
		// waitForLog polls push.log for up to 20 s. The message is looked for inside the wp:Text2
		// element of the Windows toast body.
		assertTrue(Servers.waitForLog("push.log", "<wp:Text2>" + toPerson + "</wp:Text2>"));
		// The request path carries the device's channel, which ties this push to the address
		// registered in Device.register.
		assertTrue(Servers.log("push.log").contains("POST /windows/" + device.channel));

		// The header's form: GET with the message, answered as text.
		String toAll = "To everyone " + System.nanoTime();
		response = admin.get("/admin/notification/broadcast.html?message=" + enc(toAll));
		assertEquals(200, response.status);
		assertEquals("The notification was sent.", response.body);
		assertTrue(Servers.waitForLog("push.log", "<wp:Text2>" + toAll + "</wp:Text2>"));

		// A team without members reaches nobody but is still accepted.
		response = admin.post("/admin/notification/api/team-broadcast.json", "teamId=&message=" + enc(toAll));
		assertEquals(200, response.status);
		assertEquals("success", response.body);
	}

	@Test
	public void pushNotificationsNeedAMessage() throws Exception {
		Program.Browser admin = signedIn();
		// '+' decodes to a single space, so a blank message is refused as well as an empty one.
		// Refusals answer 404 with a JSON errorMessage.
		Program.Response response = admin.post("/admin/notification/api/person-broadcast.json", "personId=x&message=+");
		assertEquals(404, response.status);
		assertTrue(response.body, response.body.contains("\"errorMessage\":\"Message is required.\""));
		response = admin.post("/admin/notification/api/team-broadcast.json", "teamId=x&message=");
		assertEquals(404, response.status);
		assertTrue(response.body, response.body.contains("Message is required."));
	}

	@Test
	public void mandatoryAlertChoosesWhoIsAlerted() throws Exception {
		Program.Browser admin = signedIn();
		String dataGroupId = dataGroup(admin, "Mandatory");
		String last = "Mandatory" + System.nanoTime();
		String personId = person(admin, "Mia", last, dataGroupId);

		Program.Response response = admin.get("/admin/mandatory-alert/edit.html");
		assertEquals(200, response.status);
		assertTrue(response.body.contains("name=\"mandatoryAlert\""));

		// The mandatoryAlert parameter names the alert being edited, and assignTo carries the
		// ticked person id.
		response = admin.post("/admin/mandatory-alert/edit.html",
				"mandatoryAlert=mandatory&mandatoryAlert.assignTo=" + personId);
		assertEquals(200, response.status);
		assertTrue(response.body.contains("The mandatory alert has been saved."));
		// The saved person comes back ticked on the same page, and a fresh GET shows the person by
		// first and last name.
		assertTrue(response.body.contains("value=\"" + personId + "\" checked"));
		assertTrue(admin.get("/admin/mandatory-alert/edit.html").body.contains("Mia " + last));

		// Nobody ticked clears the list, and the page says nobody is alerted.
		response = admin.post("/admin/mandatory-alert/edit.html", "mandatoryAlert=mandatory");
		assertTrue(response.body.contains("Nobody is assigned to the mandatory alert."));
		// The id no longer appears anywhere on the page, which shows the assignment was removed
		// and not just unticked.
		assertFalse(admin.get("/admin/mandatory-alert/edit.html").body.contains(personId));
	}

	@Test
	public void optionalAlertsAreListedCreatedEditedRenamedAndDeleted() throws Exception {
		Program.Browser admin = signedIn();
		String dataGroupId = dataGroup(admin, "Optional");
		String personId = person(admin, "Otto", "Optional" + System.nanoTime(), dataGroupId);
		String name = "Night shift " + System.nanoTime();

		assertEquals(200, admin.get("/admin/optional-alert/list.html").status);
		// The create answer is an HTML page, so the new alert's id is looked up by name in
		// list.json afterwards.
		Program.Response response = admin.post("/admin/optional-alert/new.html", "optionalAlert.name=" + enc(name)
				+ "&optionalAlert.dataGroups=" + dataGroupId + "&optionalAlert.assignTo=" + personId);
		assertEquals(200, response.status);
		assertTrue(response.body.contains("The optional alert has been saved."));
		String id = idOf(admin.get("/admin/optional-alert/api/list.json").body, name);
		assertNotNull(id);

		response = admin.get("/admin/optional-alert/edit.html?optionalAlert=" + id);
		assertEquals(200, response.status);
		assertTrue(response.body.contains("value=\"" + name + "\""));
		assertTrue(response.body.contains("value=\"" + personId + "\" checked"));

		// A successful edit shows the list; the unticked person is dropped.
		String edited = name + " edited";
		// _optionalAlert.assignTo=on is the Spring checkbox marker: it tells binding the field was
		// on the form, so sending no assignTo values binds an empty list.
		response = admin.post("/admin/optional-alert/edit.html", "optionalAlert=" + id + "&optionalAlert.name="
				+ enc(edited) + "&optionalAlert.dataGroups=" + dataGroupId + "&_optionalAlert.assignTo=on");
		assertEquals(200, response.status);
		assertTrue(response.body.contains("id=\"optional-alerts\""));
		assertTrue(admin.get("/admin/optional-alert/edit.html?optionalAlert=" + id).body.contains("value=\"" + edited + "\""));
		assertFalse(admin.get("/admin/optional-alert/edit.html?optionalAlert=" + id).body.contains(personId));

		String renamed = name + " renamed";
		response = admin.post("/admin/optional-alert/api/rename.json", "fromOptionalAlertId=" + id
				+ "&optionalAlert.name=" + enc(renamed));
		assertEquals(200, response.status);
		// The rename keeps the id: the same id is now found under the new name.
		assertEquals(id, idOf(admin.get("/admin/optional-alert/api/list.json").body, renamed));

		response = admin.post("/admin/optional-alert/api/delete.json", "optionalAlert=" + id);
		assertEquals(200, response.status);
		// After the delete, the renamed row is gone from the list, so idOf gives null.
		assertEquals(null, idOf(admin.get("/admin/optional-alert/api/list.json").body, renamed));
	}

	@Test
	public void optionalAlertRules() throws Exception {
		Program.Browser admin = signedIn();
		String alertGroup = dataGroup(admin, "Alerted");
		String otherGroup = dataGroup(admin, "Other");
		String last = "Outsider" + System.nanoTime();
		String outsider = person(admin, "Oscar", last, otherGroup);

		// A name of '+' is a single space and is refused as missing.
		Program.Response response = admin.post("/admin/optional-alert/new.html",
				"optionalAlert.name=+&optionalAlert.dataGroups=" + alertGroup);
		assertTrue(response.body.contains("Name is required."));

		// Everyone alerted must share a data group of the alert.
		String name = "Outsiders " + System.nanoTime();
		response = admin.post("/admin/optional-alert/new.html", "optionalAlert.name=" + enc(name)
				+ "&optionalAlert.dataGroups=" + alertGroup + "&optionalAlert.assignTo=" + outsider);
		assertTrue(response.body.contains("Oscar " + last + " is not in any data group of this optional alert."));
		assertEquals(null, idOf(admin.get("/admin/optional-alert/api/list.json").body, name));

		// A rename to nothing is refused, and the alert keeps its name.
		admin.post("/admin/optional-alert/new.html", "optionalAlert.name=" + enc(name) + "&optionalAlert.dataGroups=" + alertGroup);
		String id = idOf(admin.get("/admin/optional-alert/api/list.json").body, name);
		// A blank rename answers 404 with the error, and the list still shows the old name under
		// the same id.
		response = admin.post("/admin/optional-alert/api/rename.json", "fromOptionalAlertId=" + id + "&optionalAlert.name=+");
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Name is required."));
		assertEquals(id, idOf(admin.get("/admin/optional-alert/api/list.json").body, name));
		admin.post("/admin/optional-alert/api/delete.json", "optionalAlert=" + id);
	}

	@Test
	public void myAlertButtonIncidentsFromADevice() throws Exception {
		Program.Browser admin = signedIn();
		String dataGroupId = dataGroup(admin, "Incident");
		// A device's button is enabled while any optional alert exists.
		String alertName = "Incident alert " + System.nanoTime();
		admin.post("/admin/optional-alert/new.html", "optionalAlert.name=" + enc(alertName) + "&optionalAlert.dataGroups=" + dataGroupId);
		Device device = Device.register(admin, dataGroupId);

		// activate is sent as a device call, signed with the device token.
		String answer = device.api("POST", "/api/my-alert-button", "action=activate");
		assertTrue(answer, answer.contains("\"activated\":true"));

		// The incident reaches the admin through the shared device repository.
		Map<String, Object> incident = null;
		// Polls list.json up to 40 times, 500 ms apart (about 20 s). It filters by the device's
		// unique last name and picks the row by person id.
		for (int i = 0; i < 40 && incident == null; i++) {
			for (Map<String, Object> row : list(admin.get("/admin/my-alert-button/api/list.json?searchField=" + device.lastName).body)) {
				if (device.personId.equals(row.get("personId"))) {
					incident = row;
				}
			}
			if (incident == null) {
				Thread.sleep(500);
			}
		}
		assertNotNull("the incident never reached the admin", incident);
		assertEquals("Activated", incident.get("status"));
		// This incident id drives every later call: notes, status and message.
		String id = (String) incident.get("id");

		Program.Response page = admin.get("/admin/my-alert-button/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("id=\"incidents\""));
		// Only the status of the paged, sorted call is checked; its rows are not inspected.
		Program.Response paged = admin.get("/admin/my-alert-button/api/list.json?page=1&per_page=5&sortBy=timestampFormatted&sortDir=desc");
		assertEquals(200, paged.status);

		// A new incident already has one note, Activated. Notes are read with myalertbutton.id but
		// added with myAlertButtonId.
		assertTrue(admin.get("/admin/my-alert-button/api/notes.json?myalertbutton.id=" + id).body.contains("\"note\":\"Activated\""));
		String note = "Called back " + System.nanoTime();
		Program.Response response = admin.post("/admin/my-alert-button/api/notes.json", "myAlertButtonId=" + id + "&myAlertNote.note=" + enc(note));
		assertEquals(200, response.status);
		assertTrue(admin.get("/admin/my-alert-button/api/notes.json?myalertbutton.id=" + id).body.contains(note));
		response = admin.post("/admin/my-alert-button/api/notes.json", "myAlertButtonId=" + id + "&myAlertNote.note=");
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Message is required."));

		response = admin.post("/admin/my-alert-button/api/status.json", "myAlertButtonId=" + id + "&status=Contacted");
		assertEquals(200, response.status);
		assertTrue(admin.get("/admin/my-alert-button/api/list.json?searchField=" + device.lastName).body.contains("\"status\":\"Contacted\""));
		// 'Much too long' is 13 characters, one over the 12 allowed, so it is refused; 'Contacted'
		// (9) passed above.
		response = admin.post("/admin/my-alert-button/api/status.json", "myAlertButtonId=" + id + "&status=Much+too+long");
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Status must not be longer than 12 characters."));

		String message = "Help is coming " + System.nanoTime();
		// The message goes out as a push to the device and is found in push.log like the
		// broadcasts.
		response = admin.post("/admin/my-alert-button/api/send-message.json", "personId=" + device.personId + "&message=" + enc(message));
		assertEquals(200, response.status);
		assertTrue(Servers.waitForLog("push.log", "<wp:Text2>" + message + "</wp:Text2>"));
		response = admin.post("/admin/my-alert-button/api/send-message.json", "personId=" + device.personId + "&message=");
		assertEquals(404, response.status);
		assertTrue(response.body, response.body.contains("Message is required."));

		// The .xls export is read as text; the person's last name and the added note must both
		// show in it.
		response = admin.get("/admin/my-alert-button/api/export.xls");
		assertEquals(200, response.status);
		assertTrue(response.body.contains(device.lastName));
		assertTrue(response.body.contains(note));

		// The device's deactivation closes it.
		device.api("POST", "/api/my-alert-button", "action=deactivate&note=safe");
	}

	// ------------------------------------------------------------------------------------------
	// Shared steps (also used by LocationIT)
	// ------------------------------------------------------------------------------------------

	static Program.Browser signedIn() throws Exception {
		// Fails the test at once if the admin sign-in is refused.
		Program.Browser browser = Program.get().browser();
		assertTrue(browser.signIn("admin", "password"));
		return browser;
	}

	static String enc(String text) throws IOException {
		// UTF-8 URL encoding turns spaces into '+', and keeps '&' or '=' inside a value from
		// splitting the form.
		return URLEncoder.encode(text, "UTF-8");
	}

	/** A new data group; its id. */
	static String dataGroup(Program.Browser admin, String prefix) throws Exception {
		// Read and write are both granted on the new group, and its name gets a nanoTime suffix.
		Program.Response response = admin.post("/admin/data-group/api/save.json",
				"dataGroup.name=" + prefix + System.nanoTime() + "&dataGroup.read=true&dataGroup.write=true");
		assertEquals(response.body, 200, response.status);
		// The save answer is a JSON object, and its id field is the group id.
		return (String) JSON.readValue(response.body, Map.class).get("id");
	}

	/** A new person in the data group, with the email first.last@example.com; the person's id. */
	static String person(Program.Browser admin, String first, String last, String dataGroupId) throws Exception {
		// The email is lower-cased here so it matches the listed email exactly in the loop below.
		String email = (first + "." + last + "@example.com").toLowerCase();
		admin.post("/admin/person/new.html", "person.firstName=" + first + "&person.lastName=" + last + "&person.email="
				+ enc(email) + "&person.statusCode=active&person.dataGroups=" + dataGroupId);
		// The create is an HTML post, so the person is found by searching list.json for the last
		// name (50 rows per page) and matching the email.
		for (Map<String, Object> row : list(admin.get("/admin/person/api/list.json?per_page=50&searchField=" + last).body)) {
			if (email.equals(row.get("email"))) {
				return (String) row.get("id");
			}
		}
		// fail throws AssertionError, so the null return is never reached.
		fail("the person " + email + " was not saved");
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(String json) throws IOException {
		// An answer is either a bare JSON array or an object whose items field holds the rows;
		// both give the same list.
		Object value = JSON.readValue(json, Object.class);
		return (List<Map<String, Object>>) (value instanceof Map ? ((Map<String, Object>) value).get("items") : value);
	}

	/** The id of the row with this name in a list answer, or null. */
	static String idOf(String json, String name) throws IOException {
		// Rows are compared by exact name, and the first match's id is returned; no match gives
		// null.
		for (Map<String, Object> row : list(json)) {
			if (name.equals(row.get("name"))) {
				return (String) row.get("id");
			}
		}
		return null;
	}

	/**
	 * A person with a registered phone: saved in the admin, sent the registration email, published to
	 * the API, registered there as a Windows phone whose push address is a channel of the push
	 * stand-in.
	 */
	static final class Device {
		final String personId;
		final String lastName;
		final String email;
		/** The person's token from the registration email; also the person's XMPP password. */
		final String personToken;
		final String deviceId;
		final String channel;
		/**
		 * Not final: register sets it from the API's answer after the person token has been used.
		 */
		String deviceToken;

		private Device(String personId, String lastName, String email, String personToken) {
			this.personId = personId;
			this.lastName = lastName;
			this.email = email;
			this.personToken = personToken;
			// The device id and channel both derive from the unique last name: Device123 gives
			// device-Device123 and channel-Device123.
			this.deviceId = "device-" + lastName;
			this.channel = "channel-" + lastName;
		}

		static Device register(Program.Browser admin, String dataGroupId) throws Exception {
			String last = "Device" + System.nanoTime();
			String personId = person(admin, "Dana", last, dataGroupId);
			String email = ("dana." + last + "@example.com").toLowerCase();
			// Asks the admin to send the registration email (REG_EMAIL) to this one person, with
			// an empty message.
			Program.Response response = admin.post("/admin/person/api/bulk-send.json",
					"bulkSendList=" + personId + "&msgType=REG_EMAIL&message=");
			assertEquals(response.body, 200, response.status);
			// The token is taken from the link in smtp.log: the quoted email, then &token= and a
			// run of letters, digits, '+', '/' and '='.
			Pattern link = Pattern.compile("email=" + Pattern.quote(email) + "&token=([A-Za-z0-9+/=]+)");
			// Polls until the link appears; the log is then read again, and the first match gives
			// the token.
			assertTrue("no registration email for " + email, Servers.waitForLog("smtp.log", link.pattern(), true));
			Matcher matcher = link.matcher(Servers.log("smtp.log"));
			assertTrue(matcher.find());
			Device device = new Device(personId, last, email, matcher.group(1));

			// The publish runs before the registration, giving the API the person just saved in
			// the admin.
			publish();
			// Registration is signed with the person token from the email, and the answer's
			// deviceSecureToken signs each later api call.
			String registration = device.call("GET", "/api/register?eulaAccepted=true&clientType=windowsphone&deviceName=Phone",
					null, device.personToken);
			Matcher token = Pattern.compile("\"deviceSecureToken\":\"([^\"]+)\"").matcher(registration);
			assertTrue(registration, token.find());
			device.deviceToken = token.group(1);
			// The push address points at the local push server's /windows/ path with this device's
			// channel, which is what the push tests look for in push.log.
			String push = device.api("GET", "/api/notification/register?windowsPushUri="
					+ enc("http://127.0.0.1:7070/windows/" + device.channel), null);
			assertTrue(push, push.contains("\"success\":true"));
			return device;
		}

		/** A device request to the API, signed with the device's token. */
		String api(String method, String path, String form) throws IOException {
			return call(method, path, form, deviceToken);
		}

		private String call(String method, String path, String form, String token) throws IOException {
			// The identity goes as form or query values: the email, the device id, and an
			// Authorization value of 'Basic ' plus the token, URL-encoded.
			String identity = "email=" + enc(email) + "&deviceId=" + deviceId + "&Authorization=" + enc("Basic " + token);
			Program.Browser phone;
			try {
				// Checked exceptions from getting a browser are wrapped in IOException to fit this
				// method's signature.
				phone = Program.get().browser();
			} catch (Exception e) {
				throw new IOException(e);
			}
			// GET appends the identity to the query with '?' or '&' as the path needs. Other
			// methods send it in the body, after any given form fields.
			Program.Response response = "GET".equals(method)
					? phone.get(path + (path.contains("?") ? "&" : "?") + identity)
					: phone.send(method, path, form == null ? identity : form + "&" + identity);
			assertEquals(response.body, 200, response.status);
			return response.body;
		}
	}

	/** Publishes the admin's content to the API: the admin's export, then the API's import. */
	static void publish() throws Exception {
		Program.Browser anyone = Program.get().browser();
		// Export, then import; each answer must contain PUBLISH_SUCCESS, and no sign-in is made
		// for either.
		assertTrue(anyone.get("/admin/publish/api/export.json").body.contains("PUBLISH_SUCCESS"));
		assertTrue(anyone.get("/api/publish/import").body.contains("PUBLISH_SUCCESS"));
	}

	/**
	 * The logs of the local servers (servers/start.sh): $BAMBOO_SERVERS_DIR, or target/servers of
	 * the project, found upwards from the working directory.
	 */
	static final class Servers {

		static File dir() {
			// BAMBOO_SERVERS_DIR wins when it is set and not empty; the directory is not checked.
			String configured = System.getenv("BAMBOO_SERVERS_DIR");
			if (configured != null && !configured.isEmpty()) {
				return new File(configured);
			}
			// Otherwise walks from the working directory up to the root and takes the first
			// target/servers that holds push.log.
			for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
				File servers = new File(dir, "target/servers");
				if (new File(servers, "push.log").exists()) {
					return servers;
				}
			}
			throw new IllegalStateException("no target/servers with the servers' logs; set BAMBOO_SERVERS_DIR");
		}

		static String log(String name) throws IOException {
			// The whole log is read again on each call and decoded as UTF-8.
			return new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8);
		}

		static boolean waitForLog(String name, String text) throws Exception {
			// The text is quoted, so characters such as '<', '/' or '.' in a message match
			// literally.
			return waitForLog(name, Pattern.quote(text), true);
		}

		/** Waits up to 20 s for the pattern to show in the log. */
		static boolean waitForLog(String name, String pattern, boolean regex) throws Exception {
			Pattern compiled = Pattern.compile(pattern);
			// 80 tries, 250 ms apart, make the 20 s limit. Each try rereads the whole file and
			// searches all of it, so earlier lines match too.
			for (int i = 0; i < 80; i++) {
				if (compiled.matcher(log(name)).find()) {
					return true;
				}
				Thread.sleep(250);
			}
			// Gives false rather than throwing, so callers assert on the result.
			return false;
		}
	}
}
