/*
 * Drives the web application over HTTP as one signed-in admin: it posts URL-encoded forms, reads
 * JSON bodies with Jackson and scrapes HTML with regular expressions. The setup method runs once
 * and stores, in static fields, a data group and a person with a mobile number, and every test
 * reads them. SMS traffic is checked through two tab-separated files in the sms folder: the test
 * reads outbox.txt to see what was sent and appends to replies.txt to simulate an incoming text.
 * Sending happens in the background, so the sending test polls the message list until the message
 * is marked complete before it reads the SMS id, the outbox or the message centre.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Touch Base: compose a message and choose its audience, templates, sending by SMS (through the
 * MessageMedia stand-in's outbox), the message centre with the replies a person writes to the
 * stand-in's replies file, the analysis of one response with its reply actions, and the Excel
 * exports. Only one test sends a message: every message of a running program carries the same
 * MessageMedia message id, so replies go to the first message that has it.
 */
public class TouchBaseIT {

	/**
	 * One shared Jackson mapper parses every JSON body, through both map and list.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The admin session is created once in audienceWithAMobile and used by every test and helper,
	 * so all requests share one sign-in.
	 */
	private static Program.Browser admin;
	private static String dataGroupId;
	private static String dataGroupName;
	/**
	 * This is the id of the single person found by the unique first name; the reply checks expect
	 * it in each reply.
	 */
	private static String personId;
	private static String personName;
	/** The mobile number as the stand-in sees it: the IDD and digits, without spaces. */
	private static String mobile;

	/**
	 * This runs once before any test. Names and numbers carry the nanoTime value, so repeated runs
	 * against the same data do not find earlier records.
	 */
	@BeforeClass
	public static void audienceWithAMobile() throws Exception {
		admin = Program.get().browser();
		// Sign-in must succeed, because every later request depends on the admin's session.
		assertTrue(admin.signIn("admin", "password"));
		long unique = System.nanoTime();

		// The stand-in refuses to connect without a MessageMedia account, kept in the global
		// configuration; the editor loads the stored configuration and the fields posted change it.
		admin.post("/admin/configuration/edit.html", form("configuration", "global",
				"configuration.messageMediaUsername", "touchbase", "configuration.messageMediaPassword", "secret"));

		dataGroupName = "Touch Base group " + unique;
		Program.Response response = admin.post("/admin/data-group/api/save.json",
				form("dataGroup.name", dataGroupName, "dataGroup.read", "true", "dataGroup.write", "true"));
		// The body is passed as the assertion message, so a failed save shows the server's answer.
		assertEquals(response.body, 200, response.status);
		dataGroupId = (String) map(response.body).get("id");

		String firstName = "Tina" + unique;
		personName = firstName + " Base";
		admin.post("/admin/person/new.html", form("person.firstName", firstName, "person.lastName", "Base",
				"person.email", "tina" + unique + "@example.com", "person.dataGroups", dataGroupId));
		// The search must find exactly one person, which the unique first name makes likely; its
		// id links the mobile item below to this person.
		List<Map<String, Object>> found = list(admin.post("/admin/person/api/search.json",
				form("searchCriteria.searchField", firstName)).body);
		assertEquals(1, found.size());
		personId = (String) found.get(0).get("id");

		// This takes the last eight decimal digits of the nanoTime value, zero-padded. For
		// example, 123456789012 gives 56789012, so mobile is +61456789012.
		String digits = String.format("%08d", unique % 100000000L);
		mobile = "+614" + digits;
		// The value is posted with spaces. With the digits 56789012 it becomes "+61 456 789 012",
		// while the outbox line checked later holds mobile without spaces.
		response = admin.post("/admin/person/api/save-item.json", form("person.id", personId,
				"personItem.name", "Mobile", "personItem.type", "mobile", "personItem.idd", "+61",
				"personItem.value", "+61 4" + digits.substring(0, 2) + " " + digits.substring(2, 5) + " " + digits.substring(5)));
		assertEquals(response.body, 200, response.status);
	}

