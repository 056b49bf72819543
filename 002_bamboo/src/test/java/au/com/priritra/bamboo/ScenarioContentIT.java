/*
 * Works the admin pages and JSON endpoints that edit a scenario's content. Each test signs in its
 * own browser, makes a fresh plan and scenario with newScenario, then creates records through HTML
 * forms or api/save.json, reads them back from list endpoints and checks copy, rename and delete.
 * Names carry System.nanoTime, so records left by other tests in the same running program never
 * match an idOf lookup. Form pages report success by a success class in the returned page.
 * Refusing JSON endpoints answer 404 with a list of errorMessage entries, which errors reads.
 * Records made by the helpers feed later steps: roles into teams, teams and sites into screens
 * that refer to them, and data groups into plans, positions and offices.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * The content of a plan's scenario, worked from its pages as a person would: roles (from a role
 * template), teams, activity categories and activities, role responsibilities, relocation sites
 * (with the geocoder stand-in and the contact fragments), role-to-position assignments, and the
 * screen-type fragments that activities, responsibilities and home screen content load. Each plan
 * and scenario is made through the plan and scenario endpoints first.
 */
public class ScenarioContentIT {

	/**
	 * One Jackson mapper serves all parsing; answers are read as plain maps and lists, never into
	 * typed objects.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Message texts the app is expected to show; tests match them by equality or containment, so a
	 * change in the app's wording fails them here.
	 */
	private static final String REQUIRED_NAME = "Name is required.";
	/**
	 * Only part of a message, so it is always matched with contains rather than equals.
	 */
	private static final String NOT_ALLOWED = "contains characters that are not allowed";
	private static final String STILL_USED = "This record is still used elsewhere and cannot be deleted.";

