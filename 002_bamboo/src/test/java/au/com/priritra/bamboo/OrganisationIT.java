/*
 * Exercises the admin's organisation screens over HTTP as an admin and, in one test, as a limited
 * console user. Offices, departments, titles, positions, data groups, console groups, reference
 * data and BES records are created, edited, renamed and deleted, and the server's refusals are
 * checked. Pages are posted with url-encoded bodies built by form and read as HTML, while the api
 * endpoints are parsed as JSON through the shared Jackson mapper. Records are found again by name
 * in the list JSON, so names carry a System.nanoTime() suffix. The helpers create the data groups
 * and people first, then the records that point at them.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * The organisation screens of the admin, driven as their pages drive them: offices, departments and
 * titles (pages and dialogs), positions, data groups, console groups, reference data and BES
 * servers; then the rules they check (required names, invalid characters, unique data group names,
 * records still in use, a position's people and data groups, the data-group checks).
 */
public class OrganisationIT {

	/**
	 * One Jackson mapper, reused by every test and helper to parse list, save and error answers.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	// ----- one test per job

	@Test
	public void officesAreListedSearchedCreatedEditedRenamedAndDeleted() throws Exception {
		Program.Browser admin = signedIn();
		String name = "Office" + System.nanoTime();
		Program.Response page = admin.get("/admin/office/list.html");
		assertEquals(200, page.status);
		// The list page names the JSON endpoint its table loads from, and the test then calls that
		// endpoint directly.
		assertTrue(page.body.contains("data-list-url=\"/admin/office/api/list\""));
		assertEquals(200, admin.get("/admin/office/new.html").status);

		// The page form is posted with the data-group marker but no group ticked. A success
		// banner, not a redirect, shows the save worked.
		page = admin.post("/admin/office/new.html", form("office.name", name, "office.address", "1 George Street",
				"office.latitude", "-33.86", "office.longitude", "151.2", "_office.dataGroups", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// Searching by the unique name must return exactly one office. Its id drives the edit,
		// rename and delete below.
		JsonNode office = only(admin, "/admin/office/api/list?" + form("searchCriteria.searchField", name));
		assertEquals("1 George Street", office.get("address").getTextValue());
		String id = office.get("id").getTextValue();

		page = admin.get("/admin/office/edit.html?office=" + id);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		// The edit form carries the id both as office and as office.id and resends every field,
		// with a new address and new coordinates.
		page = admin.post("/admin/office/edit.html", form("office", id, "office.id", id, "office.name", name,
				"office.address", "2 Pitt Street", "office.latitude", "-33.87", "office.longitude", "151.21",
				"_office.dataGroups", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		assertEquals("2 Pitt Street", find(admin, "/admin/office/api/list", name).get("address").getTextValue());
		// api/find returns one office as a JSON object, selected by office.id.
		assertEquals(name, JSON.readTree(admin.get("/admin/office/api/find?office.id=" + id).body).get("name").getTextValue());

		// A rename changes only the name: the address set by the edit is still there under the new
		// name.
		Program.Response renamed = admin.post("/admin/office/api/rename.json", form("fromOfficeId", id, "office.name", name + " Renamed"));
		assertEquals(200, renamed.status);
		assertEquals("2 Pitt Street", find(admin, "/admin/office/api/list", name + " Renamed").get("address").getTextValue());

		assertEquals(200, admin.post("/admin/office/api/delete.json", form("office.id", id)).status);
		// After the delete, find gets null because no item in the list has the renamed name.
		assertNull(find(admin, "/admin/office/api/list", name + " Renamed"));
	}

	@Test
	public void departmentsAreEditedAsAPageAndAsADialog() throws Exception {
		// Departments and titles share one flow. The page edit takes the id as id; the dialog edit
		// takes it as departmentId or titleId.
		pageAndDialog("department", "departmentId", "id");
	}

	@Test
	public void titlesAreEditedAsAPageAndAsADialog() throws Exception {
		pageAndDialog("title", "titleId", "id");
	}

	@Test
	public void positionsReportToOthersAndHavePeopleAndDataGroups() throws Exception {
		Program.Browser admin = signedIn();
		String name = "Position" + System.nanoTime();
		String group = createDataGroup(admin, "Group" + System.nanoTime());
		String person = createPerson(admin, "Pos" + System.nanoTime());
		Program.Response page = admin.get("/admin/position/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("data-list-url=\"/admin/position/api/list.json\""));

		// An empty reportsTo makes a top-level position, and the new-position form then offers it
		// as someone to report to.
		page = admin.post("/admin/position/new.html", form("position.name", name + " Boss", "position.reportsTo", "",
				"_position.dataGroups", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		String boss = find(admin, "/admin/position/api/list.json", name + " Boss").get("id").getTextValue();

		page = admin.get("/admin/position/new.html");
		assertTrue(page.body.contains("<option value=\"" + boss + "\">" + name + " Boss</option>"));
		// The second position reports to the boss, is in one data group and has the person
		// assigned. The list JSON resolves reportsTo to the boss's name as reportsToName.
		page = admin.post("/admin/position/new.html", form("position.name", name, "position.reportsTo", boss,
				"position.dataGroups", group, "_position.dataGroups", "on", "position.assignTo", person));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		JsonNode position = find(admin, "/admin/position/api/list.json", name);
		assertEquals(name + " Boss", position.get("reportsToName").getTextValue());
		String id = position.get("id").getTextValue();

		page = admin.get("/admin/position/edit.html?position.id=" + id);
		assertTrue(page.body.contains("<option value=\"" + boss + "\" selected=\"selected\">"));
		assertTrue(page.body.contains("value=\"" + group + "\" checked=\"checked\""));
		assertTrue(page.body.contains("value=\"" + person + "\" checked"));
		// no one ticked and nobody to report to
		page = admin.post("/admin/position/edit.html", form("position.id", id, "position.externalId", "", "position.name", name,
				"position.reportsTo", "", "position.dataGroups", group, "_position.dataGroups", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// Reloading shows the effect of that edit: the person no longer appears on the page and
		// the boss is not selected.
		page = admin.get("/admin/position/edit.html?position.id=" + id);
		assertFalse(page.body.contains("value=\"" + person + "\""));
		assertFalse(page.body.contains("<option value=\"" + boss + "\" selected"));

		assertEquals(200, admin.post("/admin/position/api/rename.json", form("fromPositionId", id, "position.name", name + " Renamed")).status);
		assertNotNull(find(admin, "/admin/position/api/list.json", name + " Renamed"));
		// The earlier edit cleared reportsTo, so the worker no longer points at the boss when both
		// are deleted.
		assertEquals(200, admin.post("/admin/position/api/delete.json", form("position.id", id)).status);
		assertEquals(200, admin.post("/admin/position/api/delete.json", form("position.id", boss)).status);
		assertNull(find(admin, "/admin/position/api/list.json", name + " Renamed"));
	}

	@Test
	public void dataGroupsAndConsoleGroupsHaveFlagsAndPeople() throws Exception {
		Program.Browser admin = signedIn();
		String person = createPerson(admin, "Grp" + System.nanoTime());

		String name = "Group" + System.nanoTime();
		assertTrue(admin.get("/admin/data-group/list.html").body.contains("data-list-url=\"/admin/data-group/api/list.json\""));
		assertTrue(admin.get("/admin/data-group/new.html").body.contains("name=\"dataGroup.read\""));
		// as the page sends it: the check boxes' markers, no one assigned
		Program.Response page = admin.post("/admin/data-group/new.html", form("dataGroup.name", name, "dataGroup.read", "true",
				"_dataGroup.read", "on", "dataGroup.write", "true", "_dataGroup.write", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// The list JSON reports the flags as booleans, and write is true as sent.
		JsonNode group = find(admin, "/admin/data-group/api/list.json", name);
		assertTrue(group.get("write").getBooleanValue());
		String id = group.get("id").getTextValue();
		// The edit resends all fields plus assignTo, which shows the person ticked on the edit
		// page.
		page = admin.post("/admin/data-group/edit.html", form("dataGroup.id", id, "dataGroup.externalId", "", "dataGroup.name", name,
				"dataGroup.read", "true", "_dataGroup.read", "on", "dataGroup.write", "true", "_dataGroup.write", "on",
				"dataGroup.assignTo", person));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		assertTrue(admin.get("/admin/data-group/edit.html?dataGroup.id=" + id).body.contains("value=\"" + person + "\" checked"));
		// This edit leaves out dataGroup.write and assignTo but keeps the _dataGroup.write marker.
		// Write turns false and the person is no longer listed, as the next two checks show.
		page = admin.post("/admin/data-group/edit.html", form("dataGroup.id", id, "dataGroup.externalId", "", "dataGroup.name", name,
				"dataGroup.read", "true", "_dataGroup.read", "on", "_dataGroup.write", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		assertFalse(find(admin, "/admin/data-group/api/list.json", name).get("write").getBooleanValue());
		assertFalse(admin.get("/admin/data-group/edit.html?dataGroup.id=" + id).body.contains("value=\"" + person + "\""));
		// A data-group rename answers with the plain body success.
		assertEquals("success", admin.post("/admin/data-group/api/rename.json", form("fromDataGroupId", id, "dataGroup.name", name + " Renamed")).body);
		assertEquals(200, admin.post("/admin/data-group/api/delete.json", form("dataGroup.id", id)).status);
		assertNull(find(admin, "/admin/data-group/api/list.json", name + " Renamed"));

		// The console-group part reuses the same person. sysAdmin is sent only as its marker, and
		// the list then shows it false.
		name = "Console" + System.nanoTime();
		assertTrue(admin.get("/admin/console-group/list.html").body.contains("data-list-url=\"/admin/console-group/api/list.json\""));
		assertTrue(admin.get("/admin/console-group/new.html").body.contains("name=\"consoleGroup.sysAdmin\""));
		page = admin.post("/admin/console-group/new.html", form("consoleGroup.name", name, "consoleGroup.read", "true",
				"_consoleGroup.read", "on", "consoleGroup.report", "true", "_consoleGroup.report", "on", "_consoleGroup.sysAdmin", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		JsonNode console = find(admin, "/admin/console-group/api/list.json", name);
		assertTrue(console.get("report").getBooleanValue());
		assertFalse(console.get("sysAdmin").getBooleanValue());
		id = console.get("id").getTextValue();
		assertTrue(admin.get("/admin/console-group/edit.html?consoleGroup.id=" + id).body.contains("value=\"Console"));
		// This edit sends report only as a marker and adds publish without one. The list then
		// shows report false and publish true.
		page = admin.post("/admin/console-group/edit.html", form("consoleGroup", id, "consoleGroup.id", id, "consoleGroup.name", name,
				"consoleGroup.read", "true", "_consoleGroup.report", "on", "consoleGroup.publish", "true", "consoleGroup.assignTo", person));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		assertTrue(admin.get("/admin/console-group/edit.html?consoleGroup.id=" + id).body.contains("value=\"" + person + "\" checked"));
		console = find(admin, "/admin/console-group/api/list.json", name);
		assertFalse(console.get("report").getBooleanValue());
		assertTrue(console.get("publish").getBooleanValue());
		// A console-group rename answers with the record as JSON, which holds the new name.
		Program.Response renamed = admin.post("/admin/console-group/api/rename.json", form("fromConsoleGroupId", id, "consoleGroup.name", name + " Renamed"));
		assertTrue(renamed.body, renamed.body.contains("\"name\":\"" + name + " Renamed\""));
		assertEquals(200, admin.post("/admin/console-group/api/delete.json", form("consoleGroup.id", id)).status);
		assertNull(find(admin, "/admin/console-group/api/list.json", name + " Renamed"));
	}

	@Test
	public void referenceDataAndBesServersAreCreatedEditedAndDeleted() throws Exception {
		Program.Browser admin = signedIn();
		String name = "Reference" + System.nanoTime();
		// The category select on the new page must offer IDD.
		assertTrue(admin.get("/admin/referencedata/list.html").body.contains("data-list-url=\"/admin/referencedata/api/list.json\""));
		assertTrue(admin.get("/admin/referencedata/new.html").body.contains("<option value=\"IDD\">IDD</option>"));
		Program.Response page = admin.post("/admin/referencedata/new.html", form("referenceData.categoryCode", "IDD",
				"referenceData.code", "NZ", "referenceData.displayName", name, "referenceData.value", "+64"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// Exactly one record matches the unique display name in a searchField query.
		JsonNode data = only(admin, "/admin/referencedata/api/list.json?" + form("searchCriteria.searchField", name));
		assertEquals("+64", data.get("value").getTextValue());
		String id = data.get("id").getTextValue();
		// The reference-data edit page takes its id as plain id and shows IDD selected.
		page = admin.get("/admin/referencedata/edit.html?id=" + id);
		assertTrue(page.body.contains("<option value=\"IDD\" selected=\"selected\">"));
		page = admin.post("/admin/referencedata/edit.html", form("referenceData", id, "referenceData.id", id,
				"referenceData.categoryCode", "IDD", "referenceData.code", "NZ", "referenceData.displayName", name, "referenceData.value", "+640"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// find is given displayName as the field to match, since that is where this record's
		// unique name is held.
		assertEquals("+640", find(admin, "/admin/referencedata/api/list.json", name, "displayName").get("value").getTextValue());
		assertEquals(200, admin.post("/admin/referencedata/api/delete.json", form("referenceData.id", id)).status);
		assertNull(find(admin, "/admin/referencedata/api/list.json", name, "displayName"));

		name = "Bes" + System.nanoTime();
		assertTrue(admin.get("/admin/bes/list.html").body.contains("data-list-url=\"/admin/bes/api/list\""));
		assertEquals(200, admin.get("/admin/bes/new.html").status);
		// A BES record is created with encrypted ticked. The list reads the port back as a JSON
		// integer.
		page = admin.post("/admin/bes/new.html", form("bes.name", name, "bes.domain", "example.com", "bes.ipAddress", "10.0.0.1",
				"bes.port", "8080", "bes.encrypted", "true", "_bes.encrypted", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		JsonNode bes = find(admin, "/admin/bes/api/list", name);
		assertEquals(8080, bes.get("port").getIntValue());
		id = bes.get("id").getTextValue();
		page = admin.get("/admin/bes/edit.html?id=" + id);
		assertTrue(page.body.contains("value=\"10.0.0.1\""));
		// This edit omits bes.encrypted but keeps its marker, so encrypted turns false; the IP
		// address and port change too.
		page = admin.post("/admin/bes/edit.html", form("bes", id, "bes.id", id, "bes.name", name, "bes.domain", "example.com",
				"bes.ipAddress", "10.0.0.2", "bes.port", "8443", "_bes.encrypted", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		bes = find(admin, "/admin/bes/api/list", name);
		assertEquals("10.0.0.2", bes.get("ipAddress").getTextValue());
		assertFalse(bes.get("encrypted").getBooleanValue());
		// A BES rename and delete both answer with the plain body success, and the port set by the
		// edit survives the rename.
		assertEquals("success", admin.post("/admin/bes/api/rename.json", form("fromBesId", id, "bes.name", name + " Renamed")).body);
		assertEquals(8443, find(admin, "/admin/bes/api/list", name + " Renamed").get("port").getIntValue());
		assertEquals("success", admin.post("/admin/bes/api/delete.json", form("bes.id", id)).body);
		assertNull(find(admin, "/admin/bes/api/list", name + " Renamed"));
	}

	// ----- rules and error paths

	@Test
	public void emptyNamesInvalidCharactersAndBadNumbersAreRefused() throws Exception {
		Program.Browser admin = signedIn();
		// the JSON saves and renames answer 404 with the messages
		assertErrors(admin.post("/admin/office/api/save.json", form("office.name", "", "office.address", "")),
				"Name is required.", "Address is required.", "Longitude is required.", "Latitude is required.");
		// A name made of one space counts as missing, the same as an empty one.
		assertErrors(admin.post("/admin/department/api/save.json", form("department.name", " ")), "Name is required.");
		assertErrors(admin.post("/admin/title/api/save.json", form("title.name", "")), "Name is required.");
		assertErrors(admin.post("/admin/position/api/save.json", form("position.name", "")), "Name is required.");
		assertErrors(admin.post("/admin/console-group/api/save.json", form("consoleGroup.name", "")), "Name is required.");
		assertErrors(admin.post("/admin/bes/api/save.json", form("bes.name", "")), "Name is required.");
		// Messages are compared in order, so the category message must come before the
		// display-name one.
		assertErrors(admin.post("/admin/referencedata/api/save.json", form("referenceData.categoryCode", "", "referenceData.displayName", "")),
				"Category must be selected.", "Display name is required.");
		// Angle brackets are refused in names, with a message that lists them.
		assertErrors(admin.post("/admin/title/api/save.json", form("title.name", "<b>Boss</b>")),
				"Name contains characters that are not allowed: < >");

		// A BES record is created first so the rename has an existing record on which to refuse a
		// blank name.
		String bes = createBes(admin, "Bes" + System.nanoTime());
		assertErrors(admin.post("/admin/bes/api/rename.json", form("fromBesId", bes, "bes.name", "")), "Name is required.");

		// the pages show them on the form
		assertTrue(admin.post("/admin/office/new.html", form("office.name", "", "office.address", "", "office.latitude", "1",
				"office.longitude", "2")).body.contains("Name is required."));
		assertTrue(admin.post("/admin/department/new.html", form("department.name", "")).body.contains("Name is required."));
		assertTrue(admin.post("/admin/title/new.html", form("title.name", "")).body.contains("Name is required."));
		assertTrue(admin.post("/admin/position/new.html", form("position.name", "")).body.contains("Name is required."));
		assertTrue(admin.post("/admin/data-group/new.html", form("dataGroup.name", "")).body.contains("Name is required."));
		assertTrue(admin.post("/admin/console-group/new.html", form("consoleGroup.name", "")).body.contains("Name is required."));
		Program.Response page = admin.post("/admin/referencedata/new.html", form("referenceData.categoryCode", "", "referenceData.displayName", ""));
		assertTrue(page.body.contains("Category must be selected.") && page.body.contains("Display name is required."));
		// A port that is not a number yields a message ending in 'has an invalid value.' and no
		// success banner.
		page = admin.post("/admin/bes/new.html", form("bes.name", "Bes" + System.nanoTime(), "bes.port", "eighty"));
		assertTrue(page.body.contains("has an invalid value."));
		assertFalse(page.body.contains("class=\"success\""));
	}

	@Test
	public void dataGroupNamesAreUnique() throws Exception {
		Program.Browser admin = signedIn();
		String name = "Group" + System.nanoTime();
		// Two groups are made: the first holds the name, and the second is renamed onto it to test
		// the rename check.
		createDataGroup(admin, name);
		String other = createDataGroup(admin, name + " Other");

		// The page, the JSON save and the rename all refuse the taken name with the same message.
		assertTrue(admin.post("/admin/data-group/new.html", form("dataGroup.name", name)).body.contains("Name is already in use."));
		assertErrors(admin.post("/admin/data-group/api/save.json", form("dataGroup.name", name)), "Name is already in use.");
		assertErrors(admin.post("/admin/data-group/api/rename.json", form("fromDataGroupId", other, "dataGroup.name", name)),
				"Name is already in use.");
		// saving a group under its own name is no duplicate
		Program.Response page = admin.post("/admin/data-group/edit.html", form("dataGroup.id", other, "dataGroup.name", name + " Other",
				"dataGroup.read", "true", "_dataGroup.write", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
	}

	@Test
	public void recordsStillInUseAreNotDeleted() throws Exception {
		Program.Browser admin = signedIn();
		// One nanoTime value n is used in every name, which keeps the names unique and ties the
		// related records together.
		long n = System.nanoTime();
		String group = createDataGroup(admin, "Group" + n);
		// The office is in the group. The person is placed in the office, department and title,
		// and the worker position reports to the boss, so every record under test is referenced.
		String office = createOffice(admin, "Office" + n, "office.dataGroups", group);
		String department = save(admin, "department", "Department" + n);
		String title = save(admin, "title", "Title" + n);
		createPerson(admin, "Used" + n, "person.office", office, "person.department", department, "person.title", title);
		String boss = save(admin, "position", "Boss" + n);
		save(admin, "position", "Worker" + n, "position.reportsTo", boss);

		// Every delete is refused with this single message and a 404 or 403, and each record is
		// still listed afterwards.
		String inUse = "This record is still used elsewhere and cannot be deleted.";
		assertErrors(admin.post("/admin/office/api/delete.json", form("office.id", office)), inUse);
		assertErrors(admin.post("/admin/department/api/delete.json", form("department.id", department)), inUse);
		assertErrors(admin.post("/admin/title/api/delete.json", form("title.id", title)), inUse);
		assertErrors(admin.post("/admin/position/api/delete.json", form("position.id", boss)), inUse);
		assertErrors(admin.post("/admin/data-group/api/delete.json", form("dataGroup.id", group)), inUse);
		assertNotNull(find(admin, "/admin/office/api/list", "Office" + n));
		assertNotNull(find(admin, "/admin/department/api/list", "Department" + n));
		assertNotNull(find(admin, "/admin/title/api/list", "Title" + n));
		assertNotNull(find(admin, "/admin/position/api/list.json", "Boss" + n));
		assertNotNull(find(admin, "/admin/data-group/api/list.json", "Group" + n));
	}

	@Test
	public void aPositionsPeopleMustShareOneOfItsDataGroups() throws Exception {
		Program.Browser admin = signedIn();
		long n = System.nanoTime();
		String person = createPerson(admin, "Member" + n);
		// The person belongs to theirs only; other has no members.
		String theirs = createDataGroup(admin, "Theirs" + n, "dataGroup.assignTo", person);
		String other = createDataGroup(admin, "Other" + n);
		// The message uses the full name: the first name Ann set by createPerson plus the last
		// name.
		String message = "Ann Member" + n + " is not in any data group of this position.";

		assertTrue(admin.post("/admin/position/new.html", form("position.name", "Position" + n, "position.dataGroups", other,
				"position.assignTo", person)).body.contains(message));
		assertErrors(admin.post("/admin/position/api/save.json", form("position.name", "Position" + n, "position.dataGroups", other,
				"position.assignTo", person)), message);
		// Neither the page nor the JSON save stored the position.
		assertNull(find(admin, "/admin/position/api/list.json", "Position" + n));

		// one shared group is enough; a position without data groups takes anyone
		Program.Response page = admin.post("/admin/position/new.html", form("position.name", "Position" + n,
				"position.dataGroups", other, "position.dataGroups", theirs, "position.assignTo", person));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// A different name is used because Position plus n exists by now.
		page = admin.post("/admin/position/new.html", form("position.name", "Open" + n, "position.assignTo", person));
		assertTrue(page.body, page.body.contains("class=\"success\""));
	}

	@Test
	public void usersOutsideARecordsDataGroupsAreRefused() throws Exception {
		Program.Browser admin = signedIn();
		long n = System.nanoTime();
		String person = createPerson(admin, "Writer" + n);
		String theirs = createDataGroup(admin, "Theirs" + n, "dataGroup.assignTo", person);
		String other = createDataGroup(admin, "Other" + n);
		// The user's only data group is theirs, the one their person was assigned to.
		Program.Browser user = consoleUser(admin, person, "writer" + n);

		// offices: a new one must be in one of the user's groups; others' cannot be changed or seen
		assertEquals(403, assertErrors(user.post("/admin/office/api/save.json", form("office.name", "Mine" + n, "office.address", "x",
				"office.latitude", "1", "office.longitude", "2")), "Office: access denied. This record is not in any of your data groups.").status);
		// With theirs ticked, the user's own office saves. The admin puts a second office in
		// other, which the user must not reach.
		String mine = createOffice(user, "Mine" + n, "office.dataGroups", theirs);
		String theirsNot = createOffice(admin, "NotMine" + n, "office.dataGroups", other);
		assertNotNull(find(user, "/admin/office/api/list", "Mine" + n));
		// The user's list leaves out offices outside their groups.
		assertNull(find(user, "/admin/office/api/list", "NotMine" + n));
		// The JSON endpoints answer 403 for the other office, while the HTML pages below show
		// Access denied instead.
		assertEquals(403, user.post("/admin/office/api/rename.json", form("fromOfficeId", theirsNot, "office.name", "Taken" + n)).status);
		assertEquals(403, user.post("/admin/office/api/delete.json", form("office.id", theirsNot)).status);
		assertEquals(403, user.get("/admin/office/api/find?office.id=" + theirsNot).status);
		assertTrue(user.get("/admin/office/edit.html?office=" + theirsNot).body.contains("Access denied"));
		assertTrue(user.post("/admin/office/edit.html", form("office", theirsNot, "office.id", theirsNot, "office.name", "Taken" + n,
				"office.address", "x", "office.latitude", "1", "office.longitude", "2", "office.dataGroups", theirs)).body.contains("Access denied"));
		assertTrue(user.post("/admin/office/new.html", form("office.name", "Theirs" + n, "office.address", "x", "office.latitude", "1",
				"office.longitude", "2", "office.dataGroups", other)).body.contains("Access denied"));
		// Neither the refused edit nor the refused create changed anything: no office carries
		// either name.
		assertNull(find(admin, "/admin/office/api/list", "Taken" + n));
		assertNull(find(admin, "/admin/office/api/list", "Theirs" + n));
		assertTrue(user.get("/admin/office/edit.html?office=" + mine).body.contains("value=\"Mine" + n + "\""));
		// The user may delete an office in their own group.
		assertEquals(200, user.post("/admin/office/api/delete.json", form("office.id", mine)).status);

		// departments and titles, as pages and as dialogs
		String department = save(admin, "department", "Department" + n, "department.dataGroups", other);
		// A department and a title in other are refused on the page edit, the dialog edit, rename,
		// the JSON save and delete. The title is still listed for the admin.
		assertTrue(user.get("/admin/department/edit.html?id=" + department).body.contains("Access denied"));
		assertTrue(user.get("/admin/department/api/edit.html?departmentId=" + department).body.contains("Access denied"));
		assertEquals(403, user.post("/admin/department/api/rename.json", form("fromDepartmentId", department, "department.id", department,
				"department.name", "Taken" + n)).status);
		assertEquals(403, user.post("/admin/department/api/delete.json", form("department.id", department)).status);
		String title = save(admin, "title", "Title" + n, "title.dataGroups", other);
		assertTrue(user.get("/admin/title/api/edit.html?titleId=" + title).body.contains("Access denied"));
		assertEquals(403, user.post("/admin/title/api/save.json", form("title.id", title, "title.name", "Taken" + n)).status);
		assertEquals(403, user.post("/admin/title/api/delete.json", form("title.id", title)).status);
		assertNotNull(find(admin, "/admin/title/api/list", "Title" + n));
	}

	// ----- the department and title pattern

	/** Page create/edit, dialog create/edit, rename and delete of a department or title. */
	private static void pageAndDialog(String entity, String dialogParam, String pageParam) throws Exception {
		Program.Browser admin = signedIn();
		String name = entity + System.nanoTime();
		String group = createDataGroup(admin, "Group" + System.nanoTime());
		// For departments and titles the list endpoint has no .json suffix. find reads it for
		// every lookup below.
		String list = "/admin/" + entity + "/api/list";
		Program.Response page = admin.get("/admin/" + entity + "/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("data-list-url=\"" + list + "\""));

