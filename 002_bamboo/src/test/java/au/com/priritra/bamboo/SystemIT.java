/*
 * Drives the admin system screens over HTTP as a signed-in admin and checks what the server stores
 * and sends on. The tests cover global configuration (including a refresh sent to a local HTTP
 * server put in the internal API list), the XMPP user jobs, export settings with a multipart logo
 * upload, licence key refusal, ad hoc downloads, and audit entries posted by a registered device
 * and read back as JSON, a detail page and an XLS export. The helpers read a page's form into a
 * map that can be changed and posted again, post multipart bodies on a separate cookie session,
 * and pull the error box text out of a page. Tests that change shared settings put them back in
 * finally blocks.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The system screens: global configuration (with the XMPP user jobs), export settings with the
 * company logo, the licence key, ad hoc downloads and the audit trail, which a registered device
 * fills through the API. The app distribution screens are in {@link DistributionIT}; the helpers
 * here (form fields of a page, multipart posts) serve both.
 */
public class SystemIT {

	/**
	 * The global configuration form; awaitXmppDone also polls this page for the XMPP progress
	 * marker.
	 */
	private static final String CONFIGURATION = "/admin/configuration/edit.html?configuration=global";

	@Test
	public void configurationIsSavedAndReachesTheApi() throws Exception {
		Program.Browser browser = signedIn();
		Program.Response page = browser.get(CONFIGURATION);
		assertEquals(200, page.status);
		// The parsed fields are posted back later so every field a browser would send is present.
		Map<String, String> form = formFields(page.body, "configurationForm");
		assertEquals("global", form.get("configuration"));
		assertFalse(form.get("configuration.mailHost").isEmpty());

		// the checks add up: each mistake shows its message
		Map<String, String> wrong = new LinkedHashMap<String, String>(form);
		// Four fields are broken at once: a blank required username, a timeout of 1 below the
		// stated minimum of 2, a port with a letter in it, and a publish path that is only a space
		// and counts as blank; all four messages must show together.
		wrong.put("configuration.messageMediaUsername", "");
		wrong.put("configuration.sessionTimeout", "1");
		wrong.put("configuration.mailPort", "25x");
		wrong.put("configuration.publishPath", " ");
		// errors() joins the messages with spaces, so each can be found with contains.
		String errors = errors(browser.post("/admin/configuration/edit.html", encode(wrong)).body);
		assertTrue(errors, errors.contains("MessageMedia username is required."));
		assertTrue(errors, errors.contains("Session timeout (minutes, at least 2) must be a valid number."));
		assertTrue(errors, errors.contains("Mail port must be a valid number."));
		assertTrue(errors, errors.contains("Publish path is required."));

		// a saved configuration is sent on to every internal API server: here a stand-in first, then the API
		BlockingQueue<String> refreshes = new LinkedBlockingQueue<String>();
		HttpServer apiStandIn = apiStandIn(refreshes);
		// Kept to restore the list after the test.
		String internalApiServerUrls = form.get("configuration.internalApiServerUrls");
		try {
			String messageMediaUsername = "mm" + System.nanoTime();
			Map<String, String> changed = new LinkedHashMap<String, String>(form);
			changed.put("configuration.messageMediaUsername", messageMediaUsername);
			// The local server's address comes first in the comma-separated list, ahead of the
			// configured servers.
			changed.put("configuration.internalApiServerUrls", "127.0.0.1:" + apiStandIn.getAddress().getPort() + ","
					+ internalApiServerUrls);
			Program.Response saved = browser.post("/admin/configuration/edit.html", encode(changed));
			assertEquals(errors(saved.body), 200, saved.status);
			assertTrue(saved.body.contains("The configuration has been saved."));
			// (refreshes still on their way from earlier saves, such as an app's, may come too)
			String refreshed = null;
			while (!"/api/publish/refresh-configuration".equals(refreshed)) {
				refreshed = refreshes.poll(20, TimeUnit.SECONDS);
				assertNotNull("the configuration refresh reached the stand-in", refreshed);
			}

			// Reloading shows the new username was stored and that untouched fields such as the
			// session timeout kept their values.
			Map<String, String> reloaded = formFields(browser.get(CONFIGURATION).body, "configurationForm");
			assertEquals(messageMediaUsername, reloaded.get("configuration.messageMediaUsername"));
			assertEquals(form.get("configuration.sessionTimeout"), reloaded.get("configuration.sessionTimeout"));
		} finally {
			// The restore rereads the current form and only resets the server list, so the local
			// server is out of the configuration before it stops.
			Map<String, String> restored = formFields(browser.get(CONFIGURATION).body, "configurationForm");
			restored.put("configuration.internalApiServerUrls", internalApiServerUrls);
			assertTrue(browser.post("/admin/configuration/edit.html", encode(restored)).body
					.contains("The configuration has been saved."));
			// stop(0) closes the server without waiting for open exchanges.
			apiStandIn.stop(0);
		}
		// opened without ?configuration= the page offers the link instead of an empty form
		Program.Response bare = browser.get("/admin/configuration/edit.html");
		assertEquals(200, bare.status);
		assertTrue(bare.body.contains("configuration/edit.html?configuration=global"));
	}

