/*
 * Drives the admin distribution pages over HTTP as a signed-in user. One test takes an app through
 * upload, listing, the edit form, a new build, a settings-only save, the public manifest and
 * download, and deletion. The other posts faulty uploads and edits and reads back the error text.
 * Inputs are built on the fly: ipa zips a small Info.plist with a chosen bundle id and version,
 * and pushCertificate runs the JDK keytool to make a PKCS#12 store under a given password. Bundle
 * ids get a System.nanoTime suffix so repeated runs against one server do not collide, and each
 * test ends by deleting the app it uploaded.
 */
package au.com.priritra.bamboo;

import static au.com.priritra.bamboo.SystemIT.FilePart;
import static au.com.priritra.bamboo.SystemIT.errors;
import static au.com.priritra.bamboo.SystemIT.formFields;
import static au.com.priritra.bamboo.SystemIT.multipart;
import static au.com.priritra.bamboo.SystemIT.signInCookie;
import static au.com.priritra.bamboo.SystemIT.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * App distribution: an iPhone app (.ipa) is uploaded with its push certificate, listed, edited
 * with a new build and deleted; the API serves its manifest.
 */
public class DistributionIT {

	/**
	 * The same URL serves the blank form on GET and takes the multipart submission on POST; EDIT
	 * works the same way but needs the bundle id as iphoneDist.
	 */
	private static final String UPLOAD = "/admin/distribution/iphone-upload.html";
	private static final String EDIT = "/admin/distribution/edit.html";

	@Test
	public void iphoneAppIsUploadedListedEditedAndDeleted() throws Exception {
		// Two forms of session are needed: the Browser for plain GET and POST, and the raw cookie,
		// which multipart posts are sent with.
		Program.Browser browser = signedIn();
		String cookie = signInCookie();
		String bundleId = "au.test.app" + System.nanoTime();
		// The same password must be sent as notificationApnsCertPassword for the upload to
		// succeed; uploadsAreChecked shows that a wrong one is refused.
		byte[] certificate = pushCertificate("secret12");
		assertEquals(200, browser.get(UPLOAD).status);

		Program.Response uploaded = multipart(cookie, UPLOAD, "fileData", new FilePart("Test.ipa", ipa(bundleId, "1.0")),
				"certFile", new FilePart("push.p12", certificate), "iphoneDist.notificationApnsCertPassword", "secret12",
				"iphoneDist.notificationTestMode", "true", "iphoneDist.authenticateDownload", "true",
				"_iphoneDist.authenticateDownload", "on", "iphoneDist.username", "dl", "iphoneDist.password", "dlpw");
		// The page's error text is passed as the assertion message, so a failed upload reports
		// why.
		assertTrue(errors(uploaded.body), uploaded.body.contains("The app has been uploaded."));

		String list = browser.get("/admin/distribution/list.html").body;
		// Both the href and the link text carry the bundle id, so the exact anchor is matched
		// rather than any mention of the id.
		assertTrue(list, list.contains("edit.html?iphoneDist=" + bundleId + "\">" + bundleId + "</a>"));
		assertTrue(list.contains("<td>1.0</td>"));

		Program.Response edit = browser.get(EDIT + "?iphoneDist=" + bundleId);
		assertEquals(200, edit.status);
		assertTrue(edit.body.contains("Test.ipa"));
		assertTrue(edit.body.contains("push.p12"));
		// Reads the inputs of the form named uploadForm into a map keyed by field name, which
		// shows that the saved settings are echoed back on reload.
		Map<String, String> form = formFields(edit.body, "uploadForm");
		assertEquals(bundleId, form.get("iphoneDist"));
		assertEquals("true", form.get("iphoneDist.notificationTestMode"));
		assertEquals("true", form.get("iphoneDist.authenticateDownload"));
		assertEquals("dl", form.get("iphoneDist.username"));

		// a new build of the same app: the version comes from its Info.plist
		Program.Response edited = multipart(cookie, EDIT, "iphoneDist", bundleId,
				"fileData", new FilePart("Test-1.1.ipa", ipa(bundleId, "1.1")), "certFile", new FilePart("", new byte[0]),
				"iphoneDist.notificationApnsCertPassword", "", "iphoneDist.notificationTestMode", "true",
				"iphoneDist.authenticateDownload", "true", "_iphoneDist.authenticateDownload", "on",
				"iphoneDist.username", "dl", "iphoneDist.password", "");
		assertTrue(errors(edited.body), edited.body.contains("The app has been saved."));
		assertTrue(edited.body.contains("Test-1.1.ipa"));
		// The list now shows 1.1, taken from the new build rather than from any form field.
		assertTrue(browser.get("/admin/distribution/list.html").body.contains("<td>1.1</td>"));

		// without a new build the push settings are saved too
		edited = multipart(cookie, EDIT, "iphoneDist", bundleId,
				"fileData", new FilePart("", new byte[0]), "certFile", new FilePart("", new byte[0]),
				"iphoneDist.notificationApnsCertPassword", "", "iphoneDist.notificationTestMode", "false",
				"iphoneDist.authenticateDownload", "true", "_iphoneDist.authenticateDownload", "on",
				"iphoneDist.username", "dl", "iphoneDist.password", "");
		assertTrue(errors(edited.body), edited.body.contains("The app has been saved."));
		// The test-mode flag, flipped from true to false without a new build, is read back from a
		// freshly loaded edit form.
		assertEquals("false", formFields(browser.get(EDIT + "?iphoneDist=" + bundleId).body, "uploadForm")
				.get("iphoneDist.notificationTestMode"));

		// the API hears of it: its manifest names the new version, and the download asks for the password
		String manifest = "";
		// Polls up to 50 times at 200 ms, about ten seconds in all, and stops as soon as the
		// manifest names 1.1, because the API may learn of the edit later than the admin page
		// does.
		for (int i = 0; i < 50 && !manifest.contains("<string>1.1</string>"); i++) {
			Thread.sleep(200);
			// Uses a browser from Program.get() rather than the admin session.
			manifest = Program.get().browser().get("/api/mobile/ios/pub/manifest.plist/" + bundleId).body;
		}
		assertTrue(manifest, manifest.contains("<string>" + bundleId + "</string>"));
		assertTrue(manifest, manifest.contains("<string>1.1</string>"));
		// Download authentication was left on with username dl, so a request without credentials
		// gets 401.
		assertEquals(401, Program.get().browser().get("/api/mobile/ios/download.ipa?bundleId=" + bundleId).status);

		// Delete takes the id as a BundleId form field, and the response body must no longer
		// mention it.
		Program.Response deleted = browser.post("/admin/distribution/api/delete.html", "BundleId=" + bundleId);
		assertEquals(200, deleted.status);
		assertFalse(deleted.body.contains(bundleId));
		assertFalse(browser.get("/admin/distribution/list.html").body.contains(bundleId));
	}