	@Test
	public void sendToADataGroupAndWorkWithTheReplies() throws Exception {
		// The nanoTime suffix makes the text unique, so sentMessage and the outbox checks match
		// only this message.
		String text = "Are you safe? Reply YES or NO " + System.nanoTime();

		// Compose, then choose the audience: the message goes on as hidden fields.
		assertEquals(200, admin.get("/admin/touch-base/new-message.html").status);
		Program.Response audience = admin.post("/admin/touch-base/new-message-audience.html",
				form("touchBase.message", text, "touchBaseResponses[0]", "yes", "touchBaseResponses[1]", "no"));
		assertEquals(200, audience.status);
		// The audience page must offer the data group filter, list the group made in setup and
		// carry the message back as a field value.
		assertTrue(audience.body.contains("name=\"searchCriteria.dataGroupIds[0]\""));
		assertTrue(audience.body.contains(dataGroupName));
		assertTrue(audience.body.contains("value=\"" + text + "\""));

		// Send to the people of the data group; the sending runs in the background.
		Program.Response sent = admin.post("/admin/touch-base/send-message.html", form("touchBase.message", text,
				"touchBaseResponses[0]", "yes", "touchBaseResponses[1]", "no",
				"searchCriteria.dataGroupIds[0]", dataGroupId, "searchCriteria.locationIds[0]", "",
				"searchCriteria.departmentIds[0]", "", "searchCriteria.titleIds[0]", ""));
		// Only the data group id has a value; location, department and title are posted empty. A
		// redirect, not a page, is expected.
		assertEquals(302, sent.status);
		assertTrue(sent.location.endsWith("/admin/touch-base/message-centre.html"));
		// The SMS id is known only after sentMessage sees the completed status.
		Map<String, Object> touchBase = sentMessage(text);
		String touchBaseId = (String) touchBase.get("id");
		String smsId = (String) touchBase.get("smsId");
		// Each outbox line is SMS id, number and text separated by tabs, the same layout that
		// reply writes to the replies file.
		assertTrue(outbox().contains(smsId + "\t" + mobile + "\t" + text));
		assertEquals(200, admin.get("/admin/touch-base/message-centre.html").status);

		// The message centre shows its responses, everybody still under Not Responded.
		Program.Response centre = admin.get("/admin/touch-base/message-centre.html?touchBaseId=" + touchBaseId);
		// Before any reply, yes counts 0 and the one person in the group counts under Not
		// Responded.
		assertEquals(200, centre.status);
		assertTrue(centre.body.contains(text));
		assertEquals("0", responseCount(centre.body, "yes"));
		assertEquals("1", responseCount(centre.body, "Not Responded"));

		// The person replies; checking collects the reply and files it by its first word.
		reply(smsId, mobile, "Yes I am safe");
		// The reply is written before this request, so the check can collect it, and the counts
		// below are read after it.
		Program.Response checked = admin.get("/admin/touch-base/api/check-responses.json?touchBaseId=" + touchBaseId);
		assertEquals(200, checked.status);
		assertFalse(checked.body.isEmpty());
		Program.Response responses = admin.get("/admin/touch-base/get-responses.html?touchBaseId=" + touchBaseId);
		assertEquals("1", responseCount(responses.body, "yes"));
		assertEquals("0", responseCount(responses.body, "Not Responded"));
		// The yes response's id is scraped from the link after its row. It keys the analysis, the
		// replies list and the reply export below.
		String yesId = responseId(responses.body, "yes");

		// The xls body is searched as plain text for the sheet label and the reply text.
		Program.Response export = admin.get("/admin/touch-base/api/export.xls?touchBaseId=" + touchBaseId);
		assertEquals(200, export.status);
		assertTrue(export.body.contains("Respondents to yes"));
		assertTrue(export.body.contains("Yes I am safe"));

		// Analysis of the yes response and its reply.
		Program.Response analysis = admin.get("/admin/touch-base/analysis.html?response.id=" + yesId);
		assertEquals(200, analysis.status);
		assertTrue(analysis.body.contains(text));
		List<Map<String, Object>> replies = replies(yesId);
		assertEquals(1, replies.size());
		String replyId = (String) replies.get(0).get("id");
		assertEquals("Yes I am safe", replies.get(0).get("replyText"));
		assertEquals(personId, replies.get(0).get("personId"));
		assertEquals(personName, replies.get(0).get("personName"));

		// Reply actions answer with the bare word success, not JSON.
		assertEquals("success", admin.post("/admin/touch-base/api/response-reply/status.json",
				form("responseReplyId", replyId, "status", "Called")).body);
		assertEquals("Called", replies(yesId).get(0).get("status"));

		String answer = "Thanks, stay where you are " + System.nanoTime();
		assertEquals("success", admin.post("/admin/touch-base/api/response-reply/send-sms.json",
				form("personId", personId, "message", answer)).body);
		// The answer to the person is expected as its own line in the same outbox.
		assertTrue(outbox().contains(answer));

		// Bulk actions on the selected replies.
		assertEquals("success", admin.post("/admin/touch-base/api/bulk-action.json",
				form("bulkActionList", replyId, "action", "updateStatus", "value", "Closed")).body);
		// updateStatus, with a selection of one reply id, replaces Called with Closed.
		assertEquals("Closed", replies(yesId).get(0).get("status"));

		String bulkText = "Bulk follow-up " + System.nanoTime();
		assertEquals("success", admin.post("/admin/touch-base/api/bulk-action.json",
				form("bulkActionList", replyId, "action", "newSMSMessage", "value", bulkText)).body);
		assertTrue(outbox().contains(bulkText));

		// Counting the lines before and after shows resendOriginalSMS writes the original line
		// once more with the same SMS id; a contains check would already pass.
		int before = occurrences(outbox(), smsId + "\t" + mobile + "\t" + text);
		assertEquals("success", admin.post("/admin/touch-base/api/bulk-action.json",
				form("bulkActionList", replyId, "action", "resendOriginalSMS", "value", "")).body);
		assertEquals(before + 1, occurrences(outbox(), smsId + "\t" + mobile + "\t" + text));

		// The reply export must show the latest status, Closed, with the reply text and the
		// person's full name.
		Program.Response replyExport = admin.get("/admin/touch-base/api/response-reply/export.xls?touchBaseResponseId=" + yesId);
		assertEquals(200, replyExport.status);
		assertTrue(replyExport.body.contains("Yes I am safe"));
		assertTrue(replyExport.body.contains("Closed"));
		assertTrue(replyExport.body.contains(personName));
	}

