/*
 * Checks publishing from the admin web app to the API through one signed-in admin browser, which
 * also makes the API calls because both apps share one host and port. Before each test a fresh
 * office and person are saved. register reads the person's registration token from the sent mail,
 * registers a device with it and stores the device id in lastDevice, so it must run before any
 * call tree request. The tests compare the API's answers and the admin's device count before and
 * after publishing.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * Publish from the admin to the API, and the device data the two share.
 */
public class PublishIT {

	/**
	 * Captures the first quoted "id" value in a JSON answer; here it takes the saved office's id
	 * for the person form.
	 */
	private static final Pattern ID = Pattern.compile("\"id\":\"([^\"]+)\"");

	private Program.Browser admin;
	private String email;

	@Before
	public void signIn() throws Exception {
		admin = Program.get().browser();
		assertTrue(admin.signIn("admin", "password"));
		// nanoTime keeps the address unique among the tests that share this JVM's program and
		// data, so list checks and id lookups find only this person.
		email = "pub" + System.nanoTime() + "@example.com";
		String office = admin.post("/admin/office/api/save.json", "office.name=Office+" + System.nanoTime()
				+ "&office.address=Sydney&office.latitude=-33.85&office.longitude=151.21").body;
		admin.post("/admin/person/new.html", "person.firstName=Pat&person.lastName=Lee&person.email=" + email
				+ "&person.office=" + first(ID, office));
		assertTrue(admin.get("/admin/person/api/list.json").body.contains(email));
	}

	@Test
	public void publishedPersonRegistersADeviceAndGetsTheirData() throws Exception {
		String before = admin.get("/api/publish/last-published").body;
		assertTrue(admin.get("/admin/publish/api/publish.json").body.contains("PUBLISH_SUCCESS"));
		assertNotEquals(before, admin.get("/api/publish/last-published").body);
		// The page answers a bare number; it is read before registering so the loop below can wait
		// for it to change.
		int devices = Integer.parseInt(admin.get("/admin/refresh-device-count.html").body.trim());

		String deviceToken = register("d" + System.nanoTime());
		String callTree = admin.get("/api/calltree/list?email=" + email + "&deviceId=" + lastDevice + "&Authorization=Basic+"
				+ deviceToken).body;
		assertTrue(callTree, callTree.contains("\"email\":\"" + email + "\""));
		// the API's write reaches the admin through the device-data cluster within moments
		int count = devices;
		// Polls at most 20 times, 100 ms apart, so about two seconds, and stops as soon as the
		// count differs from the starting value.
		for (int i = 0; i < 20 && count == devices; i++) {
			Thread.sleep(100);
			count = Integer.parseInt(admin.get("/admin/refresh-device-count.html").body.trim());
		}
		assertEquals(devices + 1, count);
	}

	@Test
	public void personDeletedAndPublishedIsGoneFromTheApi() throws Exception {
		admin.get("/admin/publish/api/publish.json");
		String deviceToken = register("d" + System.nanoTime());
		String list = admin.get("/admin/person/api/list.json").body;
		String id = first(Pattern.compile("\"id\":\"([^\"]+)\",\"externalId\":\"[^\"]*\",\"email\":\"" + Pattern.quote(email)), list);
		assertEquals("success", admin.post("/admin/person/api/delete.json", "person.id=" + id).body);
		admin.get("/admin/publish/api/publish.json");

		String answer = admin.get("/api/calltree/list?email=" + email + "&deviceId=" + lastDevice + "&Authorization=Basic+"
				+ deviceToken).body;
		assertTrue(answer, answer.contains("\"errorCode\":\"e7\""));
		assertFalse(answer.contains("callTree"));
	}

	/**
	 * Set by register and read by the tests as the deviceId of their call tree requests; it holds
	 * the device this test instance registered last.
	 */
	private String lastDevice;

	/**
	 * Registers a device as the person would: with the token of their registration e-mail.
	 */
	private String register(String deviceId) throws Exception {
		String id = first(Pattern.compile("\"id\":\"([^\"]+)\",\"externalId\":\"[^\"]*\",\"email\":\"" + Pattern.quote(email)),
				admin.get("/admin/person/api/list.json").body);
		String token = Program.registrationToken(admin, id, email);
		// The token's "=" signs are percent-encoded by hand because the query is built by
		// concatenation with no other encoding.
		String registration = admin.get("/api/register?email=" + email + "&deviceId=" + deviceId
				+ "&eulaAccepted=true&clientType=iphone&deviceName=Phone&Authorization=Basic+" + token.replace("=", "%3D")).body;
		lastDevice = deviceId;
		// The secure token is returned with its "=" already encoded, ready to follow "Basic+" in a
		// query.
		return first(Pattern.compile("\"deviceSecureToken\":\"([^\"]+)\""), registration).replace("=", "%3D");
	}

	private static String first(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		// Fails with the whole text as the message when nothing matches, so callers never receive
		// null.
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}
}
