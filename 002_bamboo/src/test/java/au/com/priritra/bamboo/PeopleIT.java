/*
 * Drives the admin web console end to end over HTTP, using signed-in browser sessions from
 * Program, to check people, console users, profiles and passwords. Each test creates its own
 * records, with names that end in System.nanoTime() so that runs against a shared server never
 * clash on names or e-mail addresses, and deletes them afterwards. The helpers sign in the admin,
 * URL-encode form values, pull ids out of the returned HTML or JSON with a regex, and create
 * people and data groups. Side effects that HTTP can't show are checked elsewhere: SMS text in an
 * outbox file, mail in an SMTP log, and console accounts in a directory reached through JNDI on
 * port 3389.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.Test;

/**
 * People, console users, your own profile and the password pages, driven over HTTP as their pages
 * do. SMS land in the SMS stand-in's outbox (smsapi.dir, default target/sms); e-mail is checked in
 * the SMTP sink's log when it can be found (BAMBOO_SERVERS_DIR or ../target/servers).
 */
public class PeopleIT {

	/**
	 * The steps run in order and share the id captured from the save page. There is no finally
	 * block, so a failed assertion leaves the person (and any contact item) on the server.
	 */
	@Test
	public void personIsCreatedListedEditedMessagedRenamedAndDeleted() throws Exception {
		Program.Browser admin = admin();
		String last = "Person" + System.nanoTime();
		String email = last.toLowerCase() + "@example.com";

		Program.Response page = admin.get("/admin/person/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("id=\"grid\""));
		assertEquals(200, admin.get("/admin/person/new.html").status);

		page = admin.post("/admin/person/new.html", "person.firstName=Ann&person.lastName=" + last + "&person.email=" + enc(email));
		assertTrue(page.body, page.body.contains("The person has been saved."));
		// The save page echoes the new record's id in a hidden input named "person", and the
		// regex's group 1 captures that value.
		String id = find(page.body, "name=\"person\" type=\"hidden\" value=\"([^\"]+)\"");

		// The grid and the keyword picklist find the new person.
		String list = admin.get("/admin/person/api/list.json?page=1&per_page=20&searchCriteria.searchField=" + last).body;
		assertTrue(list, list.contains(id) && list.contains("Ann " + last));
		// The picklist takes a wildcard prefix: the first 8 characters of the last name plus "*".
		// That is "Person" and two digits of the nanoTime, so it still matches this person.
		String picks = admin.post("/admin/person/api/search.json", "searchCriteria.searchField=" + enc(last.substring(0, 8) + "*")).body;
		assertTrue(picks, picks.contains("\"id\":\"" + id + "\"") && picks.contains("\"label\":\"Ann " + last + "\""));