		// as a page
		assertEquals(200, admin.get("/admin/" + entity + "/new.html").status);
		// The page create ticks one data group, and the edit page shows it checked.
		page = admin.post("/admin/" + entity + "/new.html", form(entity + ".name", name + " Page", entity + ".dataGroups", group));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		String id = find(admin, list, name + " Page").get("id").getTextValue();
		page = admin.get("/admin/" + entity + "/edit.html?" + pageParam + "=" + id);
		assertTrue(page.body.contains("value=\"" + name + " Page\""));
		assertTrue(page.body.contains("value=\"" + group + "\" checked=\"checked\""));
		// The edit sends only the _dataGroups marker, and the saved record then has no data
		// groups, checked as size 0.
		page = admin.post("/admin/" + entity + "/edit.html", form(entity, id, entity + ".id", id, entity + ".name", name + " Page 2",
				"_" + entity + ".dataGroups", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		assertEquals(0, find(admin, list, name + " Page 2").get("dataGroups").size());

		// as a dialog: a fragment whose form posts to the JSON save
		page = admin.get("/admin/" + entity + "/api/new.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("action=\"/admin/" + entity + "/api/save.json\""));
		assertFalse(page.body.contains("id=\"menu\""));
		// An empty id makes the JSON save create a record. The answer is the saved record as JSON,
		// with its new id and name.
		Program.Response saved = admin.post("/admin/" + entity + "/api/save.json", form(entity + ".id", "", entity + ".name", name,
				entity + ".dataGroups", group));
		assertEquals(200, saved.status);
		String dialogId = JSON.readTree(saved.body).get("id").getTextValue();
		assertEquals(name, JSON.readTree(saved.body).get("name").getTextValue());
		page = admin.get("/admin/" + entity + "/api/edit.html?" + dialogParam + "=" + dialogId);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		assertTrue(page.body.contains("value=\"" + group + "\" checked=\"checked\""));
		// Saving again with that id updates the same record, keeping both the id and its one data
		// group.
		saved = admin.post("/admin/" + entity + "/api/save.json", form(entity, dialogId, entity + ".id", dialogId, entity + ".name", name + " Dialog",
				entity + ".dataGroups", group));
		assertEquals(dialogId, JSON.readTree(saved.body).get("id").getTextValue());
		assertEquals(1, find(admin, list, name + " Dialog").get("dataGroups").size());

		// rename and delete from the list
		assertEquals("success", admin.post("/admin/" + entity + "/api/rename.json", form("from" + capitalised(entity) + "Id", dialogId,
				entity + ".id", dialogId, entity + ".name", name + " Renamed")).body);
		assertNotNull(find(admin, list, name + " Renamed"));
		// Both records, the dialog one and the page one, are deleted, and neither name is listed
		// afterwards.
		assertEquals(200, admin.post("/admin/" + entity + "/api/delete.json", form(entity + ".id", dialogId)).status);
		assertEquals(200, admin.post("/admin/" + entity + "/api/delete.json", form(entity + ".id", id)).status);
		assertNull(find(admin, list, name + " Renamed"));
		assertNull(find(admin, list, name + " Page 2"));
	}

