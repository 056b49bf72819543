/*
 * Integration tests for the API the phones call, run against the server through the Program
 * harness. The setup runs once: the admin saves a global SMS account and creates a data group, an
 * office and two people in it. Kim has a mobile number and is assigned an optional alert; Pat gets
 * a registered phone after a publish. The static fields keep these for every test. Most tests call
 * the API as Pat's Phone, which adds email, deviceId and the device token to each request, then
 * check the answer body or the admin's view of the same data. The helpers at the end build forms,
 * pull ids out of JSON with regular expressions, create groups and people, and upload or fetch app
 * files over HttpURLConnection.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phones' API around the device itself, as the app calls it: registration with the token of
 * the registration e-mail, push registration, the device filter's errors, My Alert Button, audit,
 * the publish endpoints and the app download. The content lists are in {@link ContentApiIT}.
 */
public class DeviceApiIT {

	/**
	 * A Jackson 1 mapper, used only to read answers into maps and lists; requests are built as
	 * strings.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private static Program.Browser admin;
	/**
	 * Set once in the setup from System.nanoTime(); it is added to names, e-mails, device ids and
	 * bundle ids so each run's records differ and can be found by text.
	 */
	private static long unique;
	private static String dataGroupId;
	/** The person whose phone calls the API. */
	private static Phone pat;
	/** A second person of the same group: assigned to the optional alert, with a mobile number. */
	private static String kimId;
	private static String kimEmail;
	private static String kimMobile;

	@BeforeClass
	public static void personWithAPhone() throws Exception {
		admin = Program.get().browser();
		assertTrue(admin.signIn("admin", "password"));
		unique = System.nanoTime();
		// the SMS stand-in sends only for a MessageMedia account of the global configuration
		admin.post("/admin/configuration/edit.html", form("configuration", "global",
				"configuration.messageMediaUsername", "phones", "configuration.messageMediaPassword", "secret"));
		// The admin signs in again after the configuration save, as person also does after each
		// new person, before more admin calls.
		assertTrue(admin.signIn("admin", "password"));
		dataGroupId = dataGroup(admin, "Phones " + unique);
		// id() takes the first string "id" in the save answer, which is the office's.
		String office = id(admin.post("/admin/office/api/save.json", form("office.name", "Phone office " + unique,
				"office.address", "Sydney", "office.latitude", "-33.85", "office.longitude", "151.21",
				"office.dataGroups", dataGroupId)).body);

		kimEmail = "kim" + unique + "@example.com";
		kimId = person(admin, "Kim" + unique, "Ng", kimEmail, office, dataGroupId);
		// +614 followed by the last eight digits of unique, zero padded: for unique 123456789012
		// the remainder 56789012 gives +61456789012.
		kimMobile = "+614" + String.format("%08d", unique % 100000000L);
		// The save-item endpoint answers the plain text success, not JSON.
		assertEquals("success", admin.post("/admin/person/api/save-item.json", form("person.id", kimId,
				"personItem.name", "Mobile", "personItem.type", "mobile", "personItem.idd", "+61", "personItem.value", kimMobile)).body);
		// As the alert's assignee, Kim is who receives the e-mail and the SMS when Pat presses My
		// Alert Button in the test below.
		Program.Response alert = admin.post("/admin/optional-alert/api/save.json", form("optionalAlert.name", "Alert " + unique,
				"optionalAlert.dataGroups", dataGroupId, "optionalAlert.assignTo", kimId));
		assertEquals(alert.body, 200, alert.status);

		String patEmail = "pat" + unique + "@example.com";
		person(admin, "Pat" + unique, "Lee", patEmail, office, dataGroupId);
		publish(admin);
		// Registration comes last, after the publish, so Pat's phone is set up against published
		// data.
		pat = Phone.register(admin, patEmail, "phone" + unique);
	}

