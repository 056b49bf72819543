/*
 * Integration tests that sign in once as the admin and take three kinds of content (role
 * templates, procedures and message templates) through the same path. Each test opens the list and
 * new pages and posts the new form. It reads the new record's id from a hidden field of the
 * success page and checks the record in the JSON list. It then edits the record and copies,
 * renames and deletes it through the api endpoints, re-reading the list after each step. A second
 * test per kind posts bad input and looks for the validation messages, including the 404 that copy
 * or rename answer for a blank name.
 */
package au.com.priritra.bamboo;

import static au.com.priritra.bamboo.PlansIT.form;
import static au.com.priritra.bamboo.PlansIT.hidden;
import static au.com.priritra.bamboo.PlansIT.idOf;
import static au.com.priritra.bamboo.PlansIT.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Role templates, general content (procedures) and message templates, driven through their pages
 * and JSON endpoints as the admin.
 */
public class ContentIT {

	/**
	 * The one signed-in session shared by every test; it is set before any test runs, so no test
	 * signs in for itself.
	 */
	private static Program.Browser admin;

	/**
	 * Runs once for the class; if the sign-in is refused, the failed assertion stops the class
	 * here instead of letting every test fail on its pages.
	 */
	@BeforeClass
	public static void signIn() throws Exception {
		admin = Program.get().browser();
		assertTrue(admin.signIn("admin", "password"));
	}

	@Test
	public void roleTemplatePagesCreateEditCopyRenameAndDelete() throws Exception {
		// The nanoTime suffix makes each run's names distinct, so lookups by name such as idOf
		// find only the records this run created.
		String name = "Warden " + System.nanoTime();
		String list = "/admin/role-template/api/list";
		Program.Response page = admin.get("/admin/role-template/list.html");
		assertEquals(200, page.status);
		// The list page is only checked to embed the address of the API it loads its rows from;
		// the rows themselves are read from that API.
		assertTrue(page.body.contains("/admin/role-template/api/list"));
		assertEquals(200, admin.get("/admin/role-template/new.html").status);

		page = admin.post("/admin/role-template/new.html", form("roleTemplate.name", name));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// The success page carries the new record's id in a hidden input; every later request
		// addresses the record by this id.
		String id = hidden(page.body, "roleTemplate.id");
		// names keys the list by id, so this proves the record is listed under exactly the name
		// that was posted.
		assertEquals(name, names(list).get(id));
		page = admin.get("/admin/role-template/edit.html?roleTemplate.id=" + id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		// The edit form posts the id back together with the changed name; the list is then re-read
		// to see the change under the same id.
		page = admin.post("/admin/role-template/edit.html", form("roleTemplate.id", id, "roleTemplate.name", name + " edited"));
		assertTrue(page.body.contains("class=\"success\""));
		assertEquals(name + " edited", names(list).get(id));

		// The copy takes the new name; the source keeps its own
		assertEquals(200, admin.post("/admin/role-template/api/copy.json", form("fromRoleTemplateId", id, "roleTemplate.name", name + " copy")).status);
		Map<String, String> templates = names(list);
		assertEquals(name + " edited", templates.get(id));
		// The copy's id is not in the copy endpoint's answer, which is only checked for status, so
		// it is found by the copy's name in the freshly read list.
		String copyId = idOf(templates, name + " copy");
		// Rename names its record with fromRoleTemplateId, the same parameter copy uses, while
		// delete takes roleTemplate.id.
		assertEquals(200, admin.post("/admin/role-template/api/rename.json", form("fromRoleTemplateId", copyId, "roleTemplate.name", name + " renamed")).status);
		assertEquals(name + " renamed", names(list).get(copyId));
		assertEquals(200, admin.post("/admin/role-template/api/delete.json", form("roleTemplate.id", copyId)).status);
		// Only the copy is deleted; the edited source made at the start stays in the list.
		assertFalse(names(list).containsKey(copyId));
	}

	@Test
	public void roleTemplateMistakesShowTheirMessages() throws Exception {
		// A name of one space counts as blank, and a name with markup is refused; both messages
		// come back on the new page itself.
		assertTrue(admin.post("/admin/role-template/new.html", form("roleTemplate.name", " ")).body.contains("Name is required."));
		assertTrue(admin.post("/admin/role-template/new.html", form("roleTemplate.name", "<b>Warden</b>")).body
				.contains("contains characters that are not allowed"));
		// Created only to have a real source id for the blank-name copy and rename below.
		String id = hidden(admin.post("/admin/role-template/new.html", form("roleTemplate.name", "Warden " + System.nanoTime())).body, "roleTemplate.id");
		Program.Response copy = admin.post("/admin/role-template/api/copy.json", form("fromRoleTemplateId", id, "roleTemplate.name", ""));
		// The copy endpoint answers a blank name with status 404 and carries the validation
		// message in its body; rename is checked for the status alone.
		assertEquals(404, copy.status);
		assertTrue(copy.body.contains("Name is required."));
		assertEquals(404, admin.post("/admin/role-template/api/rename.json", form("fromRoleTemplateId", id, "roleTemplate.name", "")).status);
	}

	@Test
	public void generalContentPagesCreateEditCopyRenameAndDelete() throws Exception {
		String name = "Evacuation " + System.nanoTime();
		String list = "/admin/procedure/api/list.json";
		// A data group is made first, with read and write set, so the new procedure page has a
		// fresh group to offer and the procedure can be saved into it.
		String dataGroup = json(admin.post("/admin/data-group/api/save.json",
				form("dataGroup.name", "Content " + System.nanoTime(), "dataGroup.read", "true", "dataGroup.write", "true"))).get("id").asText();
		Program.Response page = admin.get("/admin/procedure/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/procedure/api/list.json"));
		page = admin.get("/admin/procedure/new.html");
		assertEquals(200, page.status);
		// The new page lists each data group by its id as an option value, so finding this id
		// shows the fresh group is offered.
		assertTrue(page.body.contains("value=\"" + dataGroup + "\""));

		// The text holds markup, which the list returns unchanged below.
		page = admin.post("/admin/procedure/new.html", form("procedure.name", name, "procedure.text", "<p>Leave by the stairs</p>", "procedure.dataGroups", dataGroup));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		String id = hidden(page.body, "procedure.id");
		// PlansIT.item picks the list entry with this id; the entry carries the name, the text and
		// a dataGroups array of objects with ids.
		JsonNode item = PlansIT.item(json(admin.get(list)), id);
		assertEquals(name, item.get("name").asText());
		assertEquals("<p>Leave by the stairs</p>", item.get("text").asText());
		assertEquals(dataGroup, item.get("dataGroups").get(0).get("id").asText());

		page = admin.get("/admin/procedure/edit.html?procedure.id=" + id);
		assertEquals(200, page.status);
		// The edit page writes the stored markup HTML-escaped and marks the saved data group as
		// checked.
		assertTrue(page.body.contains("&lt;p&gt;Leave by the stairs&lt;/p&gt;"));
		assertTrue(page.body.contains("value=\"" + dataGroup + "\" checked=\"checked\""));
		page = admin.post("/admin/procedure/edit.html", form("procedure.id", id, "procedure.name", name + " edited", "procedure.text", "Use the stairs",
				"procedure.dataGroups", dataGroup));
		assertTrue(page.body.contains("class=\"success\""));
		assertEquals("Use the stairs", PlansIT.item(json(admin.get(list)), id).get("text").asText());

		// The copy must also carry the edited text; this is checked through the list entry found
		// by the copy's id.
		assertEquals(200, admin.post("/admin/procedure/api/copy.json", form("fromProcedureId", id, "procedure.name", name + " copy")).status);
		Map<String, String> procedures = names(list);
		assertEquals(name + " edited", procedures.get(id));
		String copyId = idOf(procedures, name + " copy");
		assertEquals("Use the stairs", PlansIT.item(json(admin.get(list)), copyId).get("text").asText());
		assertEquals(200, admin.post("/admin/procedure/api/rename.json", form("fromProcedureId", copyId, "procedure.name", name + " renamed")).status);
		assertEquals(name + " renamed", names(list).get(copyId));
		assertEquals(200, admin.post("/admin/procedure/api/delete.json", form("procedure.id", copyId)).status);
		assertFalse(names(list).containsKey(copyId));
	}

