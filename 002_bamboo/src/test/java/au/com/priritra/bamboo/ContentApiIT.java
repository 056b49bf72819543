/*
 * Builds, once before every test, a full set of published content in a fresh data group, then
 * reads it back through the phones' API as a single registered person. The setup signs in as admin
 * and creates offices, people, contacts, plans, scenarios, roles, teams, activities, relocation
 * sites, positions, procedures, templates, tracking profiles and home-screen content. It publishes
 * them and registers a phone for Pat. Static fields carry the ids that the tests compare against.
 * Each test fetches one list, collects the "name" values from the parsed JSON and compares them,
 * usually sorted, with the expected names. The screen, idOf and names helpers post the admin's
 * HTML forms, read ids back from the admin's JSON lists, and walk the answers.
 */
package au.com.priritra.bamboo;

import static au.com.priritra.bamboo.DeviceApiIT.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content lists the phones' API gives a person's device, on content made in the admin's
 * screens and published: two of each, in a data group of their own.
 */
public class ContentApiIT {

	/**
	 * One Jackson mapper is shared by setup and tests to parse answers into plain maps and lists.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private static Program.Browser admin;
	/**
	 * A nanoTime suffix on every name this class creates, so the checks find only this run's
	 * content.
	 */
	private static String u;
	private static DeviceApiIT.Phone pat;
	private static String planA;
	private static String planB;
	private static String scenario1;
	private static String team1;
	private static String team2;
	private static String thirdPartyA;