		// Edit: the form sends the id as "person" so the stored person is loaded and then changed.
		page = admin.get("/admin/person/edit.html?person.id=" + id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + email + "\""));
		page = admin.post("/admin/person/edit.html", "person=" + id + "&person.firstName=Anne&person.lastName=" + last + "&person.email="
				+ enc(email) + "&_person.dataGroups=on&_person.positions=on&person.title=&person.department=&person.office=");
		assertTrue(page.body, page.body.contains("The person has been saved."));
		assertTrue(admin.get("/admin/person/edit.html?person.id=" + id).body.contains("value=\"Anne\""));

		// A contact item (a mobile, so that SMS can go out).
		String mobile = "+61 4" + String.valueOf(System.nanoTime()).substring(0, 8);
		assertEquals("success", admin.post("/admin/person/api/save-item.json", "person.id=" + id
				+ "&personItem.name=Mobile&personItem.type=mobile&personItem.idd=%2B61&personItem.value=" + enc(mobile)).body);
		String items = admin.get("/admin/person/api/list-items.json?person.id=" + id).body;
		assertTrue(items, items.contains(mobile));
		// Takes the first "id" in the items JSON. The person has only the one mobile item at this
		// point.
		String itemId = find(items, "\"id\":\"([^\"]+)\"");

		// Registration email and SMS from the edit page.
		page = admin.post("/admin/person/edit.html", "person.id=" + id + "&action=send_reg_email");
		assertTrue(page.body, page.body.contains("The registration email has been sent."));
		assertMailTo(email);
		// The registration e-mail above needs no setup, but the SMS action that follows depends on
		// the SMS configuration, so it is set here first.
		enableSms(admin);
		page = admin.post("/admin/person/edit.html", "person.id=" + id + "&action=send_reg_sms");
		assertTrue(page.body, page.body.contains("The registration SMS has been sent."));
		// Outbox lines hold the number, a tab, then the text. The greeting must already use the
		// edited first name "Anne". The first outbox() read is only the failure message.
		assertTrue(outbox(), outbox().contains(mobile + "\tHi Anne, please register"));
		assertTrue(page.body.contains("id=\"sms-form\""));

		// An SMS to this person, and a bulk SMS from the list.
		assertEquals("success", admin.post("/admin/person/api/send-sms.json", "personId=" + id + "&message=Hello+" + last).body);
		assertTrue(outbox().contains(mobile + "\tHello " + last));
		// only Anne of the two has a mobile
		String bare = createPerson(admin, "Bea", last, "b" + email, "");
		page = admin.post("/admin/person/api/bulk-send.json", "bulkSendList=" + id + "&bulkSendList=" + bare
				+ "&msgType=SEND_SMS&message=Bulk+" + last);
		assertEquals(200, page.status);
		// Two people are selected but only one message goes out, because Bea has no contact items.
		assertEquals("1 messages were sent to 2 people.", page.body);
		// Bea was needed only for the bulk send, so she is removed at once. The response isn't
		// checked.
		admin.post("/admin/person/api/delete.json", "person.id=" + bare);
		assertTrue(outbox().contains(mobile + "\tBulk " + last));
		// INSTALL_EMAIL is only queued, so the reply counts people rather than messages sent, and
		// no mail log is checked for it.
		page = admin.post("/admin/person/api/bulk-send.json", "bulkSendList=" + id + "&msgType=INSTALL_EMAIL");
		assertEquals("Messages to 1 people have been queued for sending.", page.body);

		// Remove from XMPP; no devices registered (registering needs a publish to the API).
		page = admin.get("/admin/person/remove-from-xmpp.html?person.id=" + id);
		assertTrue(page.body.contains("The person has been removed from the messaging (XMPP) server."));
		assertEquals("{\"items\":[]}", admin.get("/admin/person/api/list-devices.json?person.id=" + id).body);
		assertEquals("{\"items\":[]}", admin.get("/admin/person/api/list-bes-to-device.json?person.id=" + id).body);

		// Rename from the list, delete the item, delete the person.
		assertEquals("success", admin.post("/admin/person/api/rename.json", "fromPersonId=" + id
				+ "&person.firstName=Annie&person.lastName=" + last + "x").body);
		// The rename also changes the last name to last + "x", so searching for that suffix finds
		// only the renamed record.
		assertTrue(admin.get("/admin/person/api/list.json?searchCriteria.searchField=" + last + "x").body.contains("Annie " + last + "x"));
		assertEquals("success", admin.post("/admin/person/api/delete-item.json", "personItem.id=" + itemId).body);
		assertFalse(admin.get("/admin/person/api/list-items.json?person.id=" + id).body.contains(mobile));
		assertEquals("success", admin.post("/admin/person/api/delete.json", "person.id=" + id).body);
		assertFalse(admin.get("/admin/person/api/list.json?searchCriteria.searchField=" + last + "x").body.contains(id));
		// After the delete, the edit page still answers but reports the missing record.
		assertTrue(admin.get("/admin/person/edit.html?person.id=" + id).body.contains("Record not found"));
	}

	/**
	 * Validation failures from the JSON endpoints come back with status 404 and the messages in
	 * the body. Deleting an unknown id gives 500 instead.
	 */
	@Test
	public void personMistakesShowTheirMessages() throws Exception {
		Program.Browser admin = admin();
		String last = "Rules" + System.nanoTime();
		String email = last.toLowerCase() + "@example.com";
		// Rita is created first so that her e-mail can be reused below to trigger the
		// duplicate-address check.
		String id = createPerson(admin, "Rita", last, email, "");

		Program.Response page = admin.post("/admin/person/new.html", "person.firstName=&person.lastName=X&person.email=not-an-email");
		assertTrue(page.body.contains("First name is required.") && page.body.contains("Please enter a valid email address."));
		page = admin.post("/admin/person/new.html", "person.firstName=X&person.lastName=Y&person.email=" + enc(email));
		assertTrue(page.body.contains("This email address is already used by another person."));

		// A position whose data groups do not include the person's (none).
		String dataGroup = dataGroup(admin, "DG" + last);
		String position = find(admin.post("/admin/position/api/save.json", "position.name=Pos" + last + "&position.dataGroups=" + dataGroup).body,
				"\"id\":\"([^\"]+)\"");
		// The "p" prefix makes the e-mail new, so the only rule that fails is the position's
		// data-group check.
		page = admin.post("/admin/person/new.html", "person.firstName=X&person.lastName=Y&person.email=p" + enc(email)
				+ "&person.positions=" + position + "&_person.positions=on");
		assertTrue(page.body, page.body.contains("The data groups of position Pos" + last + " do not include this person."));

		// Contact items.
		page = admin.post("/admin/person/api/save-item.json", "person.id=" + id + "&personItem.name=M&personItem.type=mobile&personItem.idd=%2B61&personItem.value=0412+345+678");
		// The IDD field is +61, but the value "0412 345 678" doesn't itself start with +61, so it
		// is refused.
		assertEquals(404, page.status);
		assertTrue(page.body.contains("The number must start with the IDD code +61."));
		page = admin.post("/admin/person/api/save-item.json", "person.id=" + id + "&personItem.name=M&personItem.type=mobile&personItem.idd=&personItem.value=0412");
		assertTrue(page.body.contains("IDD code must be selected."));
		page = admin.post("/admin/person/api/save-item.json", "person.id=" + id + "&personItem.name=E&personItem.type=email&personItem.value=bad");
		assertTrue(page.body.contains("Please enter a valid email address."));
		page = admin.post("/admin/person/api/save-item.json", "person.id=" + id + "&personItem.name=&personItem.type=pin&personItem.value=12");
		// Two errors in one post: an empty name, and a PIN of only 2 characters where 8
		// hexadecimal ones are needed.
		assertTrue(page.body.contains("Name is required.") && page.body.contains("A PIN must be exactly 8 hexadecimal characters"));

		// Rename, SMS, bulk send and delete.
		page = admin.post("/admin/person/api/rename.json", "fromPersonId=" + id + "&person.firstName=&person.lastName=");
		assertEquals(404, page.status);
		assertTrue(page.body.contains("First name is required.") && page.body.contains("Last name is required."));
		page = admin.post("/admin/person/api/send-sms.json", "personId=" + id + "&message=");
		assertTrue(page.status == 404 && page.body.contains("Message is required."));
		page = admin.post("/admin/person/api/bulk-send.json", "msgType=SEND_SMS&message=x");
		assertTrue(page.status == 404 && page.body.contains("Person: please make a selection."));
		page = admin.post("/admin/person/api/bulk-send.json", "bulkSendList=" + id + "&msgType=");
		assertTrue(page.body.contains("Message type: please make a selection."));
		page = admin.post("/admin/person/api/bulk-send.json", "bulkSendList=" + id + "&msgType=SEND_MESSAGE&message=");
		assertTrue(page.body.contains("Message is required."));
		// A snapshot of the outbox before the send. Comparing it with a fresh read afterwards
		// proves the refused send wrote nothing.
		String outbox = outbox();
		page = admin.post("/admin/person/api/bulk-send.json", "bulkSendList=" + id + "&msgType=SEND_SMS&message=x");
		assertEquals("No messages were sent: none of the selected people has a valid device.", page.body);
		assertEquals(outbox, outbox());
		page = admin.post("/admin/person/api/delete.json", "person.id=no-such-person");
		assertEquals(500, page.status);
		assertTrue(page.body.contains("The person could not be deleted."));

		// A person who holds a position is still referenced: the console user list will not delete them.
		String holder = createPerson(admin, "Hal", last, "h" + email, "&person.dataGroups=" + dataGroup + "&person.positions=" + position);
		page = admin.post("/admin/sysuser/api/delete.json", "person.id=" + holder);
		assertEquals(404, page.status);
		assertTrue(page.body.contains("This record is still used elsewhere and cannot be deleted."));

		// The person API deletes the same holder that the console user API refused, and then Rita.
		// The data group and position stay on the server.
		assertEquals("success", admin.post("/admin/person/api/delete.json", "person.id=" + holder).body);
		assertEquals("success", admin.post("/admin/person/api/delete.json", "person.id=" + id).body);
	}

	@Test
	public void theActiveDataGroupNarrowsTheList() throws Exception {
		// Two sessions are used: `browser` gets narrowed to the group, while `admin` keeps the
		// full view for cleanup at the end.
		Program.Browser admin = admin();
		String last = "Group" + System.nanoTime();
		String dataGroup = dataGroup(admin, "DG" + last);
		String inGroup = createPerson(admin, "In", last, "in" + last + "@example.com", "&person.dataGroups=" + dataGroup);
		String outside = createPerson(admin, "Out", last, "out" + last + "@example.com", "");

		// Saving a data group adds its creator, so a fresh sign-in may choose it.
		Program.Browser browser = admin();
		assertTrue(browser.get("/admin/person/list.html").body.contains("<option value=\"" + dataGroup + "\""));
		// Sets the session's active data group. The empty id posted later clears it, and the list
		// widens again to both people.
		assertEquals(200, browser.get("/admin/person/api/change-login-data-group.json?dataGroupId=" + dataGroup).status);
		String list = browser.get("/admin/person/api/list.json?searchCriteria.searchField=" + last).body;
		// While narrowed, the search shows only the member, even though both people share the same
		// last name.
		assertTrue(list, list.contains(inGroup) && !list.contains(outside));
		assertTrue(browser.get("/admin/person/list.html").body.contains("<option value=\"" + dataGroup + "\" selected>"));
		// Narrowed to the group, the admin may not delete a person outside it.
		assertEquals(403, browser.post("/admin/person/api/delete.json", "person.id=" + outside).status);
		assertEquals(403, browser.post("/admin/sysuser/api/delete.json", "person.id=" + outside).status);

		assertEquals(200, browser.get("/admin/person/api/change-login-data-group.json?dataGroupId=").status);
		list = browser.get("/admin/person/api/list.json?searchCriteria.searchField=" + last).body;
		assertTrue(list, list.contains(inGroup) && list.contains(outside));

		// Cleanup goes through the session that was never narrowed, and the responses aren't
		// checked.
		admin.post("/admin/person/api/delete.json", "person.id=" + inGroup);
		admin.post("/admin/person/api/delete.json", "person.id=" + outside);
	}

	/**
	 * The try/finally deletes the person even when a step fails. The directory check after it runs
	 * only when every step passed.
	 */
	@Test
	public void consoleUserGetsAUsernameAPasswordAndSignsIn() throws Exception {
		Program.Browser admin = admin();
		String last = "Console" + System.nanoTime();
		String email = last.toLowerCase() + "@example.com";
		String username = "ppl" + System.nanoTime();
		String id = createPerson(admin, "Cora", last, email, "");
		try {
			Program.Response page = admin.get("/admin/sysuser/list.html");
			assertTrue(page.status == 200 && page.body.contains("Console users"));
			assertTrue(admin.get("/admin/sysuser/api/list.json").body.contains(id));

			page = admin.get("/admin/sysuser/edit.html?person=" + id);
			assertEquals(200, page.status);
			// Takes the first console-group checkbox on the edit page and ticks just that one
			// group in the form.
			String consoleGroup = find(page.body, "name=\"person.consoleGroups\" type=\"checkbox\" value=\"([^\"]+)\"");
			// The form is reused for each save, with only the status and action appended. The time
			// zone's "/" is sent as %2F.
			String form = "person=" + id + "&person.firstName=Cora&person.lastName=" + last + "&person.email=" + enc(email) + "&person.username="
					+ username + "&person.consoleGroups=" + consoleGroup + "&_person.consoleGroups=on&person.timeZoneId=Australia%2FSydney";

			// Status is posted empty first to get its message, then set to active for the real
			// save.
			page = admin.post("/admin/sysuser/edit.html", form + "&person.statusCode=");
			assertTrue(page.body.contains("Status must be selected."));
			page = admin.post("/admin/sysuser/edit.html", form + "&person.statusCode=active");
			assertTrue(page.body, page.body.contains("The console user has been saved."));
			assertTrue(page.body.contains("value=\"" + username + "\""));
			assertTrue(page.body.contains("<option value=\"Australia/Sydney\" selected=\"selected\">"));
			// The active console user with a username now has an entry in the shared directory.
			assertTrue(inLdap(username));

			// Set the password: the two entries must match.
			assertTrue(admin.get("/admin/sysuser/edit-password.html?person=" + id).body.contains(username));
			page = admin.post("/admin/sysuser/edit-password.html", "person=" + id + "&newPassword=&verifyNewPassword=");
			assertTrue(page.body.contains("New password is required."));
			page = admin.post("/admin/sysuser/edit-password.html", "person=" + id + "&newPassword=Secret1a&verifyNewPassword=Secret1b");
			assertTrue(page.body.contains("The passwords do not match."));
			page = admin.post("/admin/sysuser/edit-password.html", "person=" + id + "&newPassword=Secret1a&verifyNewPassword=Secret1a");
			assertTrue(page.body, page.body.contains("The password has been changed."));

			// A separate browser with its own session, so the user's sign-in is independent of the
			// admin's.
			Program.Browser user = Program.get().browser();
			assertTrue(user.signIn(username, "Secret1a"));

			// Your profile.
			page = user.get("/admin/user-profile/edit.html");
			assertTrue(page.body.contains("value=\"Cora\"") && page.body.contains(username));
			// "person=me" targets the signed-in user. The string ends with "person.email=", so
			// each post appends the e-mail value to test.
			String profile = "person=me&person.firstName=Cora&person.lastName=" + last + "&person.timeZoneId=UTC&person.email=";
			assertTrue(user.post("/admin/user-profile/edit.html", profile + "bad").body.contains("Please enter a valid email address."));
			String other = createPerson(admin, "Otto", last, "o" + email, "");
			// The "o" address belongs to Otto, who was created just above, so it is refused as a
			// duplicate.
			assertTrue(user.post("/admin/user-profile/edit.html", profile + "o" + enc(email)).body
					.contains("This email address is already used by another person."));
			// Only the first name changes. The user's own e-mail passes the duplicate check.
			page = user.post("/admin/user-profile/edit.html", profile.replace("firstName=Cora", "firstName=Corinna") + enc(email));
			assertTrue(page.body.contains("Your profile has been saved."));
			assertTrue(user.get("/admin/user-profile/edit.html").body.contains("value=\"Corinna\""));
			admin.post("/admin/person/api/delete.json", "person.id=" + other);

			// Your password: the current one is checked by LDAP.
			page = user.post("/admin/user-profile/edit-password.html", "person=me&currentPassword=&newPassword=x&verifyNewPassword=x");
			assertTrue(page.body.contains("Current password is required."));
			page = user.post("/admin/user-profile/edit-password.html", "person=me&currentPassword=Secret1a&newPassword=Secret2a&verifyNewPassword=Secret2b");
			assertTrue(page.body.contains("The passwords do not match."));
			page = user.post("/admin/user-profile/edit-password.html", "person=me&currentPassword=wrong&newPassword=Secret2a&verifyNewPassword=Secret2a");
			// A wrong current password is checked only by the errors block appearing and the
			// success text being absent, not by any exact message.
			assertTrue(page.body.contains("class=\"errors\"") && !page.body.contains("The password has been changed."));
			page = user.post("/admin/user-profile/edit-password.html", "person=me&currentPassword=Secret1a&newPassword=Secret2a&verifyNewPassword=Secret2a");
			assertTrue(page.body, page.body.contains("The password has been changed."));
			// Signing in on a fresh browser proves the directory now holds the new password.
			assertTrue(Program.get().browser().signIn(username, "Secret2a"));

			// A person's password, from the person page.
			page = admin.get("/admin/person/edit.html?person.id=" + id);
			assertTrue(page.body.contains("/person/edit-password.html?person=" + id));
			// The change from the person page, made as admin, also sends the current password.
			page = admin.post("/admin/person/edit-password.html", "person=" + id + "&currentPassword=Secret2a&newPassword=Secret3a&verifyNewPassword=Secret3a");
			assertTrue(page.body, page.body.contains("The password has been changed."));
			assertTrue(Program.get().browser().signIn(username, "Secret3a"));

			// Email account details: a new password goes out by e-mail.
			page = admin.post("/admin/sysuser/edit.html", form + "&person.statusCode=active&action=email_account_details");
			assertTrue(page.body, page.body.contains("The account details have been emailed."));
			assertMailTo(email);

			// The user page (data-group users): names and time zone, console groups shown.
			dataGroup(admin, "DG" + last);
			Program.Browser groupAdmin = admin();
			page = groupAdmin.get("/admin/user/edit.html?person=" + id);
			assertEquals(200, page.status);
			assertTrue(page.body.contains("id=\"console-groups\""));
			assertTrue(groupAdmin.post("/admin/user/edit.html", "person=" + id + "&person.firstName=&person.lastName=" + last).body
					.contains("First name is required."));
			page = groupAdmin.post("/admin/user/edit.html", "person=" + id + "&person.firstName=Cory&person.lastName=" + last + "&person.timeZoneId=UTC");
			assertTrue(page.body.contains("The user has been saved."));
			assertTrue(admin.get("/admin/person/edit.html?person.id=" + id).body.contains("value=\"Cory\""));
		} finally {
			// Deleting the person also removes the LDAP entry from the shared directory.
			admin.post("/admin/person/api/delete.json", "person.id=" + id);
		}
		// Runs only after the finally block has deleted the person, and checks that the directory
		// entry went with it.
		assertFalse(inLdap(username));
	}

	// --- helpers ---

	static Program.Browser admin() throws Exception {
		// Every call opens a new session with the fixed admin credentials, so narrowing one
		// session's data group leaves the others as they were.
		Program.Browser browser = Program.get().browser();
		assertTrue(browser.signIn("admin", "password"));
		return browser;
	}

	static String enc(String value) throws IOException {
		// Form-encodes with UTF-8, e.g. "@" becomes %40, "+" becomes %2B and a space becomes "+".
		return URLEncoder.encode(value, "UTF-8");
	}

	static String find(String text, String regex) {
		// Uses the first match only and returns group 1, so each pattern needs one capturing
		// group. With no match, the test fails and shows both the pattern and the whole text.
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue("no " + regex + " in " + text, matcher.find());
		return matcher.group(1);
	}

	static String createPerson(Program.Browser admin, String first, String last, String email, String more) throws IOException {
		// `more` is appended as it is, so it must start with "&" and already be encoded. It
		// returns the id from the hidden "person" input of the save page.
		Program.Response page = admin.post("/admin/person/new.html", "person.firstName=" + first + "&person.lastName=" + last
				+ "&person.email=" + enc(email) + more);
		assertTrue(page.body, page.body.contains("The person has been saved."));
		return find(page.body, "name=\"person\" type=\"hidden\" value=\"([^\"]+)\"");
	}

	/** A readable and writable data group (its creator is assigned to it), by name. */
	static String dataGroup(Program.Browser admin, String name) throws IOException {
		String list = admin.get("/admin/data-group/api/list.json").body;
		// Looks for an existing group by name. It matches only when id, sortOrder and name appear
		// together in that order, and Pattern.quote makes the name literal. Without a match it
		// falls through to creating the group.
		Matcher existing = Pattern.compile("\"id\":\"([^\"]+)\",\"sortOrder\":[^,]*,\"name\":\"" + Pattern.quote(name) + "\"").matcher(list);
		if (existing.find()) {
			return existing.group(1);
		}
		// The name isn't encoded. Names passed here are "DG" plus letters and digits.
		Program.Response response = admin.post("/admin/data-group/api/save.json", "dataGroup.name=" + name
				+ "&dataGroup.read=true&dataGroup.write=true");
		assertEquals(response.body, 200, response.status);
		return find(response.body, "\"id\":\"([^\"]+)\"");
	}

	/** Whether the shared directory has an entry for the username. */
	static boolean inLdap(String username) throws NamingException {
		// Binds as the directory admin. A failed bind throws NamingException out of the helper,
		// before the try block.
		DirContext context = ldap("uid=admin,ou=people,dc=bamboo,dc=local", "password");
		try {
			// Any other naming error propagates. The finally block closes the context on every
			// path.
			context.getAttributes("uid=" + username + ",ou=people,dc=bamboo,dc=local");
			return true;
		} catch (NameNotFoundException e) {
			return false;
		} finally {
			context.close();
		}
	}

	/** A connection to the local directory of servers/start.sh, bound as the given entry. */
	static DirContext ldap(String principal, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		// The JDK's own LDAP provider, pointed at the loopback address on port 3389.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:3389");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialDirContext(env);
	}

	/** SMS go out only when the global configuration names a MessageMedia account. */
	static void enableSms(Program.Browser admin) throws IOException {
		// Only the username field is posted, and the response isn't checked.
		admin.post("/admin/configuration/edit.html", "configuration=global&configuration.messageMediaUsername=smstest");
	}

	static String outbox() throws IOException {
		File file = new File(System.getProperty("smsapi.dir", "target/sms"), "outbox.txt");
		// Returns the whole file, or "" before any SMS has been written, so the contains checks
		// fail instead of throwing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits for a message to the address in the SMTP sink's log, when the log can be found. */
	static void assertMailTo(String address) throws Exception {
		String dir = System.getenv("BAMBOO_SERVERS_DIR");
		File log = new File(dir != null ? dir : "../target/servers", "smtp.log");
		// Without a log file the check is skipped silently, so mail goes unverified in that setup.
		if (!log.exists()) {
			return;
		}
		// Polls 50 times with 200 ms sleeps, about 10 seconds in all. Any "To:" line for the
		// address anywhere in the log counts, even one from an earlier mail.
		for (int i = 0; i < 50; i++) {
			if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("To: " + address)) {
				return;
			}
			Thread.sleep(200);
		}
		// assertNotNull on null always fails. It is reached only after every poll has missed, and
		// it reports the address and the log path.
		assertNotNull("no mail to " + address + " in " + log, null);
	}
}