	// ----- helpers

	private static Program.Browser signedIn() throws Exception {
		// Each call opens a new browser session and signs in as admin, failing the test if sign-in
		// fails.
		Program.Browser browser = Program.get().browser();
		assertTrue(browser.signIn("admin", "password"));
		return browser;
	}

	/** A url-encoded form from name/value pairs. */
	private static String form(String... pairs) throws IOException {
		StringBuilder form = new StringBuilder();
		// Reads pairs two at a time, name then value, each URL-encoded as UTF-8 and joined with
		// '&'. An odd count throws on the missing value. For example, form("a b", "x&y") gives
		// a+b=x%26y.
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return form.toString();
	}

	private static String capitalised(String word) {
		// Upper-cases only the first letter, so department becomes Department, which builds
		// fromDepartmentId. An empty word throws.
		return Character.toUpperCase(word.charAt(0)) + word.substring(1);
	}

	/** The item of a JSON list answer ({items: [...]}) whose name (or other field) is the given one, or null. */
	private static JsonNode find(Program.Browser browser, String listUrl, String name) throws IOException {
		return find(browser, listUrl, name, "name");
	}

	private static JsonNode find(Program.Browser browser, String listUrl, String name, String field) throws IOException {
		// Fetches listUrl as given. A non-200 answer fails with the body as the message.
		Program.Response response = browser.get(listUrl);
		assertEquals(response.body, 200, response.status);
		// Items lacking the field are skipped, and the first whose text equals the name is
		// returned. null means no match, which the after-delete checks rely on.
		for (JsonNode item : JSON.readTree(response.body).get("items")) {
			if (item.get(field) != null && name.equals(item.get(field).getTextValue())) {
				return item;
			}
		}
		return null;
	}