	@BeforeClass
	public static void publishedContent() throws Exception {
		admin = Program.get().browser();
		assertTrue(admin.signIn("admin", "password"));
		// The suffix is fixed once, and every name below embeds it.
		u = String.valueOf(System.nanoTime());
		String group = DeviceApiIT.dataGroup(admin, "Content " + u);
		String officeA = DeviceApiIT.id(admin.post("/admin/office/api/save.json", form("office.name", "Office A " + u,
				"office.address", "Sydney", "office.latitude", "-33.85", "office.longitude", "151.21", "office.dataGroups", group)).body);
		// Office B's id is not kept; it only needs to appear in the office list.
		DeviceApiIT.id(admin.post("/admin/office/api/save.json", form("office.name", "Office B " + u, "office.address",
				"Melbourne", "office.latitude", "-37.81", "office.longitude", "144.96", "office.dataGroups", group)).body);
		String kim = DeviceApiIT.person(admin, "Kim" + u, "Ng", "kim" + u + "@example.com", officeA, group);
		String patId = DeviceApiIT.person(admin, "Pat" + u, "Lee", "pat" + u + "@example.com", officeA, group);
		String outside = DeviceApiIT.dataGroup(admin, "Outside " + u);
		// Sam is placed in a second data group, outside the plans' group, so the lists can be
		// checked to leave him out.
		String sam = DeviceApiIT.person(admin, "Sam" + u, "Out", "sam" + u + "@example.com", officeA, outside);

		List<String> thirdParties = new ArrayList<String>();
		// For each of A and B this adds a third-party contact with a mobile item, and an emergency
		// contact with a "Police" item of "000"; ids are read back by name because screen()
		// returns nothing.
		for (String x : new String[] { "A", "B" }) {
			screen("/admin/third-party-contact/new.html", form("contact.firstName", "Tia" + x, "contact.lastName", "Third" + u,
					"contact.company", "Acme", "contact.dataGroups", group));
			String id = idOf(admin.get("/admin/third-party-contact/api/list.json").body, "Tia" + x + " Third" + u);
			thirdParties.add(id);
			ok(admin.post("/admin/third-party-contact/api/save-item.json", form("contact.id", id, "contactItem.name", "Mobile",
					"contactItem.type", "mobile", "contactItem.idd", "+61", "contactItem.value", "A".equals(x) ? "+61400000100" : "+61400000200")));
			screen("/admin/emergency-contact/new.html", form("emergencyContact.description", "Emergency " + x + u,
					"emergencyContact.dataGroups", group));
			ok(admin.post("/admin/emergency-contact/api/save-item.json", form("emergencyContact.id",
					idOf(admin.get("/admin/emergency-contact/api/list.json").body, "Emergency " + x + u), "emergencyContactItem.name",
					"Police", "emergencyContactItem.type", "emergency", "emergencyContactItem.value", "000")));
		}

		// plans: A with two scenarios, B with one
		String continuity = idOf(admin.get("/admin/plan-category/api/list").body, "Business Continuity Plan");
		// Both plans share the continuity category and the content data group.
		planA = plan("Plan A " + u, continuity, group);
		planB = plan("Plan B " + u, continuity, group);
		// Every scenario gets both third-party contacts and Kim as its internal key contact, and
		// Scenario 3 belongs to Plan B.
		scenario1 = scenario(planA, "Scenario 1 " + u, thirdParties, kim);
		String scenario2 = scenario(planA, "Scenario 2 " + u, thirdParties, kim);
		String scenario3 = scenario(planB, "Scenario 3 " + u, thirdParties, kim);
		String role1 = role(scenario1, "Role 1 " + u);
		String role2 = role(scenario1, "Role 2 " + u);
		String role3 = role(scenario2, "Role 3 " + u);
		String role4 = role(scenario3, "Role 4 " + u);
		// Team 1 holds Role 1 and Team 2 holds Role 2, both in Scenario 1.
		team1 = team(scenario1, "Team 1 " + u, role1);
		team2 = team(scenario1, "Team 2 " + u, role2);
		for (String x : new String[] { "1", "2" }) {
			screen("/admin/activity-category/new.html", form("scenario", scenario1, "activityCategory.scenarioId", scenario1,
					"activityCategory.name", "Category " + x + " " + u));
		}
		// Category 1's id is read from the list filtered by scenario, so both activities below go
		// into it.
		String category1 = idOf(admin.get("/admin/activity-category/api/list.json?searchCriteria.dependentId=" + scenario1).body,
				"Category 1 " + u);
		for (String x : new String[] { "1", "2" }) {
			// Activity screens use the WYSIWYG code with HTML content, which the activity test
			// expects back in exactly that form.
			screen("/admin/activity/new.html", form("scenario", scenario1, "activityCategory", category1,
					"activity.activityCategoryId", category1, "activity.name", "Activity " + x + " " + u,
					"activity.screen.code", "WYSIWYG", "activity.screen.content", "<p>Step " + x + "</p>"));
			// Both relocation sites name third-party contact A as their contact.
			screen("/admin/relocation/new.html", form("scenario", scenario1, "relocation.scenarioId", scenario1,
					"relocation.name", "Site " + x + " " + u, "relocation.address", "Parramatta", "relocation.longitude", "151.0",
					"relocation.latitude", "-33.8", "relocation.contactTypeCode", "THIRD_PARTY_CONTACT",
					"relocation.contact.id", thirdParties.get(0)));
		}
		thirdPartyA = thirdParties.get(0);
		// Pat's position reports to Kim's, which Sam from outside the plans' data group holds too;
		// the roles are given to the positions in each scenario
		String lead = DeviceApiIT.id(admin.post("/admin/position/api/save.json", form("position.name", "Lead " + u,
				"position.assignTo", kim, "position.assignTo", sam, "position.dataGroups", group, "position.dataGroups", outside)).body);
		// Repeated keys in form() send more than one value; Lead is assigned to Kim and Sam in two
		// groups, and Officer, held by Pat, reports to Lead.
		String officer = DeviceApiIT.id(admin.post("/admin/position/api/save.json", form("position.name", "Officer " + u,
				"position.assignTo", patId, "position.reportsTo", lead, "position.dataGroups", group)).body);
		// Role 1 goes to Officer and Lead, and Role 2 to Officer only. So Team 1 should list Kim
		// and Pat, Sam being outside the group, and Team 2 only Pat.
		rolePosition(scenario1, role1, officer);
		rolePosition(scenario1, role2, officer);
		rolePosition(scenario1, role1, lead);
		rolePosition(scenario2, role3, officer);
		rolePosition(scenario3, role4, officer);

		for (String x : new String[] { "1", "2" }) {
			// Two each of procedures, SMS templates, tracking profiles and home-screen categories;
			// each save must answer 200 through ok().
			ok(admin.post("/admin/procedure/api/save.json", form("procedure.name", "Procedure " + x + " " + u,
					"procedure.text", "<p>Do " + x + "</p>", "procedure.dataGroups", group)));
			ok(admin.post("/admin/message-template/api/save.json", form("messageTemplate.name", "Template " + x + " " + u,
					"messageTemplate.type", "sms", "messageTemplate.content", "Hello " + x, "messageTemplate.dataGroups", group)));
			// The profile's hours "9:00am" and "5:00pm" come back as 9 and 17 in the profile list.
			ok(admin.post("/admin/locate-my-team-profile/api/save.json", form("locateMyTeamProfile.name", "Profile " + x + " " + u,
					"locateMyTeamProfile.enabled", "true", "locateMyTeamProfile.startTrackingAfterDays", "0",
					"locateMyTeamProfile.trackForMins", "30", "locateMyTeamProfile.trackHourStart", "9:00am",
					"locateMyTeamProfile.trackHourEnd", "5:00pm", "locateMyTeamProfile.mondayEnabled", "true",
					"locateMyTeamProfile.dataGroups", group)));
			screen("/admin/home-screen-category/new.html", form("homeScreenCategory.name", "Home " + x + " " + u,
					"homeScreenCategory.dataGroups", group));
		}
		String home1 = idOf(admin.get("/admin/home-screen-category/api/list.json").body, "Home 1 " + u);
		for (String x : new String[] { "1", "2" }) {
			// Both home-screen contents go into Home 1.
			screen("/admin/home-screen-content/new.html", form("homeScreenCategory", home1, "homeScreenContent.homeScreenCategoryId",
					home1, "homeScreenContent.name", "Content " + x + " " + u, "homeScreenContent.screen.code", "WYSIWYG",
					"homeScreenContent.screen.content", "<p>Welcome " + x + "</p>"));
		}

		// Publishing runs once, after every piece of content exists; Pat's phone is registered
		// last, with a device id carrying u.
		DeviceApiIT.publish(admin);
		pat = DeviceApiIT.Phone.register(admin, "pat" + u + "@example.com", "content" + u);
	}