	/**
	 * Adding every person to XMPP and removing them again runs in the background with a progress
	 * line; the import runs last so the accounts are back. (Importing users into LDAP is left out: it
	 * sets every password, the admin's too, to Password1 in the shared directory.)
	 */
	@Test
	public void usersGoToXmppAndBackWithProgress() throws Exception {
		Program.Browser browser = signedIn();
		Program.Response started = browser.get("/admin/configuration/import-xmpp-users.html");
		assertEquals(200, started.status);
		assertTrue(started.body, started.body.contains("Adding users to XMPP has started."));
		// Each job must finish before the next starts; awaitXmppDone waits until the progress
		// marker is gone from the configuration page.
		awaitXmppDone(browser);

		started = browser.get("/admin/configuration/remove-xmpp-users.html");
		assertTrue(started.body, started.body.contains("Removing users from XMPP has started."));
		awaitXmppDone(browser);

		started = browser.get("/admin/configuration/import-xmpp-users.html");
		assertTrue(started.body, started.body.contains("Adding users to XMPP has started."));
		awaitXmppDone(browser);

		// With no job running, the progress URL redirects to the configuration page.
		Program.Response progress = browser.get("/admin/configuration/update-xmpp-progress.html");
		assertEquals(302, progress.status);
		assertTrue(progress.location, progress.location.endsWith(CONFIGURATION));

		Program.Response savedAll = browser.get("/admin/configuration/save-all-users.html");
		assertEquals(200, savedAll.status);
		assertTrue(savedAll.body.contains("id=\"configurationForm\""));
	}

	@Test
	public void exportSettingsTakeAJpgLogoAndDeleteIt() throws Exception {
		Program.Browser browser = signedIn();
		// A second session by cookie, because the Browser cannot post multipart bodies.
		String cookie = signInCookie();
		Program.Response page = browser.get("/admin/configuration/export-settings.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("enctype=\"multipart/form-data\""));