	/** The single item of a JSON list answer. */
	private static JsonNode only(Program.Browser browser, String listUrl) throws IOException {
		Program.Response response = browser.get(listUrl);
		assertEquals(response.body, 200, response.status);
		// The filter comes from the caller's query string, and anything other than exactly one
		// item fails.
		JsonNode items = JSON.readTree(response.body).get("items");
		assertEquals(response.body, 1, items.size());
		return items.get(0);
	}

	/** A refused JSON answer: 404 (403 for a data-group denial) with exactly these messages. */
	private static Program.Response assertErrors(Program.Response response, String... messages) throws IOException {
		// Either refusal status passes. The body must be a JSON array of error objects whose
		// errorMessage values match the expected ones in count and order.
		assertTrue(response.status + " " + response.body, response.status == 404 || response.status == 403);
		JsonNode errors = JSON.readTree(response.body);
		assertEquals(response.body, messages.length, errors.size());
		for (int i = 0; i < messages.length; i++) {
			assertEquals(messages[i], errors.get(i).get("errorMessage").getTextValue());
		}
		// The response is returned so a caller can check which of the two statuses came back, as
		// the 403 checks do.
		return response;
	}

	/** Saves a department, title or position through its JSON save; its id. */
	private static String save(Program.Browser browser, String entity, String name, String... more) throws IOException {
		// The name pair goes first, then the caller's extra pairs. For example, save(admin,
		// "position", "Worker1", "position.reportsTo", boss) posts position.name=Worker1 followed
		// by position.reportsTo with the boss id.
		String[] pairs = new String[more.length + 2];
		pairs[0] = entity + ".name";
		pairs[1] = name;
		System.arraycopy(more, 0, pairs, 2, more.length);
		Program.Response response = browser.post("/admin/" + entity + "/api/save.json", form(pairs));
		assertEquals(response.body, 200, response.status);
		// A successful JSON save answers with the record, and its id is returned.
		return JSON.readTree(response.body).get("id").getTextValue();
	}