	@Test
	public void plansOfThePerson() throws Exception {
		// The second argument of get is extra query text starting with "&", and is empty where the
		// list takes no parameter.
		String plans = pat.get("/api/plan/list", "").body;
		// Names are sorted before they are compared, so the check does not depend on the order of
		// the answer; the expected list holds the category's name once besides the two plans.
		assertEquals(plans, list("Business Continuity Plan", "Plan A " + u, "Plan B " + u), sorted(names(plans)));
		assertTrue(plans, plans.contains("\"id\":\"" + planA + "\"") && plans.contains("\"id\":\"" + planB + "\""));
	}

	@Test
	public void scenariosOfAPlan() throws Exception {
		// Only Plan A's two scenarios are expected; Scenario 3 belongs to Plan B.
		String scenarios = pat.get("/api/scenario/list", "&planId=" + planA).body;
		assertEquals(scenarios, list("Scenario 1 " + u, "Scenario 2 " + u), sorted(names(scenarios)));
	}

	@Test
	public void teamsOfAScenario() throws Exception {
		String teams = pat.get("/api/team/list", "&scenarioId=" + scenario1).body;
		assertEquals(teams, list("Team 1 " + u, "Team 2 " + u), sorted(names(teams)));
	}

	@Test
	public void rolesOfThePersonInAScenario() throws Exception {
		// Pat holds Officer, which has Role 1 and Role 2 in Scenario 1, so those two are expected.
		String roles = pat.get("/api/role/list", "&scenarioId=" + scenario1).body;
		assertEquals(roles, list("Role 1 " + u, "Role 2 " + u), sorted(names(roles)));
	}