	@Test
	public void templatesAreSavedListedAndLoaded() throws Exception {
		String name = "Roll call " + System.nanoTime();
		// Template responses are posted one per line; "in\nout" is expected back unchanged from
		// find-by-id.
		Program.Response saved = admin.post("/admin/touch-base/api/save-message-template.json", form("touchBase.name", name,
				"touchBase.message", "Roll call: reply IN or OUT", "touchBase.templateResponses", "in\nout"));
		assertEquals(saved.body, 200, saved.status);
		String id = (String) map(saved.body).get("id");
		assertEquals(name, map(saved.body).get("name"));

		// The saved template appears by name as an option on the compose page.
		assertTrue(admin.get("/admin/touch-base/new-message.html").body.contains(">" + name + "</option>"));
		Map<String, Object> template = map(admin.get("/admin/touch-base/api/find-by-id.json?id=" + id).body);
		assertEquals("Roll call: reply IN or OUT", template.get("message"));
		assertEquals("in\nout", template.get("templateResponses"));

		// A template needs a name and a message; an unknown id is refused.
		Program.Response empty = admin.post("/admin/touch-base/api/save-message-template.json",
				form("touchBase.name", " ", "touchBase.message", ""));
		// Validation failures answer 404 with every message in the body at once; a name of a
		// single space counts as missing.
		assertEquals(404, empty.status);
		assertTrue(empty.body.contains("Name is required."));
		assertTrue(empty.body.contains("Message is required."));
		Program.Response unknown = admin.get("/admin/touch-base/api/find-by-id.json?id=no-such-template");
		// An unknown id is refused with 404 and the id message rather than an empty object.
		assertEquals(404, unknown.status);
		assertTrue(unknown.body.contains("Invalid or too long: id."));
		// Templates are not sent messages: the message centre leaves them out of its list.
		assertEquals(Boolean.TRUE, find(list(admin.get("/admin/touch-base/api/list.json").body), id).get("template"));
	}

	@Test
	public void aMessageNeedsTextWithinTheLimitAndDifferentResponses() throws Exception {
		// An empty message and duplicate responses fail together, and the page stays on composing
		// without the audience filter.
		Program.Response response = admin.post("/admin/touch-base/new-message-audience.html",
				form("touchBase.message", "", "touchBaseResponses[0]", "yes", "touchBaseResponses[1]", "yes"));
		assertEquals(200, response.status);
		assertTrue(response.body.contains("Message is required."));
		assertTrue(response.body.contains("Each response must be different."));
		assertFalse(response.body.contains("searchCriteria.dataGroupIds"));

		// 161 characters is one past the limit of 160; the 160-character substring below must
		// pass.
		String tooLong = String.join("", Collections.nCopies(161, "x"));
		response = admin.post("/admin/touch-base/new-message.html", form("touchBase.message", tooLong));
		assertTrue(response.body.contains("Invalid or too long: Message, maximum length 160."));

		response = admin.post("/admin/touch-base/new-message.html", form("touchBase.message", tooLong.substring(1)));
		assertFalse(response.body.contains("class=\"errors\""));
		assertTrue(response.body.contains("class=\"success\""));
	}

	@Test
	public void replyActionsCheckTheirInput() throws Exception {
		// An empty status is refused first; "Thirteen char", at 13 characters, is one over the
		// limit of 12.
		Program.Response response = admin.post("/admin/touch-base/api/response-reply/status.json",
				form("responseReplyId", "any", "status", ""));
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Status is required."));
		response = admin.post("/admin/touch-base/api/response-reply/status.json",
				form("responseReplyId", "any", "status", "Thirteen char"));
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Status must not be longer than 12 characters."));

		// A message of a single space counts as missing.
		response = admin.post("/admin/touch-base/api/response-reply/send-sms.json", form("personId", personId, "message", " "));
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Message is required."));

		// With no bulkActionList field, the selection error is reported instead of any action.
		response = admin.post("/admin/touch-base/api/bulk-action.json", form("action", "updateStatus", "value", "Closed"));
		assertEquals(404, response.status);
		assertTrue(response.body.contains("Responses: please make a selection."));
	}