	private static String createOffice(Program.Browser browser, String name, String... more) throws IOException {
		// Eight fixed entries (name, address, latitude, longitude) come first, then the caller's
		// pairs such as office.dataGroups. A limited user's save without one of their groups is
		// refused.
		String[] pairs = new String[more.length + 8];
		String[] office = { "office.name", name, "office.address", "1 Test Street", "office.latitude", "-33.8", "office.longitude", "151.2" };
		System.arraycopy(office, 0, pairs, 0, office.length);
		System.arraycopy(more, 0, pairs, office.length, more.length);
		Program.Response response = browser.post("/admin/office/api/save.json", form(pairs));
		assertEquals(response.body, 200, response.status);
		return JSON.readTree(response.body).get("id").getTextValue();
	}

	private static String createBes(Program.Browser browser, String name) throws IOException {
		// Only the name and a numeric port are sent.
		Program.Response response = browser.post("/admin/bes/api/save.json", form("bes.name", name, "bes.port", "8080"));
		assertEquals(response.body, 200, response.status);
		return JSON.readTree(response.body).get("id").getTextValue();
	}

	/** A data group made on its page (read and write), with more fields such as dataGroup.assignTo. */
	private static String createDataGroup(Program.Browser browser, String name, String... more) throws IOException {
		// The page answer only shows success, so the id is read back from the list by name.
		String[] pairs = new String[more.length + 6];
		String[] group = { "dataGroup.name", name, "dataGroup.read", "true", "dataGroup.write", "true" };
		System.arraycopy(group, 0, pairs, 0, group.length);
		System.arraycopy(more, 0, pairs, group.length, more.length);
		Program.Response page = browser.post("/admin/data-group/new.html", form(pairs));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		return find(browser, "/admin/data-group/api/list.json", name).get("id").getTextValue();
	}