	@Test
	public void activitiesOfAScenario() throws Exception {
		String activities = pat.get("/api/activity/list", "&scenarioId=" + scenario1).body;
		assertEquals(activities, list("Activity 1 " + u, "Activity 2 " + u, "Category 1 " + u, "Category 2 " + u), sorted(names(activities)));
		// The category's name comes before the activity created in it.
		assertTrue(activities, activities.indexOf("Category 1 " + u) < activities.indexOf("Activity 1 " + u));
		assertTrue(activities, activities.contains("\"screen\":{\"externalId\":null,\"code\":\"WYSIWYG\",\"referToId\":\"\","
				+ "\"content\":\"<p>Step 1</p>\"}"));
	}

	@Test
	public void relocationSitesOfAScenario() throws Exception {
		String sites = pat.get("/api/relocation/list", "&scenarioId=" + scenario1).body;
		assertEquals(sites, list("Site 1 " + u, "Site 2 " + u), sorted(names(sites)));
		assertTrue(sites, sites.contains("\"address\":\"Parramatta\",\"longitude\":\"151.0\",\"latitude\":\"-33.8\""));
		// the third-party contact of the site is in the plan's data group
		assertTrue(sites, sites.contains("\"contactTypeCode\":\"THIRD_PARTY_CONTACT\""));
		assertTrue(sites, sites.contains("\"contactId\":\"" + thirdPartyA + "\""));
	}

	@Test
	public void contactListOfAScenarioAndOfATeam() throws Exception {
		// The contact list answer wraps its lists in a "contactList" object, and each list is
		// checked on its own.
		Map<?, ?> scenario = (Map<?, ?>) JSON.readValue(pat.get("/api/contact/list", "&scenarioId=" + scenario1).body, Map.class)
				.get("contactList");
		assertEquals(scenario.toString(), list("TiaA Third" + u, "TiaB Third" + u), sorted(names(scenario.get("thirdPartyContacts"))));
		assertEquals(scenario.toString(), list("Kim" + u + " Ng", "Pat" + u + " Lee"), sorted(names(scenario.get("otherInternalContacts"))));
		assertEquals(scenario.toString(), list("Kim" + u + " Ng", "Pat" + u + " Lee"), sorted(names(scenario.get("internalKeyContacts"))));
		// Without a teamId, the team-member list is empty.
		assertEquals(list(), names(scenario.get("teamMembers")));

		Map<?, ?> team = (Map<?, ?>) JSON.readValue(pat.get("/api/contact/list", "&scenarioId=" + scenario1 + "&teamId=" + team1)
				.body, Map.class).get("contactList");
		// Team 1's Role 1 is held through Officer (Pat) and Lead (Kim, and Sam outside the group),
		// which gives Kim and Pat.
		assertEquals(team.toString(), list("Kim" + u + " Ng", "Pat" + u + " Lee"), sorted(names(team.get("teamMembers"))));
		assertEquals(list(), names(team.get("thirdPartyContacts")));
		team = (Map<?, ?>) JSON.readValue(pat.get("/api/contact/list", "&scenarioId=" + scenario1 + "&teamId=" + team2).body,
				Map.class).get("contactList");
		// Team 2's Role 2 is held only through Officer, so Pat alone is expected and no sort is
		// needed.
		assertEquals(team.toString(), list("Pat" + u + " Lee"), names(team.get("teamMembers")));
	}