	@Test
	public void personRegistersADeviceWithTheTokenOfTheirEmail() throws Exception {
		// registration is the raw JSON body of the register answer; modules is checked through the
		// toString of the parsed maps, hence the code=..., url=... text.
		Map<String, Object> registration = JSON.readValue(pat.registration, Map.class);
		String modules = String.valueOf(registration.get("modules"));
		assertTrue(modules, modules.contains("code=AUDIT_TRAIL, url=/api/audit/"));
		assertTrue(modules, modules.contains("code=LOCATE_MY_TEAM_PROFILE_LIST"));
		assertTrue(modules, modules.contains("code=IPHONE_MANIFEST_URL, url=/api/mobile/ios/"));
		Map<?, ?> data = (Map<?, ?>) registration.get("registrationData");
		assertEquals(pat.token, data.get("deviceSecureToken"));
		assertEquals("127.0.0.1", data.get("xmppServer"));

		// the admin lists the device under the person; registering again keeps its token
		String devices = admin.get("/admin/person/api/list-devices.json?person.id=" + pat.personId).body;
		assertTrue(devices, devices.contains("\"deviceId\":\"" + pat.deviceId + "\""));
		// Registering the same e-mail and device again answers with a body that still contains the
		// first token.
		assertTrue(Phone.register(admin, pat.email, pat.deviceId).registration.contains(pat.token));
	}

	@Test
	public void registrationRefusesAWrongTokenAnUnknownEmailAndADeviceOfSomeoneElse() throws Exception {
		// A fresh browser with no admin session, calling as a phone would.
		Program.Browser phone = Program.get().browser();
		String device = "&deviceName=Phone&eulaAccepted=true&clientType=iphone";
		// The Authorization value travels URL-encoded as a query parameter, not as a header; a
		// wrong Basic value answers 401 with e26.
		Program.Response answer = phone.get("/api/register?email=" + pat.email + "&deviceId=new" + unique + device
				+ "&Authorization=" + enc("Basic wrong"));
		assertEquals(401, answer.status);
		assertTrue(answer.body, answer.body.contains("\"errorCode\":\"e26\""));

		// Pat's own token with an e-mail no person has answers e7.
		answer = phone.get("/api/register?email=nobody" + unique + "@example.com&deviceId=new" + unique + device
				+ "&Authorization=" + enc("Basic " + pat.personToken));
		assertTrue(answer.body, answer.body.contains("\"errorCode\":\"e7\""));

		// Kim's own token, on Pat's phone
		String kimToken = Program.registrationToken(admin, kimId, kimEmail);
		answer = phone.get("/api/register?email=" + kimEmail + "&deviceId=" + pat.deviceId + device
				+ "&Authorization=" + enc("Basic " + kimToken));
		assertEquals("{\"errors\":[{\"errorCode\":\"e35\",\"errorMessage\":\"This device is registered to another user.\"}]}",
				answer.body);

		// The base request leaves out clientType and eulaAccepted; each call adds some of them. No
		// eula gives e2, eula "no" gives e3, no clientType gives e27 and an unknown clientType
		// gives e28.
		String kim = "/api/register?email=" + kimEmail + "&deviceId=kim" + unique + "&deviceName=Phone&Authorization="
				+ enc("Basic " + kimToken);
		assertTrue(phone.get(kim + "&clientType=iphone").body.contains("\"errorCode\":\"e2\""));
		assertTrue(phone.get(kim + "&clientType=iphone&eulaAccepted=no").body.contains("\"errorCode\":\"e3\""));
		assertTrue(phone.get(kim + "&eulaAccepted=true").body.contains("\"errorCode\":\"e27\""));
		assertTrue(phone.get(kim + "&eulaAccepted=true&clientType=nokia").body.contains("\"errorCode\":\"e28\""));
	}

	@Test
	public void registrationLockIsReleasedWithoutCredentials() throws Exception {
		Program.Browser phone = Program.get().browser();
		// A device id never used before; the lock is released with no e-mail or token, and the
		// answer is plain text.
		String deviceId = "locked" + unique;
		Program.Response answer = phone.get("/api/remove-device-lock?deviceId=" + deviceId);
		assertEquals(200, answer.status);
		assertEquals("success", answer.body);
		// the device registers afterwards as any other
		assertNotNull(Phone.register(admin, pat.email, deviceId).token);
	}

	@Test
	public void deviceRegistersForPushNotifications() throws Exception {
		// The push token is made unique with the run's number so the admin's device list can be
		// searched for it.
		String token = "a1b2c3d4" + unique;
		assertEquals("{\"success\":true}", pat.get("/api/notification/register", "&deviceToken=" + token
				+ "&bundleId=au.com.priritra.bamboo").body);
		String devices = admin.get("/admin/person/api/list-devices.json?person.id=" + pat.personId).body;
		assertTrue(devices, devices.contains("\"notificationToken\":\"" + token + "\",\"bundleId\":\"au.com.priritra.bamboo\""));
	}