	/**
	 * A person "Ann <lastName>" made through the people screen's create handler (PersonController,
	 * POST /person/new.html; its page is not this test's business), found again by name.
	 */
	private static String createPerson(Program.Browser admin, String lastName, String... more) throws IOException {
		String[] pairs = new String[more.length + 6];
		String[] person = { "person.firstName", "Ann", "person.lastName", lastName, "person.email", lastName.toLowerCase() + "@example.com" };
		System.arraycopy(person, 0, pairs, 0, person.length);
		System.arraycopy(more, 0, pairs, person.length, more.length);
		// The create answer is ignored. The search must then find exactly one person, so the last
		// name has to be unique; the email is built from the lower-cased last name.
		admin.post("/admin/person/new.html", form(pairs));
		JsonNode found = JSON.readTree(admin.post("/admin/person/api/search.json", form("searchCriteria.searchField", lastName)).body);
		assertEquals(found.toString(), 1, found.size());
		return found.get(0).get("id").getTextValue();
	}

	/**
	 * Makes the person a console user with read and write rights but not a system admin (a console
	 * group of their own, a login through the console-user handlers of SystemUserController), and
	 * signs them in.
	 */
	static Program.Browser consoleUser(Program.Browser admin, String person, String username) throws Exception {
		// Order matters: the console group with the person assigned must exist before the user
		// edit can name its id, and the password must be set before the new browser signs in. The
		// password is derived from the username, so the sign-in can rebuild it.
		String console = "Writers" + System.nanoTime();
		assertTrue(admin.post("/admin/console-group/new.html", form("consoleGroup.name", console, "consoleGroup.read", "true",
				"consoleGroup.write", "true", "consoleGroup.assignTo", person)).body.contains("class=\"success\""));
		String consoleId = find(admin, "/admin/console-group/api/list.json", console).get("id").getTextValue();
		admin.post("/admin/sysuser/edit.html", form("person", person, "person.username", username, "person.statusCode", "active",
				"person.consoleGroups", consoleId));
		admin.post("/admin/sysuser/edit-password.html", form("person", person, "newPassword", "Secret" + username,
				"verifyNewPassword", "Secret" + username));
		Program.Browser user = Program.get().browser();
		assertTrue(user.signIn(username, "Secret" + username));
		return user;
	}
}