	@Test
	public void listsOfAPlanOrScenarioCheckTheirParameters() throws Exception {
		// A random UUID matches no plan, scenario or team, so the "not found" errors can be
		// checked.
		String unknown = UUID.randomUUID().toString();
		assertEquals("{\"errors\":[{\"errorCode\":\"e11\",\"errorMessage\":\"planId is required.\"}]}",
				pat.get("/api/scenario/list", "").body);
		assertEquals("{\"errors\":[{\"errorCode\":\"e12\",\"errorMessage\":\"No plan was found with this planId.\"}]}",
				pat.get("/api/scenario/list", "&planId=" + unknown).body);
		for (String list : new String[] { "team", "role", "activity", "relocation", "contact" }) {
			// "+" sends a single space, and that is reported as a missing scenarioId (e13) rather
			// than as an unknown one.
			assertEquals(list, "{\"errors\":[{\"errorCode\":\"e13\",\"errorMessage\":\"scenarioId is required.\"}]}",
					pat.get("/api/" + list + "/list", "&scenarioId=+").body);
			assertEquals(list, "{\"errors\":[{\"errorCode\":\"e14\",\"errorMessage\":\"No scenario was found with this scenarioId.\"}]}",
					pat.get("/api/" + list + "/list", "&scenarioId=" + unknown).body);
		}
		assertEquals("{\"errors\":[{\"errorCode\":\"e34\",\"errorMessage\":\"No team was found with this teamId.\"}]}",
				pat.get("/api/contact/list", "&scenarioId=" + scenario1 + "&teamId=" + unknown).body);
	}

	@Test
	public void callTreeOfThePerson() throws Exception {
		String tree = pat.get("/api/calltree/list", "").body;
		// The tree starts at Pat, and Kim appears in it through Officer reporting to Lead.
		assertTrue(tree, tree.startsWith("{\"callTree\":[{\"personTree\":{\"person\":{\"id\":\"" + pat.personId + "\""));
		assertTrue(tree, tree.contains("\"name\":\"Kim" + u + " Ng\""));
		assertTrue(tree, !tree.contains("secureToken"));
	}

	@Test
	public void procedures() throws Exception {
		String procedures = pat.get("/api/procedure/list", "").body;
		assertEquals(procedures, list("Procedure 1 " + u, "Procedure 2 " + u), sorted(names(procedures)));
		assertTrue(procedures, procedures.contains("\"name\":\"Procedure 1 " + u + "\",\"text\":\"<p>Do 1</p>\""));
	}

	@Test
	public void messageTemplates() throws Exception {
		String templates = pat.get("/api/messagetemplate/list", "").body;
		assertEquals(templates, list("Template 1 " + u, "Template 2 " + u), sorted(names(templates)));
		assertTrue(templates, templates.contains("\"name\":\"Template 2 " + u + "\",\"type\":\"sms\",\"subject\":null,\"content\":\"Hello 2\""));
	}

	@Test
	public void locateMyTeamProfiles() throws Exception {
		String profiles = pat.get("/api/locate-my-team-profile/list", "").body;
		assertEquals(profiles, list("Profile 1 " + u, "Profile 2 " + u), sorted(names(profiles)));
		// "9:00am" and "5:00pm" come back as 24-hour parts: 9 and 0, then 17 and 0.
		assertTrue(profiles, profiles.contains("\"trackStartHours\":9,\"trackStartMins\":0,\"trackEndHours\":17,\"trackEndMins\":0"));
	}

	@Test
	public void emergencyContacts() throws Exception {
		String contacts = pat.get("/api/contact/emergency/list", "").body;
		// Emergency contacts A and B each carry one identical Police item, hence exactly two
		// matches.
		assertEquals(contacts, 2, occurrences(contacts, "\"externalId\":null,\"name\":\"Police\","
				+ "\"type\":\"emergency\",\"value\":\"000\""));
		assertTrue(contacts, !contacts.contains("sortOrder") && contacts.contains("\"description\":\"Emergency A" + u + "\"")
				&& contacts.contains("\"description\":\"Emergency B" + u + "\""));
	}