	@Test
	public void deviceFilterErrors() throws Exception {
		Program.Browser phone = Program.get().browser();
		String auth = "&Authorization=" + enc("Basic " + pat.token);
		String office = "/api/office/list?";

		// The office list serves as an ordinary device call; each request below drops or spoils
		// one credential. No e-mail gives e1, no deviceId e4, no Authorization 401 with e5, a
		// wrong token 401 with e6, an unknown e-mail e7 and an unknown device e8.
		Program.Response answer = phone.get(office + "deviceId=" + pat.deviceId + auth);
		assertEquals("{\"errors\":[{\"errorCode\":\"e1\",\"errorMessage\":\"Email is required.\"}]}", answer.body);
		assertTrue(phone.get(office + "email=" + pat.email + auth).body.contains("\"errorCode\":\"e4\""));
		answer = phone.get(office + "email=" + pat.email + "&deviceId=" + pat.deviceId);
		assertEquals(401, answer.status);
		assertTrue(answer.body, answer.body.contains("\"errorCode\":\"e5\""));
		answer = phone.get(office + "email=" + pat.email + "&deviceId=" + pat.deviceId + "&Authorization=" + enc("Basic wrong"));
		assertEquals(401, answer.status);
		assertTrue(answer.body, answer.body.contains("\"errorCode\":\"e6\""));
		assertTrue(phone.get(office + "email=nobody" + unique + "@example.com&deviceId=" + pat.deviceId + auth).body
				.contains("\"errorCode\":\"e7\""));
		assertTrue(phone.get(office + "email=" + pat.email + "&deviceId=unknown" + unique + auth).body
				.contains("\"errorCode\":\"e8\""));
		// someone else's e-mail with Pat's device and token
		assertTrue(phone.get(office + "email=" + kimEmail + "&deviceId=" + pat.deviceId + auth).body
				.contains("\"errorCode\":\"e35\""));

		// a device the admin revokes gets e29 until it is reinstated
		String spare = "spare" + unique;
		Phone revoked = Phone.register(admin, pat.email, spare);
		// In the admin's device list, each device's id comes just before its externalId, personId
		// and deviceId; the pattern captures that id for the spare device only.
		String licencee = first(Pattern.compile("\"id\":\"([^\"]+)\",\"externalId\":[^,]*,\"personId\":\"[^\"]+\",\"deviceId\":\""
				+ spare + "\""), admin.get("/admin/person/api/list-devices.json?person.id=" + pat.personId).body);
		// The revoke and reinstate calls take the device's id as licencee; their answers are not
		// checked, only the device's next calls.
		admin.post("/admin/person/api/revoke-device.json", "licencee=" + licencee);
		assertTrue(revoked.get("/api/office/list", "").body.contains("\"errorCode\":\"e29\""));
		admin.post("/admin/person/api/reinstate-device.json", "licencee=" + licencee);
		assertTrue(revoked.get("/api/office/list", "").body.startsWith("{\"items\":["));
	}

	@Test
	public void myAlertButtonAlertsTheAssigneesAndTakesANoteWhenDeactivated() throws Exception {
		// Before any press, Pat's button is enabled and not activated; the whole answer is matched
		// exactly.
		assertEquals("{\"myAlertButton\":{\"id\":null,\"externalId\":null,\"enabled\":true,\"activated\":false,\"success\":true}}",
				pat.get("/api/my-alert-button", "").body);
		String activated = pat.post("/api/my-alert-button", "&action=activate").body;
		assertTrue(activated, activated.contains("\"activated\":true"));
		assertTrue(pat.get("/api/my-alert-button", "").body.contains("\"activated\":true"));

		// Kim gets an e-mail (SMTP sink) and an SMS (MessageMedia stand-in)
		String pressed = "Pat" + unique + " Lee has pressed My Alert Button";
		// The outbox line is the number, a tab, then the message text.
		String sms = kimMobile + "\tMy Alert Button: Pat" + unique + " Lee may need help.";
		boolean mailed = false;
		boolean texted = false;
		// Polls up to 50 times at 200 ms, about ten seconds, until both files hold the lines; read
		// gives an empty string while a file does not exist yet, so the loop keeps waiting.
		for (int i = 0; i < 50 && !(mailed && texted); i++) {
			Thread.sleep(200);
			mailed = read(new File("../target/servers/smtp.log")).contains(pressed);
			texted = read(new File(System.getProperty("smsapi.dir", "target/sms"), "outbox.txt")).contains(sms);
		}
		assertTrue("e-mail to the assignee", mailed);
		assertTrue("SMS to the assignee", texted);

		// The note is URL-encoded because it holds a space.
		String deactivated = pat.post("/api/my-alert-button", "&action=deactivate&note=" + enc("Safe now " + unique)).body;
		assertTrue(deactivated, deactivated.contains("\"activated\":false"));
		// the admin sees the alert with the note
		List<Map<String, Object>> alerts = JSON.readValue(admin.get("/admin/my-alert-button/api/list.json?per_page=100").body,
				new TypeReference<List<Map<String, Object>>>() { });
		String alertId = null;
		for (Map<String, Object> alert : alerts) {
			if (pat.email.equals(alert.get("email"))) {
				alertId = (String) alert.get("id");
			}
		}
		assertNotNull(alerts.toString(), alertId);
		String notes = admin.get("/admin/my-alert-button/api/notes.json?myalertbutton.id=" + alertId).body;
		assertTrue(notes, notes.contains("Safe now " + unique));

		// Any action other than activate or deactivate answers e36, matched exactly.
		assertEquals("{\"errors\":[{\"errorCode\":\"e36\",\"errorMessage\":\"action must be activate or deactivate.\"}]}",
				pat.post("/api/my-alert-button", "&action=press").body);
	}