	/**
	 * Each faulty case checks the exact error text, and assertEquals cases also prove that it is
	 * the only error.
	 */
	@Test
	public void uploadsAreChecked() throws Exception {
		String cookie = signInCookie();
		String bundleId = "au.test.checked" + System.nanoTime();
		byte[] certificate = pushCertificate("secret12");

		// An all-empty submission with download authentication on yields five required-field
		// errors at once, so validation reports every missing field rather than stopping at the
		// first.
		String errors = errors(multipart(cookie, UPLOAD, "fileData", new FilePart("", new byte[0]),
				"certFile", new FilePart("", new byte[0]), "iphoneDist.notificationApnsCertPassword", "",
				"iphoneDist.notificationTestMode", "false", "iphoneDist.authenticateDownload", "true",
				"_iphoneDist.authenticateDownload", "on", "iphoneDist.username", "", "iphoneDist.password", "").body);
		assertTrue(errors, errors.contains("iPhone application file (.ipa) is required."));
		assertTrue(errors, errors.contains("Push notification certificate file is required."));
		assertTrue(errors, errors.contains("Push notification certificate password is required."));
		assertTrue(errors, errors.contains("Download username is required."));
		assertTrue(errors, errors.contains("Download password is required."));

		// The content is a valid .ipa; only the .zip name differs, so the type check rests on the
		// file name.
		errors = errors(upload(cookie, new FilePart("Test.zip", ipa(bundleId, "1.0")), certificate, "secret12").body);
		assertEquals("This file type is not allowed.", errors);

		errors = errors(upload(cookie, new FilePart("Test.ipa", ipa(bundleId, "1.0")), certificate, "wrong").body);
		assertEquals("The push notification certificate could not be used. Please check the file and its password.", errors);
		// A refused upload must leave nothing behind in the list.
		assertFalse(signedIn().get("/admin/distribution/list.html").body.contains(bundleId));

		// edited, a build must carry the same bundle id, and a download password needs a username
		assertTrue(upload(cookie, new FilePart("Test.ipa", ipa(bundleId, "1.0")), certificate, "secret12").body
				.contains("The app has been uploaded."));
		// No authenticateDownload value is sent here, so the blank username raises no error and
		// the bundle-id mismatch is the only message.
		errors = errors(multipart(cookie, EDIT, "iphoneDist", bundleId,
				"fileData", new FilePart("Other.ipa", ipa("au.test.other", "2.0")), "certFile", new FilePart("", new byte[0]),
				"iphoneDist.notificationApnsCertPassword", "", "iphoneDist.notificationTestMode", "false",
				"_iphoneDist.authenticateDownload", "on", "iphoneDist.username", "", "iphoneDist.password", "").body);
		assertEquals("The uploaded application does not match the bundle ID of this distribution.", errors);
		// A wrong certificate password and a missing username are reported together in one
		// response.
		errors = errors(multipart(cookie, EDIT, "iphoneDist", bundleId,
				"fileData", new FilePart("", new byte[0]), "certFile", new FilePart("push.p12", certificate),
				"iphoneDist.notificationApnsCertPassword", "wrong", "iphoneDist.notificationTestMode", "false",
				"iphoneDist.authenticateDownload", "true", "_iphoneDist.authenticateDownload", "on",
				"iphoneDist.username", "", "iphoneDist.password", "").body);
		assertTrue(errors, errors.contains("The push notification certificate could not be used."));
		assertTrue(errors, errors.contains("Download username is required."));

		assertEquals(200, signedIn().post("/admin/distribution/api/delete.html", "BundleId=" + bundleId).status);
	}