	@Test
	public void rolesAreMadeFromATemplateListedCopiedRenamedAndDeleted() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);
		// The template gets one responsibility so the role made from it can be checked for that
		// copied responsibility below.
		String template = newRoleTemplateWithAResponsibility(browser, "Call the fire brigade");

		Program.Response page = browser.get("/admin/role/list.html?scenario=" + scenario.id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains(scenario.name));
		// The list page only names the JSON endpoint its script loads; the rows themselves are
		// fetched from api/list below.
		assertTrue(page.body.contains("/admin/role/api/list"));

		assertEquals(200, browser.get("/admin/role/new.html?scenario=" + scenario.id).status);
		String name = "Warden " + System.nanoTime();
		// The form sends role.id empty, as the new page does, and names the template through
		// roleTemplateId.
		page = browser.post("/admin/role/new.html", form("scenario", scenario.id, "role.id", "", "role.scenarioId", scenario.id,
				"role.name", name, "roleTemplateId", template));
		assertEquals(200, page.status);
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// idOf finds the role by its exact name among the list's items; null would mean the save
		// did not happen.
		String role = idOf(items(browser.get("/admin/role/api/list?searchCriteria.dependentId=" + scenario.id)), name);
		assertNotNull(role);
		// the template's responsibility was copied to the new role
		assertNotNull(idOf(items(browser.get("/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + role)),
				"Call the fire brigade"));

		page = browser.get("/admin/role/edit.html?scenario=" + scenario.id + "&role.id=" + role);
		assertEquals(200, page.status);
		// The edit page shows the stored name in its input's value attribute.
		assertTrue(page.body.contains("value=\"" + name + "\""));
		page = browser.post("/admin/role/edit.html", form("scenario", scenario.id, "role.id", role, "role.scenarioId", scenario.id,
				"role.name", name + " edited"));
		assertTrue(page.body.contains("class=\"success\""));

		// Copy makes a new record with the given name from fromRoleId, while rename changes
		// fromRoleId itself, so afterwards the original id carries the renamed name and the copy
		// has an id of its own.
		Program.Response answer = browser.post("/admin/role/api/copy.json", form("scenario", scenario.id, "fromRoleId", role,
				"role.name", name + " copy"));
		assertEquals(200, answer.status);
		answer = browser.post("/admin/role/api/rename.json", form("scenario", scenario.id, "fromRoleId", role,
				"role.name", name + " renamed"));
		assertEquals(200, answer.status);
		List<Map<String, Object>> roles = items(browser.get("/admin/role/api/list?searchCriteria.dependentId=" + scenario.id));
		assertEquals(role, idOf(roles, name + " renamed"));
		String copy = idOf(roles, name + " copy");
		assertNotNull(copy);

		// Only the copy is deleted; its name must then be gone from the scenario's role list.
		answer = browser.post("/admin/role/api/delete.json", form("scenario", scenario.id, "role.id", copy));
		assertEquals(200, answer.status);
		assertNull(idOf(items(browser.get("/admin/role/api/list?searchCriteria.dependentId=" + scenario.id)), name + " copy"));
	}

	@Test
	public void aRoleNeedsAPlainNameAndIsKeptWhileATeamHasIt() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);

		// A name of one space counts as missing: the page still answers 200 but shows the required
		// message and no success.
		Program.Response page = browser.post("/admin/role/new.html", form("scenario", scenario.id, "role.scenarioId", scenario.id,
				"role.name", " "));
		assertEquals(200, page.status);
		assertTrue(page.body.contains(REQUIRED_NAME));
		assertFalse(page.body.contains("class=\"success\""));

		String role = newRole(browser, scenario, "Lead " + System.nanoTime());
		// Markup in the name makes the rename endpoint answer 404 with the not-allowed message in
		// its body.
		Program.Response answer = browser.post("/admin/role/api/rename.json", form("scenario", scenario.id, "fromRoleId", role,
				"role.name", "Lead <b>"));
		assertEquals(404, answer.status);
		assertTrue(answer.body.contains(NOT_ALLOWED));
		answer = browser.post("/admin/role/api/copy.json", form("scenario", scenario.id, "fromRoleId", role, "role.name", ""));
		assertEquals(404, answer.status);
		// errors reads the JSON array of the refusal; get(0) takes the first message, so the
		// required message must come first.
		assertEquals(REQUIRED_NAME, errors(answer).get(0));

		// Once a team lists the role, deleting the role is refused as still used.
		newTeam(browser, scenario, "Team " + System.nanoTime(), role);
		answer = browser.post("/admin/role/api/delete.json", form("scenario", scenario.id, "role.id", role));
		assertEquals(404, answer.status);
		assertEquals(STILL_USED, errors(answer).get(0));
	}

	@Test
	public void teamsAreMadeFromRolesListedCopiedRenamedAndDeleted() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);
		String roleName = "Searcher " + System.nanoTime();
		String role = newRole(browser, scenario, roleName);

		Program.Response page = browser.get("/admin/team/list.html?scenario=" + scenario.id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/team/api/list"));
		page = browser.get("/admin/team/new.html?scenario=" + scenario.id);
		assertEquals(200, page.status);
		// The new-team page lists the scenario's roles by name, so the role made above must
		// appear.
		assertTrue(page.body.contains(roleName));

		String name = "Search party " + System.nanoTime();
		// A team without roles is refused; the next post adds the role id under team.roles.
		page = browser.post("/admin/team/new.html", form("scenario", scenario.id, "team.scenarioId", scenario.id, "team.name", name));
		assertTrue(page.body.contains("Assigned roles is required."));
		page = browser.post("/admin/team/new.html", form("scenario", scenario.id, "team.scenarioId", scenario.id, "team.name", name,
				"team.roles", role));
		assertTrue(page.body.contains("class=\"success\""));
		String team = idOf(items(browser.get("/admin/team/api/list?searchCriteria.dependentId=" + scenario.id)), name);
		assertNotNull(team);

		page = browser.get("/admin/team/edit.html?scenario=" + scenario.id + "&team.id=" + team);
		assertEquals(200, page.status);
		// The edit page marks the team's role as a checked option by its id.
		assertTrue(page.body.contains("value=\"" + role + "\" checked"));
		page = browser.post("/admin/team/edit.html", form("scenario", scenario.id, "team.id", team, "team.scenarioId", scenario.id,
				"team.name", name, "team.roles", role, "team.hideOnDevice", "true"));
		assertTrue(page.body.contains("class=\"success\""));

		assertEquals(200, browser.post("/admin/team/api/copy.json", form("scenario", scenario.id, "fromTeamId", team,
				"team.name", name + " copy")).status);
		assertEquals(200, browser.post("/admin/team/api/rename.json", form("scenario", scenario.id, "fromTeamId", team,
				"team.name", name + " renamed")).status);
		// An empty name on rename is refused with the same message as a blank name on create.
		Program.Response answer = browser.post("/admin/team/api/rename.json", form("scenario", scenario.id, "fromTeamId", team,
				"team.name", ""));
		assertEquals(404, answer.status);
		assertEquals(REQUIRED_NAME, errors(answer).get(0));
		List<Map<String, Object>> teams = items(browser.get("/admin/team/api/list?searchCriteria.dependentId=" + scenario.id));
		assertEquals(team, idOf(teams, name + " renamed"));
		String copy = idOf(teams, name + " copy");
		// The copy has no responsibility referring to it, so it can be deleted at once.
		assertEquals(200, browser.post("/admin/team/api/delete.json", form("scenario", scenario.id, "team.id", copy)).status);

		// a responsibility whose screen names the team keeps it
		String responsibility = newTeamResponsibility(browser, scenario, role, "Call the team", team);
		answer = browser.post("/admin/team/api/delete.json", form("scenario", scenario.id, "team.id", team));
		assertEquals(404, answer.status);
		assertEquals(STILL_USED, errors(answer).get(0));
		// Deleting the responsibility that refers to the team frees it; after the team's own
		// delete the scenario has no teams left, the copy having gone already.
		assertEquals(200, browser.post("/admin/role-responsibility/api/delete.json",
				form("scenario", scenario.id, "roleResponsibility.id", responsibility)).status);
		assertEquals(200, browser.post("/admin/team/api/delete.json", form("scenario", scenario.id, "team.id", team)).status);
		assertTrue(items(browser.get("/admin/team/api/list?searchCriteria.dependentId=" + scenario.id)).isEmpty());
	}

	@Test
	public void activityCategoriesAreListedCopiedRenamedAndDeleted() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);

		Program.Response page = browser.get("/admin/activity-category/list.html?scenario=" + scenario.id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/activity-category/api/list.json"));
		assertEquals(200, browser.get("/admin/activity-category/new.html?scenario=" + scenario.id).status);
		// An empty category name is refused on the create form.
		page = browser.post("/admin/activity-category/new.html", form("scenario", scenario.id,
				"activityCategory.scenarioId", scenario.id, "activityCategory.name", ""));
		assertTrue(page.body.contains(REQUIRED_NAME));

		String name = "Evacuation " + System.nanoTime();
		// newActivityCategory asserts the success page and returns the id it found by name.
		String category = newActivityCategory(browser, scenario, name);
		page = browser.get("/admin/activity-category/edit.html?scenario=" + scenario.id + "&activityCategory.id=" + category);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		page = browser.post("/admin/activity-category/edit.html", form("scenario", scenario.id, "activityCategory.id", category,
				"activityCategory.scenarioId", scenario.id, "activityCategory.name", name + " edited"));
		assertTrue(page.body.contains("class=\"success\""));

		assertEquals(200, browser.post("/admin/activity-category/api/copy.json", form("scenario", scenario.id,
				"fromActivityCategoryId", category, "activityCategory.name", name + " copy")).status);
		assertEquals(200, browser.post("/admin/activity-category/api/rename.json", form("scenario", scenario.id,
				"fromActivityCategoryId", category, "activityCategory.name", name + " renamed")).status);
		// Copy with a one-space name is refused just as rename with an empty name is elsewhere.
		Program.Response answer = browser.post("/admin/activity-category/api/copy.json", form("scenario", scenario.id,
				"fromActivityCategoryId", category, "activityCategory.name", " "));
		assertEquals(404, answer.status);
		assertEquals(REQUIRED_NAME, errors(answer).get(0));

		List<Map<String, Object>> categories = items(browser.get("/admin/activity-category/api/list.json?searchCriteria.dependentId="
				+ scenario.id));
		// The original id must carry the renamed name, even after its earlier edit to a different
		// name.
		assertEquals(category, idOf(categories, name + " renamed"));
		String copy = idOf(categories, name + " copy");
		assertEquals(200, browser.post("/admin/activity-category/api/delete.json", form("scenario", scenario.id,
				"activityCategory.id", copy)).status);
		assertNull(idOf(items(browser.get("/admin/activity-category/api/list.json?searchCriteria.dependentId=" + scenario.id)),
				name + " copy"));
	}

	@Test
	public void activitiesCarryRichContentOrAReferenceAndAreCopiedRenamedAndDeleted() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);
		String category = newActivityCategory(browser, scenario, "Evacuation " + System.nanoTime());
		// Activity pages are addressed by both the scenario and the category, so the two ids
		// travel together in the query.
		String categoryParams = "scenario=" + scenario.id + "&activityCategory=" + category;

		Program.Response page = browser.get("/admin/activity/list.html?" + categoryParams);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/activity/api/list.json"));
		page = browser.get("/admin/activity/new.html?" + categoryParams);
		assertEquals(200, page.status);
		// The new-activity page offers WYSIWYG as a screen type but not MY_ACTIVITIES.
		assertTrue(page.body.contains("value=\"WYSIWYG\""));
		assertFalse(page.body.contains("value=\"MY_ACTIVITIES\""));

		String name = "Leave the building " + System.nanoTime();
		// form url-encodes every value, so the markup in the content arrives as typed.
		page = browser.post("/admin/activity/new.html", form("scenario", scenario.id, "activityCategory", category,
				"activity.activityCategoryId", category, "activity.name", name, "activity.screen.code", "WYSIWYG",
				"activity.screen.content", "<p>Use the <b>stairs</b></p>"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		String activity = idOf(items(browser.get("/admin/activity/api/list.json?searchCriteria.dependentId=" + category)), name);
		assertNotNull(activity);

		page = browser.get("/admin/activity/edit.html?" + categoryParams + "&activity.id=" + activity);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		Program.Response fragment = browser.get("/admin/screen/get-activity-screen.html?screen.code=WYSIWYG&parentId=" + activity
				+ "&scenario=" + scenario.id);
		assertTrue(fragment.body.contains("name=\"activity.screen.content\""));
		// The fragment shows the stored content HTML-escaped inside its field, so the check looks
		// for entities.
		assertTrue(fragment.body.contains("&lt;p&gt;Use the &lt;b&gt;stairs&lt;/b&gt;&lt;/p&gt;"));
		// between takes the hidden screen id from the first matching input; it is compared again
		// after the screen type changes.
		String screen = between(page.body, "name=\"activity.screen.id\" type=\"hidden\" value=\"", "\"");

		// the same screen is kept when the activity changes to a team screen
		String team = newTeam(browser, scenario, "Rescue " + System.nanoTime(), newRole(browser, scenario, "Rescuer"));
		// edit is posted twice: first without a referToId, which is refused, then with the team's
		// id appended.
		String edit = form("scenario", scenario.id, "activityCategory", category, "activity.activityCategoryId", category,
				"activity.id", activity, "activity.screen.id", screen, "activity.name", name, "activity.screen.code",
				"CONTACT_A_SPECIFIC_TEAM");
		page = browser.post("/admin/activity/edit.html", edit);
		assertTrue(page.body.contains("Team must be selected."));
		page = browser.post("/admin/activity/edit.html", edit + "&activity.screen.referToId=" + team);
		assertTrue(page.body.contains("class=\"success\""));
		fragment = browser.get("/admin/screen/get-activity-screen.html?screen.code=CONTACT_A_SPECIFIC_TEAM&parentId=" + activity
				+ "&scenario=" + scenario.id);
		// The team fragment marks the stored team as the selected option.
		assertTrue(fragment.body.contains("value=\"" + team + "\" selected"));
		// The screen id read again from the edit page must equal the one read before the type
		// changed.
		assertEquals(screen, between(browser.get("/admin/activity/edit.html?" + categoryParams + "&activity.id=" + activity).body,
				"name=\"activity.screen.id\" type=\"hidden\" value=\"", "\""));

		assertEquals(200, browser.post("/admin/activity/api/copy.json", form("scenario", scenario.id, "fromActivityId", activity,
				"activity.name", name + " copy")).status);
		assertEquals(200, browser.post("/admin/activity/api/rename.json", form("scenario", scenario.id, "fromActivityId", activity,
				"activity.name", name + " renamed")).status);
		List<Map<String, Object>> activities = items(browser.get("/admin/activity/api/list.json?searchCriteria.dependentId="
				+ category));
		assertEquals(activity, idOf(activities, name + " renamed"));
		String copy = idOf(activities, name + " copy");
		assertEquals(200, browser.post("/admin/activity/api/delete.json", form("scenario", scenario.id, "activity.id", copy)).status);
		assertNull(idOf(items(browser.get("/admin/activity/api/list.json?searchCriteria.dependentId=" + category)), name + " copy"));
	}

	@Test
	public void anActivityNeedsAScreenAndContentThatFits() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);
		String category = newActivityCategory(browser, scenario, "Shelter " + System.nanoTime());
		// base carries the ids every post needs; each post adds its own pairs after an "&", since
		// form joins only the pairs it is given.
		String base = form("scenario", scenario.id, "activityCategory", category, "activity.activityCategoryId", category);

		// With a name but no screen code the page asks for a screen.
		Program.Response page = browser.post("/admin/activity/new.html", base + "&" + form("activity.name", "Stay inside"));
		assertTrue(page.body.contains("Screen is required."));
		// An empty name and empty content each show their own message in the same answer.
		page = browser.post("/admin/activity/new.html", base + "&" + form("activity.name", "", "activity.screen.code", "WYSIWYG",
				"activity.screen.content", ""));
		assertTrue(page.body.contains(REQUIRED_NAME));
		assertTrue(page.body.contains("Content is required."));
		// Repeats a 19-character paragraph while the text is at most 5000 long: 263 rounds give
		// 4997, so a 264th runs and ends at 5016, the first length above 5000.
		StringBuilder tooLong = new StringBuilder();
		while (tooLong.length() <= 5000) {
			tooLong.append("<p>Stay inside.</p>");
		}
		page = browser.post("/admin/activity/new.html", base + "&" + form("activity.name", "Stay inside",
				"activity.screen.code", "WYSIWYG", "activity.screen.content", tooLong.toString()));
		assertTrue(page.body.contains("Invalid or too long: Content."));
		// Angle brackets in the name are refused even with valid content.
		page = browser.post("/admin/activity/new.html", base + "&" + form("activity.name", "Stay <inside>",
				"activity.screen.code", "WYSIWYG", "activity.screen.content", "<p>ok</p>"));
		assertTrue(page.body.contains(NOT_ALLOWED));
		// None of the four posts saved an activity, so the category's list is empty.
		assertTrue(items(browser.get("/admin/activity/api/list.json?searchCriteria.dependentId=" + category)).isEmpty());
	}

	@Test
	public void responsibilitiesOfARoleAreMadeListedCopiedRenamedAndDeleted() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);
		String roleName = "Coordinator " + System.nanoTime();
		String role = newRole(browser, scenario, roleName);
		String team = newTeam(browser, scenario, "Floor wardens " + System.nanoTime(), role);
		// Responsibility pages name their role through roleResponsibility.parentId.
		String roleParams = "scenario=" + scenario.id + "&roleResponsibility.parentId=" + role;

		Program.Response page = browser.get("/admin/role-responsibility/list.html?" + roleParams);
		assertEquals(200, page.status);
		assertTrue(page.body.contains(roleName));
		assertTrue(page.body.contains("/admin/role-responsibility/api/list.json"));
		page = browser.get("/admin/role-responsibility/new.html?" + roleParams);
		assertEquals(200, page.status);
		// This form offers CONTACT_A_SPECIFIC_TEAM but not MY_ROLE.
		assertTrue(page.body.contains("value=\"CONTACT_A_SPECIFIC_TEAM\""));
		assertFalse(page.body.contains("value=\"MY_ROLE\""));

		String name = "Call the wardens " + System.nanoTime();
		String create = form("scenario", scenario.id, "roleResponsibility.parentId", role, "roleResponsibility.name", name,
				"roleResponsibility.screen.code", "CONTACT_A_SPECIFIC_TEAM");
		// A team screen without a team id is refused; the same form plus referToId succeeds.
		page = browser.post("/admin/role-responsibility/new.html", create);
		assertTrue(page.body.contains("Team must be selected."));
		page = browser.post("/admin/role-responsibility/new.html", create + "&roleResponsibility.screen.referToId=" + team);
		assertTrue(page.body.contains("class=\"success\""));
		String responsibility = idOf(items(browser.get("/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + role)),
				name);
		assertNotNull(responsibility);

		page = browser.get("/admin/role-responsibility/edit.html?scenario=" + scenario.id + "&roleResponsibility.id=" + responsibility);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		// The edit page preselects the stored screen type.
		assertTrue(page.body.contains("value=\"CONTACT_A_SPECIFIC_TEAM\" selected"));
		// The fragment names the referToId field and preselects the stored team.
		Program.Response fragment = browser.get("/admin/screen/get-role-responsibility-screen.html?screen.code=CONTACT_A_SPECIFIC_TEAM"
				+ "&parentId=" + responsibility + "&scenario=" + scenario.id);
		assertTrue(fragment.body.contains("name=\"roleResponsibility.screen.referToId\""));
		assertTrue(fragment.body.contains("value=\"" + team + "\" selected"));

		assertEquals(200, browser.post("/admin/role-responsibility/api/copy.json", form("scenario", scenario.id,
				"fromRoleResponsibilityId", responsibility, "roleResponsibility.name", name + " copy")).status);
		assertEquals(200, browser.post("/admin/role-responsibility/api/rename.json", form("scenario", scenario.id,
				"fromRoleResponsibilityId", responsibility, "roleResponsibility.name", name + " renamed")).status);
		// an empty name is refused with its own message
		Program.Response answer = browser.post("/admin/role-responsibility/api/rename.json", form("scenario", scenario.id,
				"fromRoleResponsibilityId", responsibility, "roleResponsibility.name", ""));
		assertEquals(404, answer.status);
		assertEquals(REQUIRED_NAME, errors(answer).get(0));
		List<Map<String, Object>> responsibilities = items(browser.get(
				"/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + role));
		assertEquals(responsibility, idOf(responsibilities, name + " renamed"));
		String copy = idOf(responsibilities, name + " copy");
		assertEquals(200, browser.post("/admin/role-responsibility/api/delete.json", form("scenario", scenario.id,
				"roleResponsibility.id", copy)).status);
		assertNull(idOf(items(browser.get("/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + role)),
				name + " copy"));

		// the same form makes a role template's responsibilities, without a scenario
		String template = newRoleTemplateWithAResponsibility(browser, "Sound the alarm");
		// With no scenario parameter the new page loads the template screen fragment and links
		// back to the template's edit page.
		page = browser.get("/admin/role-responsibility/new.html?roleResponsibility.parentId=" + template);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/screen/get-role-responsibility-template-screen.html"));
		assertTrue(page.body.contains("/admin/role-template/edit.html?roleTemplate.id=" + template));
		// and the template page's link lists them, the template as their role
		String templateParams = "roleResponsibility.parentId=" + template + "&searchCriteria.dependentId=" + template;
		assertTrue(browser.get("/admin/role-template/edit.html?roleTemplate.id=" + template).body.contains(templateParams));
		page = browser.get("/admin/role-responsibility/list.html?" + templateParams);
		// The list page selects the template in its role list and hands its id to the page script
		// as roleId.
		assertTrue(page.body, page.body.contains("<option value=\"" + template + "\" selected>"));
		assertTrue(page.body.contains("var roleId = '" + template + "';"));
		// The new link carries an empty scenario, with its ampersand HTML-escaped.
		assertTrue(page.body.contains("/admin/role-responsibility/new.html?scenario=&amp;roleResponsibility.parentId=" + template));
		String alarm = idOf(items(browser.get("/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + template)),
				"Sound the alarm");
		// Copy is sent with an empty scenario, as the template's responsibilities have none.
		assertEquals(200, browser.post("/admin/role-responsibility/api/copy.json", form("scenario", "",
				"fromRoleResponsibilityId", alarm, "roleResponsibility.name", "Sound it again")).status);
		assertNotNull(idOf(items(browser.get("/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + template)),
				"Sound it again"));
	}

	@Test
	public void relocationSitesAreFoundOnTheMapAndListedCopiedRenamedAndDeleted() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);

		Program.Response page = browser.get("/admin/relocation/list.html?scenario=" + scenario.id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/relocation/api/list"));
		page = browser.get("/admin/relocation/new.html?scenario=" + scenario.id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"INTERNAL_KEY_CONTACT\""));

		// The results page carries the found address and coordinates in data attributes; the test
		// expects exactly these values for this query.
		Program.Response places = browser.get("/admin/relocation/get-geocode-results.html?scenario=" + scenario.id
				+ "&address=Flinders+Street+Station");
		assertEquals(200, places.status);
		assertTrue(places.body.contains("data-address=\"Flinders St, Melbourne VIC 3000, Australia\""));
		assertTrue(places.body.contains("data-lat=\"-37.8183\""));
		assertTrue(places.body.contains("data-lng=\"144.9671\""));
		// An address with no result gives the no-place message; this call sends no scenario at
		// all.
		places = browser.get("/admin/relocation/get-geocode-results.html?address=Nowhere+In+Particular");
		assertTrue(places.body.contains("No place was found for this address."));

		String name = "Station " + System.nanoTime();
		// create leaves out the latitude so the first post is refused; the second appends it.
		String create = form("scenario", scenario.id, "relocation.scenarioId", scenario.id, "relocation.name", name,
				"relocation.address", "Flinders St, Melbourne VIC 3000, Australia", "relocation.longitude", "144.9671");
		page = browser.post("/admin/relocation/new.html", create);
		assertTrue(page.body.contains("Latitude is required."));
		page = browser.post("/admin/relocation/new.html", create + "&relocation.latitude=-37.8183");
		assertTrue(page.body.contains("class=\"success\""));
		String site = idOf(items(browser.get("/admin/relocation/api/list?searchCriteria.dependentId=" + scenario.id)), name);
		assertNotNull(site);

		page = browser.get("/admin/relocation/edit.html?scenario=" + scenario.id + "&relocation.id=" + site);
		assertEquals(200, page.status);
		// The edit page shows the stored latitude as a field value.
		assertTrue(page.body.contains("value=\"-37.8183\""));

		// the contact of a site: the list of the chosen contact type, and the plan's data groups
		Program.Response contacts = browser.get("/admin/relocation/get-contact-screen.html?contactTypeCode=INTERNAL_KEY_CONTACT&id="
				+ site + "&scenario=" + scenario.id);
		assertTrue(contacts.body.contains("name=\"relocation.person.id\""));
		// The second option's value is taken as the person to choose; the first is passed over.
		String person = between(contacts.body, "<option value=\"", "\">", 1);
		assertNotNull(person);
		// Third-party and external contact types both load a list named relocation.contact.id,
		// here with no site id.
		contacts = browser.get("/admin/relocation/get-contact-screen.html?contactTypeCode=THIRD_PARTY_CONTACT&id=&scenario="
				+ scenario.id);
		assertTrue(contacts.body.contains("name=\"relocation.contact.id\""));
		contacts = browser.get("/admin/relocation/get-contact-screen.html?contactTypeCode=EXTERNAL_KEY_CONTACT&id=&scenario="
				+ scenario.id);
		assertTrue(contacts.body.contains("name=\"relocation.contact.id\""));
		String edit = form("scenario", scenario.id, "relocation.id", site, "relocation.scenarioId", scenario.id,
				"relocation.name", name, "relocation.address", "Flinders St", "relocation.latitude", "-37.8183",
				"relocation.longitude", "144.9671", "relocation.contactTypeCode", "INTERNAL_KEY_CONTACT");
		// The internal contact type without a person id is refused.
		page = browser.post("/admin/relocation/edit.html", edit);
		assertTrue(page.body.contains("Contact must be selected."));
		// The plan was made by newScenario with no data group, so the chosen person cannot be in
		// one of its groups and the save is refused with that message.
		page = browser.post("/admin/relocation/edit.html", edit + "&relocation.person.id=" + person);
		assertTrue(page.body.contains("Internal key contact: the selected record is not in any data group of the plan."));

		assertEquals(200, browser.post("/admin/relocation/api/copy.json", form("scenario", scenario.id, "fromRelocationId", site,
				"relocation.name", name + " copy")).status);
		assertEquals(200, browser.post("/admin/relocation/api/rename.json", form("scenario", scenario.id, "fromRelocationId", site,
				"relocation.name", name + " renamed")).status);
		// Markup in a rename is refused; here the message is read from the JSON errors list.
		Program.Response answer = browser.post("/admin/relocation/api/rename.json", form("scenario", scenario.id,
				"fromRelocationId", site, "relocation.name", "<script>"));
		assertEquals(404, answer.status);
		assertTrue(errors(answer).get(0).contains(NOT_ALLOWED));
		List<Map<String, Object>> sites = items(browser.get("/admin/relocation/api/list?searchCriteria.dependentId=" + scenario.id));
		assertEquals(site, idOf(sites, name + " renamed"));
		String copy = idOf(sites, name + " copy");
		assertEquals(200, browser.post("/admin/relocation/api/delete.json", form("scenario", scenario.id, "relocation.id", copy))
				.status);
		assertNull(idOf(items(browser.get("/admin/relocation/api/list?searchCriteria.dependentId=" + scenario.id)), name + " copy"));
	}

	@Test
	public void rolesAreAssignedToPositionsOfThePlansDataGroups() throws Exception {
		Program.Browser browser = signedIn();
		long n = System.nanoTime();
		// The data group goes to newScenario so the plan is in it; only the manager position is
		// put in the same group.
		String dataGroup = id(browser.post("/admin/data-group/api/save.json", form("dataGroup.name", "Group " + n)));
		Scenario scenario = newScenario(browser, dataGroup);
		String role = newRole(browser, scenario, "Marshal " + n);
		String manager = id(browser.post("/admin/position/api/save.json", form("position.name", "Manager " + n,
				"position.dataGroups", dataGroup)));
		String outsider = id(browser.post("/admin/position/api/save.json", form("position.name", "Outsider " + n)));

		// The page offers the scenario's roles and only positions in the plan's data groups, so
		// the outsider is absent.
		Program.Response page = browser.get("/admin/role-position/list.html?scenario=" + scenario.id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + role + "\""));
		assertTrue(page.body.contains("value=\"" + manager + "\""));
		assertFalse(page.body.contains("value=\"" + outsider + "\""));

		// An empty position is refused with its own message.
		Program.Response answer = browser.post("/admin/role-position/api/save.json", form("scenario", scenario.id,
				"rolePosition.scenarioId", scenario.id, "rolePosition.role", role, "rolePosition.position", "",
				"rolePosition.primary", "false"));
		assertEquals(404, answer.status);
		assertEquals("Company position is required.", errors(answer).get(0));
		// The same role and position are saved twice, once as primary and once not, and both are
		// kept, giving the two list items checked below.
		String primary = id(browser.post("/admin/role-position/api/save.json", form("scenario", scenario.id,
				"rolePosition.scenarioId", scenario.id, "rolePosition.role", role, "rolePosition.position", manager,
				"rolePosition.primary", "true")));
		String second = id(browser.post("/admin/role-position/api/save.json", form("scenario", scenario.id,
				"rolePosition.scenarioId", scenario.id, "rolePosition.role", role, "rolePosition.position", manager,
				"rolePosition.primary", "false")));
		List<Map<String, Object>> assignments = items(browser.get("/admin/role-position/api/list.json?searchCriteria.dependentId="
				+ scenario.id));
		assertEquals(2, assignments.size());

		page = browser.get("/admin/role-position/list.html?scenario=" + scenario.id);
		// The page has one radio group per role, keyed by the role id, whose checked value is the
		// primary assignment's id.
		assertTrue(page.body.contains("name=\"primaryRolePositionMap[" + role + "]\""));
		assertTrue(page.body.contains("value=\"" + primary + "\" checked"));
		// the primary assignment stays while the role has another one
		answer = browser.post("/admin/role-position/api/delete.json", form("scenario", scenario.id, "rolePosition", primary));
		assertEquals(404, answer.status);
		assertEquals("This primary assignment cannot be deleted while the role has other assignments in this scenario.",
				errors(answer).get(0));

		// Posting the map entry with the second assignment's id makes it primary, after which the
		// former primary can be deleted.
		page = browser.post("/admin/role-position/edit.html", form("scenario", scenario.id,
				"primaryRolePositionMap[" + role + "]", second));
		assertTrue(page.body.contains("class=\"success\""));
		assertTrue(page.body.contains("value=\"" + second + "\" checked"));
		assertEquals(200, browser.post("/admin/role-position/api/delete.json", form("scenario", scenario.id, "rolePosition", primary))
				.status);

		// a position outside the plan's data groups stops the primary positions from being saved
		String outside = id(browser.post("/admin/role-position/api/save.json", form("scenario", scenario.id,
				"rolePosition.scenarioId", scenario.id, "rolePosition.role", role, "rolePosition.position", outsider,
				"rolePosition.primary", "false")));
		// The outsider assignment itself saves, since id asserts 200; only choosing it as primary
		// is checked against the plan's data groups, refused with a message naming the position.
		page = browser.post("/admin/role-position/edit.html", form("scenario", scenario.id, "primaryRolePositionMap[" + role + "]",
				outside));
		assertTrue(page.body.contains("Position Outsider " + n + " is not in any data group of the plan."));
		assertFalse(page.body.contains("class=\"success\""));
	}

	@Test
	public void screenTypeFragmentsOfferTheRecordsAScreenCanReferTo() throws Exception {
		Program.Browser browser = signedIn();
		Scenario scenario = newScenario(browser, null);
		long n = System.nanoTime();
		String role = newRole(browser, scenario, "Runner " + n);
		String teamName = "Runners " + n;
		String team = newTeam(browser, scenario, teamName, role);
		String siteName = "Town hall " + n;
		// The site is saved through the form without checking the page; its id is then found by
		// name.
		browser.post("/admin/relocation/new.html", form("scenario", scenario.id, "relocation.scenarioId", scenario.id,
				"relocation.name", siteName, "relocation.address", "King George Square", "relocation.latitude", "-27.4689",
				"relocation.longitude", "153.0235"));
		String site = idOf(items(browser.get("/admin/relocation/api/list?searchCriteria.dependentId=" + scenario.id)), siteName);
		assertNotNull(site);

		// Each fragment URL ends in "screen.code=" so a code can be appended; parentId is empty,
		// as for a record not yet saved.
		String activityUrl = "/admin/screen/get-activity-screen.html?parentId=&scenario=" + scenario.id + "&screen.code=";
		String responsibilityUrl = "/admin/screen/get-role-responsibility-screen.html?parentId=&scenario=" + scenario.id
				+ "&screen.code=";
		String templateUrl = "/admin/screen/get-role-responsibility-template-screen.html?parentId=&screen.code=";

		Program.Response fragment = browser.get(activityUrl + "WYSIWYG");
		assertEquals(200, fragment.status);
		assertTrue(fragment.body.contains("<textarea id=\"screen-content\" name=\"activity.screen.content\""));
		// The template fragment uses the roleResponsibility field names and needs no scenario.
		assertTrue(browser.get(templateUrl + "WYSIWYG").body.contains("name=\"roleResponsibility.screen.content\""));

		fragment = browser.get(activityUrl + "CONTACT_A_SPECIFIC_TEAM");
		assertTrue(fragment.body.contains("name=\"activity.screen.referToId\""));
		// Team options carry the team id as value and its name as text.
		assertTrue(fragment.body.contains("<option value=\"" + team + "\">" + teamName + "</option>"));
		assertTrue(browser.get(responsibilityUrl + "LOCATE_A_SPECIFIC_TEAM").body.contains(teamName));
		fragment = browser.get(responsibilityUrl + "RELOCATION_SITE_MAP");
		assertTrue(fragment.body.contains("name=\"roleResponsibility.screen.referToId\""));
		assertTrue(fragment.body.contains("<option value=\"" + site + "\">" + siteName + "</option>"));
		// For internal key contacts only the presence of some option is checked, whichever people
		// exist.
		assertTrue(browser.get(activityUrl + "CONTACT_AN_INTERNAL_KEY_CONTACT").body.contains("<option value=\""));
		// Each of these five codes renders the same refer-to select; a failure names the code
		// through the assertion message.
		for (String code : new String[] { "CONTACT_A_THIRD_PARTY", "CONTACT_AN_EXTERNAL_KEY_CONTACT",
				"CONTACT_A_SPECIFIC_TEAM_MEMBER", "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT", "SPECIFIC_GENERAL_CONTENT" }) {
			fragment = browser.get(activityUrl + code);
			assertEquals(code, 200, fragment.status);
			assertTrue(code, fragment.body.contains("<select id=\"screen-refer-to\" name=\"activity.screen.referToId\">"));
		}
		// CALL_TREE renders neither a select nor a content field.
		fragment = browser.get(activityUrl + "CALL_TREE");
		assertEquals(200, fragment.status);
		assertFalse(fragment.body.contains("<select"));
		assertFalse(fragment.body.contains("<textarea"));

		// home screen content: the lists follow the data groups of the home screen category
		String dataGroup = id(browser.post("/admin/data-group/api/save.json", form("dataGroup.name", "Group " + n)));
		String officeName = "Head office " + n;
		// The office goes into the new data group, which the home screen category also gets, so
		// the category's office list should show it.
		String office = id(browser.post("/admin/office/api/save.json", form("office.name", officeName, "office.address",
				"Bennelong Point", "office.latitude", "-33.8568", "office.longitude", "151.2153", "office.dataGroups", dataGroup)));
		String categoryName = "Offices " + n;
		browser.post("/admin/home-screen-category/new.html", form("homeScreenCategory.name", categoryName,
				"homeScreenCategory.dataGroups", dataGroup));
		// idOf gives null when the category was not saved, which the check below relies on.
		String category = idOf(items(browser.get("/admin/home-screen-category/api/list.json")), categoryName);
		String homeUrl = "/admin/screen/get-home-screen-content-screen.html?parentId=&screen.code=";
		assertTrue(browser.get(homeUrl + "WYSIWYG").body.contains("name=\"homeScreenContent.screen.content\""));
		// at most five home screen categories may exist (errors.e47): when other tests of this JVM
		// have used them up, the category was not made and the office list is not looked at
		if (category != null) {
			try {
				fragment = browser.get(homeUrl + "SPECIFIC_OFFICE&homeScreenCategoryId=" + category);
				assertTrue(fragment.body.contains("name=\"homeScreenContent.screen.referToId\""));
				assertTrue(fragment.body.contains("<option value=\"" + office + "\">" + officeName + "</option>"));
			} finally {
				// The category is deleted even when an assertion fails, so it does not count
				// toward the limit for later tests.
				browser.post("/admin/home-screen-category/api/delete.json", form("homeScreenCategory.id", category));
			}
		}
	}

	// ---- helpers: a signed-in browser, forms and JSON, and the records the pages work in

	/** A plan's scenario. */
	static final class Scenario {
		/**
		 * Ids as the list endpoints answer them, and the scenario's name, which the role list page
		 * is checked to show.
		 */
		final String planId;
		final String id;
		final String name;

		Scenario(String planId, String id, String name) {
			this.planId = planId;
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * Each new browser has its own session cookie, so every test signs in separately against the
	 * one shared program.
	 */
	private static Program.Browser signedIn() throws Exception {
		Program.Browser browser = Program.get().browser();
		assertTrue(browser.signIn("admin", "password"));
		return browser;
	}

	/**
	 * A plan (of a new plan category with scenarios, in the given data group if any) and a scenario
	 * of it, made through PlanController and ScenarioController. Their form views belong to the
	 * plan screens, so only the saved records are looked at here.
	 */
	private static Scenario newScenario(Program.Browser browser, String dataGroup) throws Exception {
		// One nanoTime value names the category, plan and scenario alike, keeping them unique and
		// tied together.
		long n = System.nanoTime();
		// The category is saved with planCategory.hasScenario set to true before the plan is made
		// in it.
		String category = id(browser.post("/admin/plan-category/api/save.json", form("planCategory.name", "Category " + n,
				"planCategory.hasScenario", "true")));
		String planName = "Plan " + n;
		// The form's answer is not checked; the plan is found by name in the list, and the
		// assertion names the plan if it was not saved.
		browser.post("/admin/plan/new.html", form("plan.name", planName, "plan.category", category)
				+ (dataGroup == null ? "" : "&" + form("plan.dataGroups", dataGroup)));
		String plan = idOf(items(browser.get("/admin/plan/api/list.json")), planName);
		assertNotNull("plan " + planName, plan);
		String scenarioName = "Scenario " + n;
		browser.post("/admin/scenario/new.html", form("scenario.name", scenarioName, "scenario.planId", plan));
		String scenario = idOf(items(browser.get("/admin/scenario/api/list.json?searchCriteria.dependentId=" + plan)), scenarioName);
		assertNotNull("scenario " + scenarioName, scenario);
		return new Scenario(plan, scenario, scenarioName);
	}

	/** A role template with one rich-content responsibility of the given name. */
	private static String newRoleTemplateWithAResponsibility(Program.Browser browser, String responsibility) throws Exception {
		String template = id(browser.post("/admin/role-template/api/save.json", form("roleTemplate.name", "Template "
				+ System.nanoTime())));
		// The responsibility is saved with the template's id as parent and no scenario, and with
		// its own name as content.
		Program.Response answer = browser.post("/admin/role-responsibility/api/save.json", form("roleResponsibility.parentId", template,
				"roleResponsibility.name", responsibility, "roleResponsibility.screen.code", "WYSIWYG",
				"roleResponsibility.screen.content", "<p>" + responsibility + "</p>"));
		// On failure the assertion message is the answer body.
		assertEquals(answer.body, 200, answer.status);
		return template;
	}

	private static String newRole(Program.Browser browser, Scenario scenario, String name) throws Exception {
		// Saved through the JSON endpoint, which answers the new id; id fails the test on any
		// status but 200.
		return id(browser.post("/admin/role/api/save.json", form("scenario", scenario.id, "role.scenarioId", scenario.id,
				"role.name", name)));
	}

	/**
	 * A team is refused without roles, so every caller passes one role.
	 */
	private static String newTeam(Program.Browser browser, Scenario scenario, String name, String role) throws Exception {
		return id(browser.post("/admin/team/api/save.json", form("scenario", scenario.id, "team.scenarioId", scenario.id,
				"team.name", name, "team.roles", role)));
	}

	private static String newActivityCategory(Program.Browser browser, Scenario scenario, String name) throws Exception {
		// Categories are made through the HTML form, which answers a page rather than an id, so
		// the id is looked up by name afterwards.
		Program.Response page = browser.post("/admin/activity-category/new.html", form("scenario", scenario.id,
				"activityCategory.scenarioId", scenario.id, "activityCategory.name", name));
		assertTrue(page.body.contains("class=\"success\""));
		String category = idOf(items(browser.get("/admin/activity-category/api/list.json?searchCriteria.dependentId="
				+ scenario.id)), name);
		assertNotNull(category);
		return category;
	}

	/**
	 * Makes a team-contact responsibility referring to the team; while it exists the team cannot
	 * be deleted.
	 */
	private static String newTeamResponsibility(Program.Browser browser, Scenario scenario, String role, String name, String team)
			throws Exception {
		return id(browser.post("/admin/role-responsibility/api/save.json", form("scenario", scenario.id,
				"roleResponsibility.parentId", role, "roleResponsibility.name", name, "roleResponsibility.screen.code",
				"CONTACT_A_SPECIFIC_TEAM", "roleResponsibility.screen.referToId", team)));
	}

	/** An urlencoded form of name, value pairs. */
	private static String form(String... pairs) throws IOException {
		// pairs alternates names and values, so its length must be even. For example, form("a b",
		// "x&y") gives "a+b=x%26y".
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// The separator goes before every pair but the first, so no leading or trailing "&"
			// appears.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return form.toString();
	}

	/** The id of a record a JSON endpoint answered with. */
	private static String id(Program.Response answer) throws IOException {
		assertEquals(answer.body, 200, answer.status);
		// Reads the answer as a map and takes its id entry; the assertion shows the body when
		// there is none.
		String id = (String) JSON.readValue(answer.body, Map.class).get("id");
		assertNotNull(answer.body, id);
		return id;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> items(Program.Response answer) throws IOException {
		assertEquals(answer.body, 200, answer.status);
		// A list answer holds its records under items; a missing entry becomes an empty list, so
		// callers can search it or test isEmpty.
		List<Map<String, Object>> items = (List<Map<String, Object>>) JSON.readValue(answer.body, Map.class).get("items");
		return items == null ? new ArrayList<Map<String, Object>>() : items;
	}

	private static String idOf(List<Map<String, Object>> items, String name) {
		for (Map<String, Object> item : items) {
			// The comparison is exact, and calling equals on name keeps a missing item name from
			// throwing.
			if (name.equals(item.get("name"))) {
				return (String) item.get("id");
			}
		}
		// null when no item has that name, which tests use to confirm a delete.
		return null;
	}

	/** The messages of a refused JSON request. */
	@SuppressWarnings("unchecked")
	private static List<String> errors(Program.Response answer) throws IOException {
		List<String> messages = new ArrayList<String>();
		// A refused answer is a JSON array of objects; each errorMessage is collected in order.
		for (Map<String, Object> error : (List<Map<String, Object>>) JSON.readValue(answer.body, List.class)) {
			messages.add((String) error.get("errorMessage"));
		}
		return messages;
	}

	private static String between(String text, String before, String after) {
		// skip 0 takes the text after the first occurrence of before.
		return between(text, before, after, 0);
	}

	/** The text between the (skip+1)th "before" and the next "after", or null. */
	private static String between(String text, String before, String after, int skip) {
		// For example, between("a<x>b<y>", "<", ">", 1) finds "<" at 1, then at 5, starts at 6,
		// finds ">" at 7 and returns "y".
		int from = -1;
		for (int i = 0; i <= skip; i++) {
			// Starting from from + 1 begins at 0 in the first round and just past the last match
			// afterwards, so no occurrence is counted twice.
			from = text.indexOf(before, from + 1);
			if (from < 0) {
				return null;
			}
		}
		from += before.length();
		int to = text.indexOf(after, from);
		// null when nothing matching after follows the start.
		return to < 0 ? null : text.substring(from, to);
	}
}