	@Test
	public void auditActionsShowInTheAdminsAuditList() throws Exception {
		// Two entries in one post, each parameter name given twice; the checks below show the
		// first latitude and longitude going with the first action.
		long now = System.currentTimeMillis();
		// Both offsets are ten hours: 36000 seconds and 36000000 milliseconds, listed back as
		// timestampOffsetInSec and timeZoneOffsetInMilliSec.
		String entry = "&timestamp=" + now + "&timestampOffset=36000&timezoneOffset=36000000";
		Program.Response answer = pat.post("/api/audit", "&actionTypeCode=LOCATION&latitude=-33.86&longitude=151.2&action=Arrived"
				+ unique + entry + "&actionTypeCode=MY_PLANS&latitude=-33.87&longitude=151.21&action=Opened" + unique + entry);
		assertEquals("{\"success\":true}", answer.body);

		String audits = admin.get("/admin/audit/api/list.json?per_page=100").body;
		assertTrue(audits, audits.contains("\"personId\":\"" + pat.personId + "\",\"longitude\":\"151.2\",\"latitude\":\"-33.86\","
				+ "\"actionTypeCode\":\"LOCATION\",\"action\":\"Arrived" + unique + "\",\"timestamp\":" + now
				+ ",\"timestampOffsetInSec\":36000,\"timeZoneOffsetInMilliSec\":36000000,\"personName\":\"Pat" + unique + " Lee\""));
		assertTrue(audits, audits.contains("\"action\":\"Opened" + unique + "\""));
	}

	@Test
	public void auditRefusesBadInput() throws Exception {
		// ok holds the three fields that must be present. The cases first leave them out one by
		// one (e15, e16, e17), then add a repeated, empty or unparsable field to ok.
		String ok = "&actionTypeCode=A&timestamp=1&timestampOffset=1";
		String[][] cases = {
				{ "", "e15" },
				{ "&actionTypeCode=A", "e16" },
				{ "&actionTypeCode=A&timestamp=1", "e17" },
				{ ok + "&longitude=1&longitude=2", "e18" },
				{ ok + "&longitude=", "e19" },
				{ ok + "&latitude=", "e20" },
				{ ok + "&action=", "e21" },
				{ "&actionTypeCode=A&timestamp=x&timestampOffset=1", "e22" },
				{ "&actionTypeCode=A&timestamp=1&timestampOffset=x", "e23" },
				{ ok + "&longitude=east", "e24" },
				{ ok + "&latitude=south", "e25" },
				{ ok + "&timezoneOffset=", "e30" },
				{ ok + "&timezoneOffset=x", "e31" } };
		// Each answer must start with the expected code as its first error, so a different check
		// failing first breaks the test.
		for (String[] bad : cases) {
			String answer = pat.post("/api/audit", bad[0]).body;
			assertTrue(bad[0] + " -> " + answer, answer.startsWith("{\"errors\":[{\"errorCode\":\"" + bad[1] + "\""));
		}
		assertTrue(pat.post("/api/audit", ok + "&longitude=1&longitude=2").body.contains("longitude values"));
	}