	private static Program.Response upload(String cookie, FilePart ipa, byte[] certificate, String password) throws Exception {
		// Only the underscore marker is sent for authenticateDownload, and the upload still
		// succeeds with a blank username and password, so a missing value reads as the box left
		// unticked.
		return multipart(cookie, UPLOAD, "fileData", ipa, "certFile", new FilePart("push.p12", certificate),
				"iphoneDist.notificationApnsCertPassword", password, "iphoneDist.notificationTestMode", "false",
				"_iphoneDist.authenticateDownload", "on", "iphoneDist.username", "", "iphoneDist.password", "");
	}

	/** An .ipa: a zip holding Payload/Test.app/Info.plist with the bundle id and version. */
	static byte[] ipa(String bundleId, String version) throws Exception {
		// Holds the bundle id, version and name keys that the server reads back as the app's id
		// and displayed version.
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n"
				+ "  <key>CFBundleIdentifier</key>\n  <string>" + bundleId + "</string>\n"
				+ "  <key>CFBundleVersion</key>\n  <string>" + version + "</string>\n"
				+ "  <key>CFBundleName</key>\n  <string>Test</string>\n"
				+ "</dict>\n</plist>\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("Payload/Test.app/Info.plist"));
		zip.write(plist.getBytes("UTF-8"));
		zip.closeEntry();
		// A second entry gives the app folder content beyond its plist.
		zip.putNextEntry(new ZipEntry("Payload/Test.app/Test"));
		zip.write(new byte[] { 1, 2, 3 });
		zip.closeEntry();
		// Closing writes the zip's central directory; toByteArray before this would return an
		// incomplete archive.
		zip.close();
		return bytes.toByteArray();
	}

	/** A PKCS#12 key store with a self-signed key pair, made by the JDK's keytool. */
	static byte[] pushCertificate(String password) throws Exception {
		File dir = Files.createTempDirectory("push").toFile();
		File store = new File(dir, "push.p12");
		// Takes keytool from the running JVM's java.home so no separate install is needed; the
		// same password protects both the store and the key.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "apns", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=Apple Push Services: test", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", password, "-keypass", password).redirectErrorStream(true).start();
		// Stderr is merged into stdout, so draining this one stream is enough.
		java.io.InputStream output = keytool.getInputStream();
		// Reading to the end keeps keytool from blocking on a full output pipe before waitFor
		// returns.
		while (output.read() >= 0) {
			// keytool's report, not needed
		}
		// A nonzero exit means no usable store was written, so the test stops here.
		assertEquals(0, keytool.waitFor());
		byte[] bytes = Files.readAllBytes(store.toPath());
		// The file is removed before its directory, which must be empty to be deleted.
		store.delete();
		dir.delete();
		return bytes;
	}
}