	/** Waits for the background sending to finish and answers the message from the list. */
	private static Map<String, Object> sentMessage(String text) throws Exception {
		// The loop polls for up to 60 seconds, every 250 ms. A match needs both the text and the
		// SMS_SEND_COMPLETED status code, so a listed but unfinished message keeps it waiting.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			for (Map<String, Object> touchBase : list(admin.get("/admin/touch-base/api/list.json").body)) {
				if (text.equals(touchBase.get("message")) && "SMS_SEND_COMPLETED".equals(touchBase.get("statusCode"))) {
					return touchBase;
				}
			}
			Thread.sleep(250);
		}
		// A timeout fails the test with the text, instead of returning null.
		throw new AssertionError("the message was not sent: " + text);
	}

	/**
	 * This lists the replies filed under one response id, parsed as a JSON array of objects.
	 */
	private static List<Map<String, Object>> replies(String responseId) throws Exception {
		return list(admin.get("/admin/touch-base/api/replies/list.json?response.id=" + responseId).body);
	}

	/**
	 * A linear search by "id" that fails the test when the id is absent, so callers never get
	 * null.
	 */
	private static Map<String, Object> find(List<Map<String, Object>> items, String id) {
		for (Map<String, Object> item : items) {
			if (id.equals(item.get("id"))) {
				return item;
			}
		}
		throw new AssertionError("not listed: " + id);
	}

	/** The count shown for a response in the message centre's responses table. */
	private static String responseCount(String html, String responseText) {
		// Pattern.quote makes the response text literal, and only whitespace may separate the text
		// cell from the count cell. For example, <td class="response-text">yes</td> <td
		// class="response-count">1</td> gives "1".
		Matcher matcher = Pattern.compile("<td class=\"response-text\">" + Pattern.quote(responseText)
				+ "</td>\\s*<td class=\"response-count\">(\\d+)</td>").matcher(html);
		assertTrue("no response " + responseText, matcher.find());
		return matcher.group(1);
	}

	private static String responseId(String html, String responseText) {
		// DOTALL with the lazy .*? takes the first response.id link after the text cell, even
		// across lines; the id may hold only lowercase hex digits and hyphens.
		Matcher matcher = Pattern.compile("<td class=\"response-text\">" + Pattern.quote(responseText)
				+ "</td>.*?response\\.id=([0-9a-f-]+)", Pattern.DOTALL).matcher(html);
		assertTrue("no response " + responseText, matcher.find());
		return matcher.group(1);
	}

	private static File smsFolder() {
		// The folder comes from the smsapi.dir system property, default target/sms relative to the
		// working directory; mkdirs runs first so replies can be written into it.
		File folder = new File(System.getProperty("smsapi.dir", "target/sms"));
		folder.mkdirs();
		return folder;
	}

	private static String outbox() throws Exception {
		File outbox = new File(smsFolder(), "outbox.txt");
		// A missing outbox reads as an empty string, so contains checks fail instead of throwing.
		return outbox.isFile() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** What a person's phone does: the stand-in hands the reply out at the next check. */
	private static void reply(String messageId, String number, String text) throws Exception {
		// One tab-separated line per reply. CREATE with APPEND makes the file if missing and keeps
		// earlier replies.
		List<String> lines = new ArrayList<String>();
		lines.add(messageId + "\t" + number + "\t" + text);
		Files.write(new File(smsFolder(), "replies.txt").toPath(), lines, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static int occurrences(String text, String part) {
		int count = 0;
		// The search restarts one character after each match, so overlapping matches count; "aaa"
		// holds "aa" twice.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			count++;
		}
		return count;
	}

	/**
	 * Arguments are name and value pairs, each URL-encoded as UTF-8 and joined with '&'; form("a
	 * b", "x&y") gives "a+b=x%26y". An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static String form(String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		return form.toString();
	}

	private static Map<String, Object> map(String json) throws Exception {
		// A null body fails the assertion here rather than inside Jackson.
		assertNotNull(json);
		return JSON.readValue(json, new TypeReference<Map<String, Object>>() { });
	}

	private static List<Map<String, Object>> list(String json) throws Exception {
		// The body must be a JSON array of objects, or Jackson throws.
		return JSON.readValue(json, new TypeReference<List<Map<String, Object>>>() { });
	}
}