	@Test
	public void publishEndpointsAnswerTheAdmin() throws Exception {
		// A browser with no session: the publish calls answer without sign-in.
		Program.Browser server = Program.get().browser();
		String published = server.get("/api/publish/last-published").body;
		// Both times in the last-published answer are digit strings.
		assertTrue(published, published.matches("\\{\"publication\":\\{\"currentTime\":\"\\d+\",\"lastPublished\":\"\\d+\"\\}\\}"));
		for (String call : new String[] { "import", "refresh-configuration", "refresh-iphone-ipa", "refresh-license" }) {
			Program.Response answer = server.get("/api/publish/" + call);
			assertEquals(call, 200, answer.status);
			assertTrue(call + ": " + answer.body, answer.body.startsWith("{\"code\":\"PUBLISH_SUCCESS\""));
		}
		// the stored licence (none) has replaced the double
		Program.get().license();
	}

	@Test
	public void deviceDataDateMovesWithTheDevice() throws Exception {
		// The device's data date is stored as given and listed under the device as a number.
		long date = System.currentTimeMillis();
		assertEquals("{\"success\":true}", pat.post("/api/publish/device-data-date", "&deviceDataDate=" + date).body);
		String devices = admin.get("/admin/person/api/list-devices.json?person.id=" + pat.personId).body;
		assertTrue(devices, devices.contains("\"deviceId\":\"" + pat.deviceId + "\""));
		assertTrue(devices, devices.contains("\"deviceDataDate\":" + date));

		assertEquals("{\"errors\":[{\"errorCode\":\"e32\",\"errorMessage\":\"deviceDataDate is required.\"}]}",
				pat.post("/api/publish/device-data-date", "").body);
		assertEquals("{\"errors\":[{\"errorCode\":\"e33\",\"errorMessage\":\"deviceDataDate must be a whole number.\"}]}",
				pat.post("/api/publish/device-data-date", "&deviceDataDate=today").body);
		// it is a device call, not one of the open publish calls
		assertEquals(401, Program.get().browser().post("/api/publish/device-data-date", "deviceDataDate=" + date).status);
	}

	@Test
	public void iphoneAppDownloadsBehindItsCredentials() throws Exception {
		// A bundle id new to this run, so the manifest and download paths match only this upload.
		String bundleId = "au.com.priritra.bamboo.t" + unique;
		byte[] ipa = ipa(bundleId, "3.1");
		// The upload turns on authenticated download with the user and password the phone must
		// send; the ipa and the certificate are the two file parts.
		Program.Response upload = multipart("/admin/distribution/iphone-upload.html", new String[][] {
				{ "iphoneDist.notificationApnsCertPassword", "apns-secret" }, { "iphoneDist.notificationTestMode", "true" },
				{ "iphoneDist.authenticateDownload", "true" }, { "iphoneDist.username", "staff" }, { "iphoneDist.password", "pw" } },
				"fileData", "Bamboo.ipa", ipa, "certFile", "apns.p12", p12("apns-secret"));
		// Only a server error fails the upload; the manifest that appears afterwards is what shows
		// it took effect.
		assertTrue(upload.body, upload.status < 500);
		Program.Browser phone = Program.get().browser();
		// The pub path is served without credentials; the wait lasts until the manifest for this
		// bundle is no longer empty.
		String manifest = reloadedManifest("/api/mobile/ios/pub/manifest.plist/" + bundleId, true);
		// The Basic credentials are sent as a URL parameter here too.
		String login = "Authorization=" + enc("Basic " + Base64.getEncoder().encodeToString("staff:pw".getBytes("UTF-8")));

		Program.Response page = phone.get("/api/mobile/ios/index.html?bundleId=" + bundleId);
		assertEquals(401, page.status);
		assertTrue(page.body, page.body.contains("\"errorCode\":\"e5\""));
		page = phone.get("/api/mobile/ios/index.html?bundleId=" + bundleId + "&" + login);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("<title>Install Bamboo</title>"));
		// the link opens the manifest of the bundle, its address encoded as a parameter (JSTL writes
		// the escapes in lower case; the address itself is in lower case)
		assertTrue(page.body, page.body.contains("href=\"itms-services://?action=download-manifest&amp;url="
				+ URLEncoder.encode(Program.get().url("/api/mobile/ios/manifest.plist/" + bundleId), "UTF-8").toLowerCase() + "\""));