	@Test
	public void generalContentMistakesShowTheirMessages() throws Exception {
		// An empty name and a text of one space give both required messages on one page.
		Program.Response page = admin.post("/admin/procedure/new.html", form("procedure.name", "", "procedure.text", " "));
		assertTrue(page.body.contains("Name is required."));
		assertTrue(page.body.contains("Text is required."));
		// HTML is allowed in the text, not in the name
		page = admin.post("/admin/procedure/new.html", form("procedure.name", "<i>Drill</i>", "procedure.text", "<i>ok</i>"));
		// Only the name's message is looked for; the markup in the text is not what is refused
		// here.
		assertTrue(page.body.contains("contains characters that are not allowed"));
		// A valid procedure supplies a real id for the blank-name rename.
		String id = hidden(admin.post("/admin/procedure/new.html", form("procedure.name", "Drill " + System.nanoTime(), "procedure.text", "<i>ok</i>")).body,
				"procedure.id");
		// As with the role template copy, a blank rename answers 404 with the message in the body.
		Program.Response rename = admin.post("/admin/procedure/api/rename.json", form("fromProcedureId", id, "procedure.name", " "));
		assertEquals(404, rename.status);
		assertTrue(rename.body.contains("Name is required."));
	}

	@Test
	public void messageTemplatePagesCreateEditCopyRenameAndDelete() throws Exception {
		String name = "Welcome " + System.nanoTime();
		String list = "/admin/message-template/api/list.json";
		Program.Response page = admin.get("/admin/message-template/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/message-template/api/list.json"));
		page = admin.get("/admin/message-template/new.html");
		assertEquals(200, page.status);
		// The type select offers an email and an sms option, with no option preselected on a new
		// template.
		assertTrue(page.body.contains("<option value=\"email\">"));
		assertTrue(page.body.contains("<option value=\"sms\">"));