	@Test
	public void thirdPartyContacts() throws Exception {
		String contacts = pat.get("/api/contact/third-party/list", "").body;
		assertEquals(contacts, list("TiaA Third" + u, "TiaB Third" + u), sorted(names(contacts)));
		// Each of the two third-party contacts has one mobile item.
		assertEquals(contacts, 2, occurrences(contacts, "\"type\":\"mobile\""));
	}

	@Test
	public void internalContacts() throws Exception {
		// the call tree leaves people's usernames out; served first, it changes no other list
		String tree = pat.get("/api/calltree/list", "").body;
		assertTrue(tree, !tree.contains("\"username\""));
		String persons = pat.get("/api/contact/internal/list", "").body;
		List<String> names = names(persons);
		assertTrue(persons, names.contains("Kim" + u + " Ng") && names.contains("Pat" + u + " Lee"));
		assertTrue(persons, !persons.contains("secureToken") && persons.contains("\"username\""));
		// Asking for the tree again after the internal list shows that the usernames in that list
		// do not leak into the tree.
		assertTrue(tree, !pat.get("/api/calltree/list", "").body.contains("\"username\""));
	}

	@Test
	public void offices() throws Exception {
		String offices = pat.get("/api/office/list", "").body;
		assertEquals(offices, list("Office A " + u, "Office B " + u), sorted(names(offices)));
		// the app may send its e-mail in base64
		String email = Base64.getEncoder().encodeToString(pat.email.getBytes("UTF-8"));
		// A new, unsigned browser puts the base64 e-mail and the Basic credential, run through
		// enc, into the query, and must get the same body as Pat's own request.
		assertEquals(offices, Program.get().browser().get("/api/office/list?email=" + DeviceApiIT.enc(email) + "&deviceId="
				+ pat.deviceId + "&Authorization=" + DeviceApiIT.enc("Basic " + pat.token)).body);
	}

	@Test
	public void homeScreenContent() throws Exception {
		String home = pat.get("/api/home-screen-content/list", "").body;
		List<String> names = names(home);
		// containsAll rather than equality, so other names in the answer do not fail the check.
		assertTrue(home, names.containsAll(list("Home 1 " + u, "Content 1 " + u, "Content 2 " + u, "Home 2 " + u)));
		assertTrue(home, home.contains("\"content\":\"<p>Welcome 2</p>\""));
	}

	@Test
	public void homeScreenInternalContacts() throws Exception {
		String persons = pat.get("/api/home-screen-content/contact/internal/list", "").body;
		assertEquals(persons, list("Kim" + u + " Ng", "Pat" + u + " Lee"), sorted(names(persons)));
	}

	// ---- the admin's screens

	/** Posts a screen's form; its view may be missing still (405 after saving), so sign in again. */
	private static void screen(String path, String form) throws Exception {
		Program.Response answer = admin.post(path, form);
		// Any status below 500 passes, so a redirect or the 405 is treated as saved; callers then
		// look the id up by name.
		assertTrue(path + " " + answer.status, answer.status < 500);
		assertTrue(admin.signIn("admin", "password"));
	}

	private static void ok(Program.Response answer) {
		assertEquals(answer.body, 200, answer.status);
	}

	private static String plan(String name, String category, String group) throws Exception {
		screen("/admin/plan/new.html", form("plan.name", name, "plan.category", category, "plan.dataGroups", group));
		// A plan's id is found by its unique name in the admin list.
		return idOf(admin.get("/admin/plan/api/list.json").body, name);
	}

	private static String scenario(String plan, String name, List<String> thirdParties, String internalKeyContact) throws Exception {
		screen("/admin/scenario/new.html", form("scenario.planId", plan, "scenario.name", name, "scenario.thirdParties",
				thirdParties.get(0), "scenario.thirdParties", thirdParties.get(1), "scenario.internalKeyContacts", internalKeyContact));
		// searchCriteria.dependentId limits the list to the parent's children, here the plan's
		// scenarios.
		return idOf(admin.get("/admin/scenario/api/list.json?searchCriteria.dependentId=" + plan).body, name);
	}