		// The manifest names the download address of the ipa and the version from its Info.plist.
		assertTrue(manifest, manifest.contains("<string>" + Program.get().url("/api/mobile/ios/download.ipa/" + bundleId) + "</string>"));
		assertTrue(manifest, manifest.contains("<string>3.1</string>"));
		// the manifest and the ipa at the addresses the manifest gives, the bundle id in their path
		Program.Response manifestAsked = phone.get("/api/mobile/ios/manifest.plist/" + bundleId);
		assertEquals(401, manifestAsked.status);
		assertTrue(manifestAsked.body, manifestAsked.body.contains("\"errorCode\":\"e5\""));
		// The manifest asked for with credentials is the same text as the one served on the pub
		// path.
		assertEquals(manifest, phone.get("/api/mobile/ios/manifest.plist/" + bundleId + "?" + login).body);

		assertEquals(401, phone.get("/api/mobile/ios/download.ipa/" + bundleId).status);
		// The downloaded bytes must equal the uploaded ipa byte for byte.
		assertArrayEquals(ipa, bytes("/api/mobile/ios/download.ipa/" + bundleId + "?" + login));

		assertEquals("{\"version\":{\"iphone\":\"3.1\"}}", pat.get("/api/appversion", "&appBundleId=" + bundleId).body);
		// An unknown bundle id gives an empty version rather than an error.
		assertEquals("{\"version\":{\"iphone\":\"\"}}", pat.get("/api/appversion", "&appBundleId=none" + unique).body);