		// The fields of each type, as the page loads them when the type changes
		page = admin.get("/admin/message-template/get-message-template-fields.html?messageTemplate.type=email&messageTemplate.subject=Hi+%26+bye");
		// The query's Hi+%26+bye arrives decoded as "Hi & bye" and is written back into the
		// subject input HTML-escaped as Hi &amp; bye.
		assertTrue(page.body.contains("name=\"messageTemplate.subject\""));
		assertTrue(page.body.contains("value=\"Hi &amp; bye\""));
		page = admin.get("/admin/message-template/get-message-template-fields.html?messageTemplate.type=sms&messageTemplate.content=Hi");
		// The sms fields have content but no subject input at all.
		assertFalse(page.body.contains("messageTemplate.subject"));
		assertTrue(page.body.contains("name=\"messageTemplate.content\""));
		// With no type parameter, no content field is returned.
		assertFalse(admin.get("/admin/message-template/get-message-template-fields.html").body.contains("messageTemplate.content"));

		// An email template needs subject and content as well as name and type; the mistakes test
		// below shows each one is required.
		page = admin.post("/admin/message-template/new.html", form("messageTemplate.name", name, "messageTemplate.type", "email",
				"messageTemplate.subject", "Hello", "messageTemplate.content", "Dear all"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// The success page keeps the email fields filled in with the saved subject.
		assertTrue(page.body.contains("value=\"Hello\""));
		String id = hidden(page.body, "messageTemplate.id");
		JsonNode item = PlansIT.item(json(admin.get(list)), id);
		assertEquals(name, item.get("name").asText());
		assertEquals("email", item.get("type").asText());

		page = admin.get("/admin/message-template/edit.html?messageTemplate.id=" + id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("<option value=\"email\" selected=\"selected\">"));
		// The content is shown as the text of a textarea, not as an input value.
		assertTrue(page.body.contains(">Dear all</textarea>"));
		// The type changes from email to sms while editing: the answer page drops the subject
		// input, and the list shows the new content.
		page = admin.post("/admin/message-template/edit.html", form("messageTemplate.id", id, "messageTemplate.name", name,
				"messageTemplate.type", "sms", "messageTemplate.content", "Hi all"));
		assertTrue(page.body.contains("class=\"success\""));
		assertFalse(page.body.contains("name=\"messageTemplate.subject\""));
		assertEquals("Hi all", PlansIT.item(json(admin.get(list)), id).get("content").asText());

		assertEquals(200, admin.post("/admin/message-template/api/copy.json", form("fromMessageTemplateId", id, "messageTemplate.name", name + " copy")).status);
		Map<String, String> templates = names(list);
		assertEquals(name, templates.get(id));
		String copyId = idOf(templates, name + " copy");
		// The copy carries the content of its source.
		assertEquals("Hi all", PlansIT.item(json(admin.get(list)), copyId).get("content").asText());
		assertEquals(200, admin.post("/admin/message-template/api/rename.json", form("fromMessageTemplateId", copyId, "messageTemplate.name", name + " renamed")).status);
		assertEquals(name + " renamed", names(list).get(copyId));
		assertEquals(200, admin.post("/admin/message-template/api/delete.json", form("messageTemplate.id", copyId)).status);
		assertFalse(names(list).containsKey(copyId));
	}

	@Test
	public void messageTemplateMistakesShowTheirMessages() throws Exception {
		// An empty name and an empty type each give their own message on the same page.
		Program.Response page = admin.post("/admin/message-template/new.html", form("messageTemplate.name", "", "messageTemplate.type", ""));
		assertTrue(page.body.contains("Name is required."));
		assertTrue(page.body.contains("Type must be selected."));
		// For email, subject and content are both required.
		page = admin.post("/admin/message-template/new.html", form("messageTemplate.name", "Mail", "messageTemplate.type", "email"));
		assertTrue(page.body.contains("Subject is required."));
		assertTrue(page.body.contains("Content is required."));
		// the email fields stay on the page with what was typed
		assertTrue(page.body.contains("name=\"messageTemplate.subject\""));
		// For sms only the content is required; no subject message appears.
		page = admin.post("/admin/message-template/new.html", form("messageTemplate.name", "Text", "messageTemplate.type", "sms"));
		assertFalse(page.body.contains("Subject is required."));
		assertTrue(page.body.contains("Content is required."));
		// The source id "x" names no template made by this test; the answer still shows the
		// blank-name message, and status 404 is all that is checked besides.
		Program.Response copy = admin.post("/admin/message-template/api/copy.json", form("fromMessageTemplateId", "x", "messageTemplate.name", ""));
		assertEquals(404, copy.status);
		assertTrue(copy.body.contains("Name is required."));
	}

	/**
	 * Fetches the list anew on each call and maps each item's id to its name, in the list's order,
	 * so each check sees the state after the request before it.
	 */
	private static Map<String, String> names(String listPath) throws Exception {
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (JsonNode item : json(admin.get(listPath)).get("items")) {
			names.put(item.get("id").asText(), item.get("name").asText());
		}
		return names;
	}
}