		// Kept to compare the served logo byte for byte later.
		byte[] jpg = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xff, (byte) 0xd9 };
		// A file named .png and a blank company name are refused together, each with its own
		// message.
		String errors = errors(multipart(cookie, "/admin/configuration/export-settings.html", "configuration", "global",
				"configuration.exportCompanyName", "", "configuration.exportFrontPageText", "",
				"companyLogo", new FilePart("logo.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' })).body);
		assertTrue(errors, errors.contains("This file type is not allowed."));
		assertTrue(errors, errors.contains("Company name is required."));

		String company = "Acme " + System.nanoTime();
		Program.Response saved = multipart(cookie, "/admin/configuration/export-settings.html", "configuration", "global",
				"configuration.exportCompanyName", company, "configuration.exportFrontPageText", "First line\nSecond line",
				"companyLogo", new FilePart("logo.jpg", jpg));
		assertTrue(errors(saved.body), saved.body.contains("The export settings have been saved."));

		page = browser.get("/admin/configuration/export-settings.html");
		assertEquals(company, formFields(page.body, "exportSettingsForm").get("configuration.exportCompanyName"));
		// The newline in the textarea survives the save and the page render.
		assertTrue(page.body.contains(">First line\nSecond line</textarea>"));
		assertTrue(page.body.contains("/admin/view/export-company-logo.jpg"));
		// The logo URL is fetched with no session cookie and must return exactly the uploaded
		// bytes.
		assertArrayEquals(jpg, bytes(Program.get().url("/admin/view/export-company-logo.jpg")));

		// saved again with no file chosen, the logo stays
		saved = multipart(cookie, "/admin/configuration/export-settings.html", "configuration", "global",
				"configuration.exportCompanyName", company, "configuration.exportFrontPageText", "First line\nSecond line",
				"companyLogo", new FilePart("", new byte[0]));
		assertTrue(errors(saved.body), saved.body.contains("The export settings have been saved."));
		assertTrue(saved.body.contains("/admin/view/export-company-logo.jpg"));

		// Deleting takes an empty POST body and answers a page with a success element.
		Program.Response deleted = browser.post("/admin/configuration/delete-logo.html", "");
		assertEquals(200, deleted.status);
		assertTrue(deleted.body.contains("id=\"success\""));
		page = browser.get("/admin/configuration/export-settings.html");
		assertTrue(page.body.contains("No logo"));
		assertFalse(page.body.contains("/admin/view/export-company-logo.jpg"));
	}

	/** No key is made here: a key that does not decrypt is refused and the installed licence stays. */
	@Test
	public void licenceKeyThatDoesNotDecryptIsRefused() throws Exception {
		Program.Browser browser = signedIn();
		Program.Response page = browser.get("/admin/license/edit.html?license=global");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("Installed licence"));

		// The page still answers 200, with the refusal in its error box.
		Program.Response refused = browser.post("/admin/license/edit.html", "license=global&license.key=not-a-licence-key");
		assertEquals(200, refused.status);
		assertEquals("The licence key is not valid.", errors(refused.body));
		// The installed licence stays: the page does not fall back to the "no valid licence"
		// notice.
		assertFalse(refused.body.contains("No valid licence is installed"));

		// "+" decodes to a single space, which counts as blank and gives the required message, not
		// the invalid one.
		refused = browser.post("/admin/license/edit.html", "license=global&license.key=+");
		assertEquals("Licence key is required.", errors(refused.body));

		// A key of 8001 characters gets the same not-valid message as a malformed one.
		StringBuilder tooLong = new StringBuilder();
		for (int i = 0; i < 8001; i++) {
			tooLong.append('k');
		}
		refused = browser.post("/admin/license/edit.html", "license=global&license.key=" + tooLong);
		assertEquals("The licence key is not valid.", errors(refused.body));

		// The admin screens still work after the refusals.
		assertEquals(200, browser.get("/admin/index.html").status);
	}

	@Test
	public void adHocDownloadIsCreatedListedEditedAndDeleted() throws Exception {
		Program.Browser browser = signedIn();
		assertEquals(200, browser.get("/admin/ad-hoc/list.html").status);
		Program.Response page = browser.get("/admin/ad-hoc/new.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("action=\"/admin/ad-hoc/new.html\""));

		// An empty URL, a target of one space and a sort order of 1.5 each give their own message.
		// _adHoc.enabled is Spring's checkbox marker, telling the server the box was on the form.
		String errors = errors(browser.post("/admin/ad-hoc/new.html",
				"adHoc.bundleId=au.test&adHoc.downloadUrl=&adHoc.target=+&adHoc.sortOrder=1.5&_adHoc.enabled=on").body);
		assertTrue(errors, errors.contains("Download URL is required."));
		assertTrue(errors, errors.contains("Target is required."));
		assertTrue(errors, errors.contains("Sort order must be a valid number."));

		String bundleId = "au.adhoc." + System.nanoTime();
		// The URL is encoded because its ? and = would otherwise split the form body.
		Program.Response created = browser.post("/admin/ad-hoc/new.html", "adHoc.bundleId=" + bundleId
				+ "&adHoc.downloadUrl=" + enc("http://example.com/app?x=1") + "&adHoc.target=_blank&adHoc.sortOrder=3"
				+ "&adHoc.enabled=true&_adHoc.enabled=on");
		assertTrue(errors(created.body), created.body.contains("The ad hoc download has been saved."));
		// The saved page is the edit form, whose adHoc field holds the new record's id.
		String id = formFields(created.body, "adHocForm").get("adHoc");
		assertNotNull("the saved page edits the new record", id);

		String list = browser.get("/admin/ad-hoc/api/list").body;
		assertTrue(list, list.contains("\"id\":\"" + id + "\""));
		assertTrue(list, list.contains("\"bundleId\":\"" + bundleId + "\""));

		Map<String, String> form = formFields(browser.get("/admin/ad-hoc/edit.html?adHoc=" + id).body, "adHocForm");
		assertEquals("http://example.com/app?x=1", form.get("adHoc.downloadUrl"));
		assertEquals("true", form.get("adHoc.enabled"));
		form.put("adHoc.target", "_self");
		// Dropping the checked value while the marker field stays is like unticking the box; the
		// list must then show enabled false.
		form.remove("adHoc.enabled");
		Program.Response edited = browser.post("/admin/ad-hoc/edit.html", encode(form));
		assertTrue(errors(edited.body), edited.body.contains("The ad hoc download has been saved."));
		// The pattern allows no braces between the braces, so it matches only the one flat JSON
		// object that holds this id.
		Matcher item = Pattern.compile("\\{[^{}]*\"id\":\"" + id + "\"[^{}]*\\}").matcher(browser.get("/admin/ad-hoc/api/list").body);
		assertTrue(item.find());
		assertTrue(item.group(), item.group().contains("\"target\":\"_self\""));
		assertTrue(item.group(), item.group().contains("\"enabled\":false"));

		// Delete answers the plain text success, not JSON.
		Program.Response deleted = browser.post("/admin/ad-hoc/api/delete.json", "adHoc=" + id);
		assertEquals(200, deleted.status);
		assertEquals("success", deleted.body);
		assertFalse(browser.get("/admin/ad-hoc/api/list").body.contains(id));
	}

	/**
	 * A person gets the registration email (caught here by a small SMTP listener the mail settings
	 * point at for the while), content is published, the device registers with the emailed token and
	 * sends its audit trail; the admin then finds the entry in the trail, opens it and exports it.
	 */
	@Test
	public void auditFromADeviceShowsInTheTrail() throws Exception {
		Program.Browser browser = signedIn();
		String lastName = "Audit" + System.nanoTime();
		String email = lastName.toLowerCase() + "@example.com";
		browser.post("/admin/person/new.html", "person.firstName=Device&person.lastName=" + lastName + "&person.email=" + enc(email));
		// The unique last name makes the search return this person first.
		Matcher personId = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(browser.get("/admin/person/api/list.json?searchField=" + lastName).body);
		assertTrue("the person was saved", personId.find());

		String token = Program.registrationToken(browser, personId.group(1), email);
		assertEquals(200, browser.get("/admin/publish/api/publish.json").status);

		Program.Browser device = Program.get().browser();
		String deviceId = "device" + System.nanoTime();
		// The Authorization value goes as a query parameter, Basic followed by the emailed token.
		Program.Response registered = device.get("/api/register?email=" + enc(email) + "&deviceId=" + deviceId
				+ "&deviceName=Phone&eulaAccepted=true&clientType=iphone&Authorization=" + enc("Basic " + token));
		Matcher deviceToken = Pattern.compile("\"deviceSecureToken\":\"([^\"]+)\"").matcher(registered.body);
		assertTrue(registered.body, deviceToken.find());
		// Later device calls reuse this prefix, now carrying the device secure token from
		// registration.
		String identity = "email=" + enc(email) + "&deviceId=" + deviceId + "&Authorization=" + enc("Basic " + deviceToken.group(1));

		String action = "Opened plan " + lastName;
		Program.Response audited = device.post("/api/audit", identity + "&actionTypeCode=VIEW_PLAN&action=" + enc(action)
				+ "&timestamp=" + System.currentTimeMillis() + "&timestampOffset=0&timezoneOffset=36000000"
				+ "&latitude=-33.86&longitude=151.2");
		assertEquals("{\"success\":true}", audited.body);
		// A second entry, a minute earlier and without coordinates, so the search has two entries
		// to split into pages.
		assertEquals("{\"success\":true}", device.post("/api/audit", identity + "&actionTypeCode=VIEW_PLAN&action=Closed"
				+ "&timestamp=" + (System.currentTimeMillis() - 60000) + "&timestampOffset=0&timezoneOffset=36000000").body);
		// Without actionTypeCode the audit is refused with an error code instead of success.
		Program.Response refused = device.post("/api/audit", identity + "&action=x&timestamp=1&timestampOffset=0");
		assertTrue(refused.body, refused.body.contains("\"errorCode\":\"e15\""));

		Program.Response page = browser.get("/admin/audit/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/audit/api/list.json"));
		String list = browser.get("/admin/audit/api/list.json?searchField=" + lastName + "&page=1&per_page=20").body;
		assertTrue(list, list.contains("\"action\":\"" + action + "\""));
		assertTrue(list, list.contains("\"personName\":\"Device " + lastName + "\""));
		// A search that matches nothing answers an empty JSON array.
		assertEquals("[]", browser.get("/admin/audit/api/list.json?searchField=nothing" + System.nanoTime()).body);
		// a search's pages, as the page asks for them: the page within the search value
		assertTrue(page.body.contains("encodeURIComponent(state.search + '.json?page=' + state.page)"));
		// One entry per page, with the page number inside the search value as the page's script
		// builds it.
		String first = browser.get("/admin/audit/api/list.json?page=1&per_page=1&searchField=" + enc(lastName + ".json?page=1")).body;
		String second = browser.get("/admin/audit/api/list.json?page=2&per_page=1&searchField=" + enc(lastName + ".json?page=2")).body;
		// XOR: Closed must be on exactly one of the two pages, so the pages do not repeat the same
		// entry.
		assertTrue(first + second, first.contains("\"action\":\"Closed\"") ^ second.contains("\"action\":\"Closed\""));
		assertTrue(first + second, (first + second).contains("\"action\":\"" + action + "\""));
		// The id comes from the page that does not hold Closed, which is the entry with
		// coordinates.
		Matcher auditId = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(first.contains("Closed") ? second : first);
		assertTrue(auditId.find());

		Program.Response detail = browser.get("/admin/audit/view.html?auditId=" + auditId.group(1));
		assertEquals(200, detail.status);
		assertTrue(detail.body.contains(action));
		assertTrue(detail.body.contains("VIEW_PLAN"));
		assertTrue(detail.body.contains("-33.86"));

		// The export is read with Apache POI; row 0 holds the headers and row 1 must be the entry
		// with coordinates and the action.
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(bytesSignedIn(signInCookie(),
				"/admin/audit/api/export.xls?searchField=" + lastName + "&showHidden=true"))).getSheetAt(0);
		assertEquals("Longitude", sheet.getRow(0).getCell(2).getStringCellValue());
		HSSFRow row = sheet.getRow(1);
		assertEquals("Device " + lastName, row.getCell(1).getStringCellValue());
		assertEquals("151.2", row.getCell(2).getStringCellValue());
		assertEquals(action, row.getCell(5).getStringCellValue());
	}

	// ---- helpers (DistributionIT uses them too)

	static Program.Browser signedIn() throws Exception {
		Program.Browser browser = Program.get().browser();
		// Fails the calling test at once if the default admin cannot sign in.
		assertTrue(browser.signIn("admin", "password"));
		return browser;
	}

	/** Signs in a session of its own, for the requests the Browser cannot make; answers its cookie. */
	static String signInCookie() throws Exception {
		// Redirects stay off so the 302 and its Set-Cookie header can be read directly.
		HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url("/admin/j_spring_security_check")).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write("j_username=admin&j_password=password".getBytes("UTF-8"));
		out.close();
		assertEquals(302, connection.getResponseCode());
		// A failed sign-in redirects back to the login page, so a location without "login" means
		// success.
		assertFalse(connection.getHeaderField("Location").contains("login"));
		// Only the name=value part before the first ';' is kept, which is the form a Cookie
		// request header needs.
		return connection.getHeaderField("Set-Cookie").split(";")[0];
	}

	/** A file field of a multipart form. An empty name is what a browser sends when no file is chosen. */
	static final class FilePart {
		final String filename;
		final byte[] content;

		FilePart(String filename, byte[] content) {
			this.filename = filename;
			this.content = content;
		}
	}

	/** Posts multipart/form-data as a browser does; fields are name, value pairs, a value a String or a FilePart. */
	static Program.Response multipart(String cookie, String path, Object... fields) throws Exception {
		// nanoTime makes the boundary text unlikely to appear inside any field value.
		String boundary = "----SystemIT" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come in name, value pairs, so an odd count throws when fields[i + 1] is read past
		// the end.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
			if (fields[i + 1] instanceof FilePart) {
				FilePart file = (FilePart) fields[i + 1];
				// File parts carry the filename and a generic octet-stream type; the raw bytes
				// follow the blank line.
				body.write(("Content-Disposition: form-data; name=\"" + fields[i] + "\"; filename=\"" + file.filename + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				body.write(file.content);
			} else {
				body.write(("Content-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]).getBytes("UTF-8"));
			}
			// The CRLF ends the part's content before the next boundary line.
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with two dashes.
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

		HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url(path)).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Cookie", cookie);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		body.writeTo(out);
		out.close();
		// The Response is built from the connection, as the Browser's responses are, so the tests
		// read both kinds alike.
		return new Program.Response(connection);
	}

	/** The fields a browser would submit from the form with this id (files and buttons left out). */
	static Map<String, String> formFields(String html, String formId) {
		// The form is found only when its id attribute comes first and is written exactly this
		// way; it ends at the first </form> after that.
		int start = html.indexOf("<form id=\"" + formId + "\"");
		assertTrue("no form " + formId, start >= 0);
		String form = html.substring(start, html.indexOf("</form>", start));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// Group 1 is the tag name, group 2 the raw attribute text.
		Matcher tag = Pattern.compile("<(input|textarea|select)\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(form);
		while (tag.find()) {
			Map<String, String> attributes = attributes(tag.group(2));
			String name = attributes.get("name");
			// String.valueOf turns a missing type into "null", so an input without a type is
			// treated as a text field.
			String type = String.valueOf(attributes.get("type")).toLowerCase();
			// Skipped like a browser skips them: unnamed fields, files, buttons, and checkboxes or
			// radios that are not checked.
			if (name == null || type.equals("file") || type.equals("submit") || type.equals("button")
					|| ((type.equals("checkbox") || type.equals("radio")) && !attributes.containsKey("checked"))) {
				continue;
			}
			if (tag.group(1).equalsIgnoreCase("textarea")) {
				// A textarea's value is its unescaped content up to the closing tag.
				int end = form.indexOf("</textarea>", tag.end());
				fields.put(name, unescape(form.substring(tag.end(), end)));
			} else if (tag.group(1).equalsIgnoreCase("select")) {
				// The first option is the default; a later option marked selected replaces it, and
				// the last selected one wins. An option without a value attribute gives null.
				String options = form.substring(tag.end(), form.indexOf("</select>", tag.end()));
				Matcher option = Pattern.compile("<option\\b([^>]*)>").matcher(options);
				String value = null;
				while (option.find()) {
					Map<String, String> optionAttributes = attributes(option.group(1));
					if (value == null || optionAttributes.containsKey("selected")) {
						value = optionAttributes.get("value");
					}
				}
				// A repeated name overwrites the earlier value but keeps the map position of its
				// first appearance.
				fields.put(name, value);
			} else {
				// An input without a value attribute submits an empty string.
				fields.put(name, attributes.containsKey("value") ? attributes.get("value") : "");
			}
		}
		return fields;
	}

	private static Map<String, String> attributes(String tag) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		// Only double-quoted values are read; a bare attribute such as checked or selected maps to
		// "". Names are lower-cased, so lookups use lower case.
		Matcher attribute = Pattern.compile("([\\w.:-]+)(?:=\"([^\"]*)\")?").matcher(tag);
		while (attribute.find()) {
			attributes.put(attribute.group(1).toLowerCase(), attribute.group(2) == null ? "" : unescape(attribute.group(2)));
		}
		return attributes;
	}

	private static String unescape(String html) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return html.replace("&#10;", "\n").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#34;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * Pairs are joined with & in map order, which for these LinkedHashMaps is the form's field
	 * order.
	 */
	static String encode(Map<String, String> fields) throws UnsupportedEncodingException {
		StringBuilder encoded = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (encoded.length() > 0) {
				encoded.append('&');
			}
			encoded.append(enc(field.getKey())).append('=').append(enc(field.getValue()));
		}
		return encoded.toString();
	}

	static String enc(String value) throws UnsupportedEncodingException {
		// Spaces become "+", which the server decodes back into spaces.
		return URLEncoder.encode(value, "UTF-8");
	}

	/** The text of the form's error box, messages separated by a space; "" when there is none. */
	static String errors(String html) {
		// Only the first error box is read; the non-greedy match stops at its own </div>, and
		// DOTALL lets it span lines.
		Matcher errors = Pattern.compile("<div id=\"\\w+\\.errors\" class=\"errors\">(.*?)</div>", Pattern.DOTALL).matcher(html);
		// The <br/> breaks between messages become spaces.
		return errors.find() ? unescape(errors.group(1).replace("<br/>", " ")) : "";
	}

	static byte[] bytes(String url) throws IOException {
		// Sent with no cookie; an error status makes getInputStream throw an IOException, which
		// fails the test.
		return read(((HttpURLConnection) new URL(url).openConnection()).getInputStream());
	}

	static byte[] bytesSignedIn(String cookie, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url(path)).openConnection();
		connection.setRequestProperty("Cookie", cookie);
		// The status is checked first, so a refused export fails with a clear assertion and not
		// while parsing.
		assertEquals(200, connection.getResponseCode());
		return read(connection.getInputStream());
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until the stream ends, when read returns -1; with a non-empty buffer it never
		// returns 0 before that.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static void awaitXmppDone(Program.Browser browser) throws Exception {
		// At most 100 tries 200 ms apart, about 20 seconds in all.
		for (int i = 0; i < 100; i++) {
			if (!browser.get(CONFIGURATION).body.contains("id=\"xmpp-progress\"")) {
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the XMPP job did not finish");
	}

	/** An HTTP stand-in for an API server: records the paths it is asked for and answers a publish success. */
	private static HttpServer apiStandIn(final BlockingQueue<String> paths) throws IOException {
		// Port 0 lets the system choose a free port, which the test reads back from getAddress();
		// a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The handler runs on the server's thread; LinkedBlockingQueue lets the test
				// thread take paths from it safely.
				paths.add(exchange.getRequestURI().getPath());
				byte[] body = "{\"code\":\"PUBLISH_SUCCESS\"}".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				// Every path gets the same success body, with a fixed Content-Length set before
				// the body is written.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