		// the SMS install link goes through the redirect, * standing for @, to this server alone
		String install = Program.get().url("/api/mobile/ios/index.html").replace("://", "://staff:pw@");
		Program.Response redirect = phone.get("/api/redirect?url=" + enc(install.replace('@', '*')));
		assertEquals(302, redirect.status);
		assertEquals(install, redirect.location);
		assertEquals(400, phone.get("/api/redirect?url=" + enc("http://staff:pw*example.com/api/mobile/ios/index.html")).status);
	}

	@Test
	public void deletedAppIsNoLongerServed() throws Exception {
		// Two bundles are uploaded so deleting one can be shown to leave the other served.
		String gone = "au.com.priritra.bamboo.gone" + unique;
		String kept = "au.com.priritra.bamboo.kept" + unique;
		byte[] keptIpa = ipa(kept, "1.0");
		byte[] certificate = p12("apns-secret");
		for (String bundleId : new String[] { gone, kept }) {
			Program.Response upload = multipart("/admin/distribution/iphone-upload.html", new String[][] {
					{ "iphoneDist.notificationApnsCertPassword", "apns-secret" }, { "iphoneDist.notificationTestMode", "true" } },
					"fileData", "Bamboo.ipa", gone.equals(bundleId) ? ipa(gone, "1.0") : keptIpa, "certFile", "apns.p12", certificate);
			assertTrue(upload.body, upload.status < 500);
		}
		Program.Browser phone = Program.get().browser();
		String manifest = reloadedManifest("/api/mobile/ios/manifest.plist/" + gone, true);
		assertTrue(manifest, manifest.contains("<string>" + gone + "</string>"));

		assertEquals(200, admin.post("/admin/distribution/api/delete.html", "BundleId=" + gone).status);
		// With served false the helper waits until the manifest answer is empty.
		assertEquals("", reloadedManifest("/api/mobile/ios/manifest.plist/" + gone, false));
		// The download of a deleted bundle still answers 200 (bytes asserts it), with an empty
		// body.
		assertEquals(0, bytes("/api/mobile/ios/download.ipa/" + gone).length);
		assertTrue(phone.get("/api/mobile/ios/index.html?bundleId=" + gone).body.contains("id=\"unavailable\""));
		assertArrayEquals(keptIpa, bytes("/api/mobile/ios/download.ipa/" + kept));
	}

	@Test
	public void adminTellsDevicesItsModules() throws Exception {
		// Asked without a session; the module list is matched exactly.
		Program.Response answer = Program.get().browser().get("/admin/api/register.json");
		assertEquals(200, answer.status);
		assertEquals("{\"modules\":[{\"code\":\"CALL_TREE\",\"url\":\"/admin/api/calltree.json\"}]}", answer.body);
	}

	// ---- a phone and the admin steps that make one; ContentApiIT uses them too

	/** A registered device of a person: what the app keeps and sends on every call. */
	static final class Phone {

		final String email;
		final String deviceId;
		final String personId;
		/** The person's token, from the registration e-mail. */
		final String personToken;
		/** The device's token, from the registration. */
		final String token;
		/**
		 * The raw JSON body of the register answer.
		 */
		final String registration;
		/**
		 * Each phone has its own browser, so its calls carry no admin cookie.
		 */
		private final Program.Browser browser;

		/**
		 * The device token is cut from the registration body with a regular expression; an answer
		 * without deviceSecureToken fails the assertion in first.
		 */
		private Phone(String email, String deviceId, String personId, String personToken, String registration) throws Exception {
			this.email = email;
			this.deviceId = deviceId;
			this.personId = personId;
			this.personToken = personToken;
			this.registration = registration;
			this.token = first(Pattern.compile("\"deviceSecureToken\":\"([^\"]+)\""), registration);
			this.browser = Program.get().browser();
		}

		/** Registers a device as the person would, with the token of their registration e-mail. */
		static Phone register(Program.Browser admin, String email, String deviceId) throws Exception {
			// Looks up the person by e-mail, gets the token of their registration e-mail, then
			// registers with every field the register checks accepted; any status other than 200
			// fails with the body as the message.
			String personId = personId(admin, email);
			String personToken = Program.registrationToken(admin, personId, email);
			Program.Response answer = Program.get().browser().get("/api/register?email=" + email + "&deviceId=" + deviceId
					+ "&eulaAccepted=true&clientType=iphone&deviceName=Phone&Authorization=" + enc("Basic " + personToken));
			assertEquals(answer.body, 200, answer.status);
			return new Phone(email, deviceId, personId, personToken, answer.body);
		}

		/**
		 * Sends the device token, not the person's token, as the Basic credential.
		 */
		private String credentials() throws Exception {
			return "email=" + email + "&deviceId=" + deviceId + "&Authorization=" + enc("Basic " + token);
		}

		/** GET path with the device's credentials and the already encoded parameters "&a=b...". */
		Program.Response get(String path, String parameters) throws Exception {
			// parameters is appended right after the credentials, so it must start with & or be
			// empty.
			return browser.get(path + "?" + credentials() + parameters);
		}

		/**
		 * The credentials and the parameters go in the form body rather than the query.
		 */
		Program.Response post(String path, String parameters) throws Exception {
			return browser.post(path, credentials() + parameters);
		}
	}

	/**
	 * Creates a data group with read and write set and returns its id from the save answer.
	 */
	static String dataGroup(Program.Browser admin, String name) throws Exception {
		return id(admin.post("/admin/data-group/api/save.json", form("dataGroup.name", name, "dataGroup.read", "true",
				"dataGroup.write", "true")).body);
	}

	/** Creates a person in the admin's person screen; returns the id. */
	static String person(Program.Browser admin, String firstName, String lastName, String email, String officeId,
			String dataGroupId) throws Exception {
		// The answer of the new page is not checked; the person is found afterwards by searching
		// for the e-mail.
		admin.post("/admin/person/new.html", form("person.firstName", firstName, "person.lastName", lastName,
				"person.email", email, "person.office", officeId, "person.dataGroups", dataGroupId));
		assertTrue(admin.signIn("admin", "password"));
		return personId(admin, email);
	}

	/**
	 * Returns the first search result whose map text contains the e-mail. If none does, it asserts
	 * there is exactly one result and returns that one, so zero results fail here.
	 */
	static String personId(Program.Browser admin, String email) throws Exception {
		List<Map<String, Object>> found = JSON.readValue(admin.post("/admin/person/api/search.json",
				form("searchCriteria.searchField", email)).body, new TypeReference<List<Map<String, Object>>>() { });
		for (Map<String, Object> person : found) {
			if (String.valueOf(person).contains(email)) {
				return (String) person.get("id");
			}
		}
		assertEquals("one person " + email + " in " + found, 1, found.size());
		return (String) found.get(0).get("id");
	}

	static void publish(Program.Browser admin) throws Exception {
		String result = admin.get("/admin/publish/api/publish.json").body;
		assertTrue(result, result.contains("PUBLISH_SUCCESS"));
	}

	/**
	 * Joins URL-encoded name and value pairs with &. For form("a b", "1&2") it gives a+b=1%262. An
	 * odd count of arguments throws on the last name, which has no value.
	 */
	static String form(String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(form.length() > 0 ? "&" : "").append(enc(namesAndValues[i])).append('=').append(enc(namesAndValues[i + 1]));
		}
		return form.toString();
	}

	/**
	 * Form encoding in UTF-8, so a space becomes + and @ becomes %40.
	 */
	static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Takes the first string "id" field anywhere in the JSON; an id given as a number or null does
	 * not match, and the lookup fails.
	 */
	static String id(String json) throws Exception {
		return first(Pattern.compile("\"id\":\"([^\"]+)\""), json);
	}

	/**
	 * Asserts a match, with the pattern and the text as the message, and returns its first group.
	 */
	static String first(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		assertTrue(pattern + " in " + text, matcher.find());
		return matcher.group(1);
	}

	/**
	 * A missing file reads as an empty string, so the caller can poll for a file that is still
	 * being written.
	 */
	static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** An .ipa as the admin reads it: a zip whose Info.plist names the bundle and its version. */
	private static byte[] ipa(String bundleId, String version) throws Exception {
		// A zip with a single entry, Payload/Bamboo.app/Info.plist, holding the bundle id and
		// version.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("Payload/Bamboo.app/Info.plist"));
		// the admin reads it with a validating parser, which wants the document type
		zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
				+ "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n"
				+ "<key>CFBundleIdentifier</key><string>" + bundleId + "</string>\n"
				+ "<key>CFBundleVersion</key><string>" + version + "</string>\n</dict>\n</plist>\n").getBytes("UTF-8"));
		// Closing the zip writes its central directory; the bytes are only taken after that.
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/** A push certificate store the admin can open with the password (made with the JDK's keytool). */
	private static byte[] p12(String password) throws Exception {
		// createTempFile leaves an empty file, which is deleted so keytool creates the store
		// itself rather than trying to load an empty one.
		File store = File.createTempFile("apns", ".p12");
		store.delete();
		// Uses the keytool of the running JDK to make one RSA 2048 key pair valid for 30 days in a
		// PKCS12 store, with the same password for the store and the key.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "apns", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Bamboo test", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
						.redirectErrorStream(true).start();
		// Any exit code other than 0 fails the test.
		assertEquals(0, keytool.waitFor());
		byte[] bytes = Files.readAllBytes(store.toPath());
		// The temporary store is deleted once its bytes are read.
		store.delete();
		return bytes;
	}

	/**
	 * The admin has the API reload its ipas half a second after an upload or a delete: the manifest
	 * at the path once it is served (or, with served false, once it is gone).
	 */
	private static String reloadedManifest(String path, boolean served) throws Exception {
		// The first request always runs, since i is 0. After that the loop goes on while the
		// answer's emptiness equals served: waiting while an expected manifest is still empty, or
		// while a removed one is still there. After 50 tries it returns the last answer, and the
		// caller's checks then fail.
		String manifest = "";
		for (int i = 0; i < 50 && (i == 0 || manifest.isEmpty() == served); i++) {
			Thread.sleep(200);
			manifest = Program.get().browser().get(path).body;
		}
		return manifest;
	}

	/** Posts a multipart form signed in as the admin (the harness's browser posts url-encoded forms only). */
	private static Program.Response multipart(String path, String[][] fields, String fileField, String fileName, byte[] file,
			String fileField2, String fileName2, byte[] file2) throws Exception {
		// Signs in through the form login path without following the redirect, so the Set-Cookie
		// of the sign-in answer itself can be read.
		HttpURLConnection signIn = (HttpURLConnection) new URL(Program.get().url("/admin/j_spring_security_check")).openConnection();
		signIn.setInstanceFollowRedirects(false);
		signIn.setRequestMethod("POST");
		signIn.setDoOutput(true);
		signIn.getOutputStream().write("j_username=admin&j_password=password".getBytes("UTF-8"));
		// Only the name=value part before the first ';' is kept as the session cookie.
		String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0];
		// Reading the status completes the sign-in exchange.
		signIn.getResponseCode();

		// The nanoTime suffix makes it unlikely that the boundary occurs inside the file bytes.
		String boundary = "----bamboo" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The text fields go first, then exactly two file parts. Each part ends with CRLF, and a
		// closing boundary with -- ends the body.
		for (String[] field : fields) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
					.getBytes("UTF-8"));
		}
		String[][] files = { { fileField, fileName }, { fileField2, fileName2 } };
		byte[][] contents = { file, file2 };
		for (int i = 0; i < files.length; i++) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + files[i][0] + "\"; filename=\""
					+ files[i][1] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(contents[i]);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

		// The form is posted with the admin's session cookie, without following redirects, so the
		// upload's own status is what the tests see.
		HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url(path)).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Cookie", cookie);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		return new Program.Response(connection);
	}

	private static byte[] bytes(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url(path)).openConnection();
		// Any status other than 200 fails the test, so a deleted bundle must still answer 200.
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies the body in 8 KB chunks until read returns -1 at its end.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