	private static String role(String scenario, String name) throws Exception {
		screen("/admin/role/new.html", form("scenario", scenario, "role.scenarioId", scenario, "role.name", name));
		return idOf(admin.get("/admin/role/api/list.json?searchCriteria.dependentId=" + scenario).body, name);
	}

	private static String team(String scenario, String name, String role) throws Exception {
		screen("/admin/team/new.html", form("scenario", scenario, "team.scenarioId", scenario, "team.name", name, "team.roles", role));
		// The team list path has no .json suffix, unlike the others.
		return idOf(admin.get("/admin/team/api/list?searchCriteria.dependentId=" + scenario).body, name);
	}

	private static void rolePosition(String scenario, String role, String position) throws Exception {
		// Every link is saved as primary.
		ok(admin.post("/admin/role-position/api/save.json", form("scenario", scenario, "rolePosition.scenarioId", scenario,
				"rolePosition.role", role, "rolePosition.position", position, "rolePosition.primary", "true")));
	}

	/** The id of the item of an admin list (JSON {"items":[...]} or [...]) with the name or description. */
	private static String idOf(String json, String name) throws Exception {
		Object parsed = JSON.readValue(json, Object.class);
		// Admin lists come either as a bare array or wrapped in "items", and both forms are
		// reduced to the list of items.
		List<?> items = (List<?>) (parsed instanceof Map ? ((Map<?, ?>) parsed).get("items") : parsed);
		for (Object item : items) {
			Map<?, ?> map = (Map<?, ?>) item;
			// Emergency contacts have a description instead of a name, so either one matches; the
			// first match wins, and no match fails with the whole answer in the message.
			if (name.equals(map.get("name")) || name.equals(map.get("description"))) {
				return (String) map.get("id");
			}
		}
		throw new AssertionError(name + " not in " + json);
	}

	// ---- reading the answers

	/** The names of the items of the answer (and of the items in them), in document order. */
	private static List<String> names(String json) throws Exception {
		// The answer is parsed into maps and lists before its names are collected.
		return names(JSON.readValue(json, Object.class));
	}

	private static List<String> names(Object node) {
		List<String> names = new ArrayList<String>();
		collect(node, names);
		return names;
	}

	/** Parts of an item that are not items of the list: a person's office, title and phone numbers... */
	private static final List<String> DETAILS = list("office", "title", "department", "items", "dataGroups", "screen");

	/**
	 * A map with a string "name" counts as an item. Its DETAILS keys are skipped so that, for
	 * example, an office name inside a person is not counted; maps without a name, such as
	 * wrappers, are walked in full. For example, {"items":[{"name":"A","office":{"name":"O"}}]}
	 * gives ["A"].
	 */
	private static void collect(Object node, List<String> names) {
		if (node instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) node;
			boolean item = map.get("name") instanceof String;
			if (item) {
				names.add((String) map.get("name"));
			}
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (!item || !DETAILS.contains(entry.getKey())) {
					collect(entry.getValue(), names);
				}
			}
		} else if (node instanceof List) {
			for (Object item : (List<?>) node) {
				collect(item, names);
			}
		}
	}

	/**
	 * Returns a new ArrayList, so sorted() can sort it in place.
	 */
	private static List<String> list(String... values) {
		List<String> list = new ArrayList<String>();
		for (String value : values) {
			list.add(value);
		}
		return list;
	}

	private static List<String> sorted(List<String> list) {
		// Sorts the given list in place and returns that same list.
		java.util.Collections.sort(list);
		return list;
	}

	private static int occurrences(String text, String part) {
		int count = 0;
		// Each search resumes one character after the last match, so overlapping matches count;
		// "aa" in "aaa" gives 2.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			count++;
		}
		return count;
	}
}
