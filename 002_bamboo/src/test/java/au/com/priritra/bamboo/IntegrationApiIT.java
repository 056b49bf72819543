/*
 * Runs the admin's integration API end to end over HTTP. planTree signs in, reads the server token
 * and builds a shared plan tree through the API itself. Each test then posts or deletes batches
 * and checks the outcome through the admin list pages. Requests flow through api, send, open and
 * write, and responses are judged by ok or error. List bodies are searched by substring or by id's
 * regex. All helpers share the static admin, token and n fields, so planTree must finish before
 * any test runs, and q cannot work until n is set.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin's integration API: other servers upsert (POST) and delete (DELETE) records by external
 * id as JSON under /admin/api/, with the server token in the body; the Tropo SMS callback; the
 * export logo. JSON in this file is written with ' for " and # for this run's unique suffix.
 */
public class IntegrationApiIT {

	/**
	 * The three hide flags carried by every scenario body here. scenario() appends them, and the
	 * missing-id and unknown-reference tests splice them in by hand, so those scenario bodies
	 * carry the same flags as the valid ones.
	 */
	private static final String FLAGS = "'hidePlanScenarioContacts':false,'hideOtherInternalContacts':false,'hideThirdPartyContacts':false";

	/**
	 * Signed-in session shared by all tests. list() and serverApiToken() read through it, so they
	 * depend on the sign-in made in planTree.
	 */
	private static Program.Browser admin;
	/**
	 * Copied from the configuration page once per class. api() puts it in every body; send() alone
	 * adds no token, which the token tests use to send bodies without one or with a wrong one.
	 */
	private static String token;
	/**
	 * Per-run suffix that q puts in place of every #. Names and external ids are therefore new
	 * each run, and records left by earlier runs cannot satisfy the substring checks. With n =
	 * "123", 'OF#' becomes "OF123".
	 */
	private static String n;
	/** Ids of the plan tree made for all tests: a plan with scenarios and one without (its internal scenario). */
	private static String scenario, internalScenario, role;

	/**
	 * Each step needs records made by an earlier one. The person names office OF#, plans name
	 * their categories, scenarios name their plans, and the role names both plan and scenario. The
	 * final lookups turn external ids into server ids, which the list pages take as dependentId.
	 */
	@BeforeClass
	public static void planTree() throws Exception {
		admin = Program.get().browser();
		assertTrue(admin.signIn("admin", "password"));
		// Must follow the sign-in, because the token is read from an admin page through the same
		// session.
		token = serverApiToken();
		// Must be set before the first api call, since q substitutes it into every body.
		n = String.valueOf(System.nanoTime());
		ok(api("POST", "office.json", "offices", "{'externalOfficeId':'OF#','name':'Office #','address':'1 George St','active':true,'dataGroups':[{'name':'DG #'}]}"));
		ok(api("POST", "person.json", "persons", "{'externalId':'PE#','email':'pe#@example.com','firstName':'Kim','lastName':'Key','externalOfficeId':'OF#','active':true,'dataGroups':[{'name':'DG #'}]}"));
		ok(api("POST", "position.json", "positions", "{'externalId':'PO#','name':'Warden #','dataGroups':[{'name':'DG #'}]}"));
		// One category with scenarios and one without, giving the two plan shapes that the later
		// tests attach records to.
		ok(api("POST", "plan-category.json", "planCategories", "{'externalId':'PCS#','name':'With scenarios #','hasScenario':true}",
				"{'externalId':'PCN#','name':'Without scenarios #','hasScenario':false}"));
		ok(api("POST", "plan.json", "plans", "{'externalId':'PLS#','name':'Fire #','planCategoryExternalId':'PCS#','dataGroups':[{'name':'DG #'}]}",
				"{'externalId':'PLN#','name':'Flood #','planCategoryExternalId':'PCN#','dataGroups':[{'name':'DG #'}]}"));
		// a plan without scenarios gets its internal scenario under the plan's own external id
		ok(api("POST", "scenario.json", "scenarios", scenario("SC#", "Kitchen fire #", "PLS#"), scenario("PLN#", "Flood #", "PLN#")));
		ok(api("POST", "role.json", "roles", "{'externalId':'RO#','name':'Fire warden #','planExternalId':'PLS#','scenarioExternalId':'SC#'}"));
		String plans = list("/admin/plan/api/list.json");
		// The PLS# plan's server id filters the scenario list, and the entry named "Kitchen fire
		// #" there gives its scenario id.
		scenario = id(list("/admin/scenario/api/list.json?searchCriteria.dependentId=" + id(plans, "'externalId':'PLS#'")), "'name':'Kitchen fire #'");
		// The scenario-less plan's only scenario is picked by its internal flag, not by name.
		internalScenario = id(list("/admin/scenario/api/list.json?searchCriteria.dependentId=" + id(plans, "'externalId':'PLN#'")), "'internal':true");
		// Roles are listed per scenario; this role list path has no .json suffix.
		role = id(list("/admin/role/api/list?searchCriteria.dependentId=" + scenario), "'externalId':'RO#'");
	}

	@Test
	public void officesAreUpsertedAndDeletedByExternalId() throws Exception {
		ok(api("POST", "office.json", "offices", "{'externalOfficeId':'O1#','name':'Sydney #','address':'1 George St','active':true}",
				"{'externalOfficeId':'O2#','name':'Perth #','address':'2 Hay St','active':false,'autoCreateDataGroup':false}"));
		ok(api("POST", "office.json", "offices", "{'externalOfficeId':'O1#','name':'Sydney HQ #','address':'1 George St','active':true}"));
		String offices = list("/admin/office/api/list");
		// The old name is checked with its closing quote, so "Sydney #" is not found inside
		// "Sydney HQ #". With n = "123", the text "Sydney 123" plus the quote does not occur in
		// "Sydney HQ 123".
		assertTrue(offices, offices.contains(q("'externalId':'O1#','name':'Sydney HQ #'")) && !offices.contains(q("'Sydney #'")));
		assertTrue(offices, offices.contains(q("'externalId':'O2#','name':'Perth #','address':'2 Hay St'")));
		// The data group still bears the office's first name after the rename. O2# set
		// autoCreateDataGroup false, and no group is checked for it.
		assertTrue(list("/admin/data-group/api/list.json").contains(q("'name':'Sydney #'")));

		ok(api("DELETE", "office.json", "offices", "{'externalOfficeId':'O2#'}"));
		// Quoting the external id makes the check match only that exact id.
		assertFalse(list("/admin/office/api/list").contains(q("'O2#'")));
	}

	@Test
	public void peopleAreUpsertedAndDeletedByExternalId() throws Exception {
		// P2# is sent without a title, which triggers the notice checked below. P1# covers title,
		// position, data group and contact items in one record.
		Program.Response saved = api("POST", "person.json", "persons", "{'externalId':'P1#','email':'p1#@example.com','firstName':'Ann','lastName':'One','title':'Chief #',"
				+ "'externalOfficeId':'OF#','active':true,'positions':[{'externalId':'PO#'}],'dataGroups':[{'name':'DG #'}],"
				+ "'contactItems':[{'name':'Work','type':'phone','idd':'+61','value':'+61 2 9999 0000'}]}",
				"{'externalId':'P2#','email':'p2#@example.com','firstName':'Bob','lastName':'Two','externalOfficeId':'OF#','active':false}");
		ok(saved);
		// ok() accepts this body because it allows a notices array after the success flag.
		assertTrue(saved.body, saved.body.contains(q("'notices' : [{'id': 'P2#', 'message' : 'No title was given; the title was left unchanged.'}]")));
		// people.json skips the people it refuses and keeps the others
		error(api("POST", "people.json", "persons", "{'externalUserId':'P3#','email':'p3#@example.com','firstName':'Cy','lastName':'Three','officeId':'OF#','active':true}",
				"{'externalUserId':'P4#','email':'p4#@example.com','firstName':'Di','lastName':'Four','officeId':'NO#','active':true}"),
				"NO#", "No office was found with this external id.");
		String dataGroup = id(list("/admin/data-group/api/list.json"), "'name':'DG #'");
		// people_basic.json takes a data group's server id instead of a name and no external id,
		// so its record is checked by email alone.
		ok(api("POST", "people_basic.json", "persons", "{'email':'p5#@example.com','firstName':'Ed','lastName':'Five','dataGroupId':'" + dataGroup + "','active':true}"));
		// The large page size puts this run's people on the one page the checks read.
		String people = list("/admin/person/api/list.json?per_page=100000");
		for (String shown : new String[] { "'externalId':'P1#','email':'p1#@example.com'", "'externalId':'P2#','email':'p2#@example.com'",
				"'externalId':'P3#','email':'p3#@example.com'", "'email':'p5#@example.com'", "'name':'Ann One'", "'titleName':'Chief #'" }) {
			assertTrue(shown, people.contains(q(shown)));
		}
		// P4# was refused, so its email must be missing even though P3# from the same batch was
		// stored.
		assertFalse(people.contains(q("p4#@")));

		ok(api("DELETE", "person.json", "persons", "{'externalId':'P2#'}"));
		assertFalse(list("/admin/person/api/list.json?per_page=100000").contains(q("p2#@")));
	}

	@Test
	public void positionsReportToPositionsOfTheSameBatch() throws Exception {
		// S2# comes before S1#, the position it reports to, so the reference must resolve within
		// the batch and not depend on the order of the items.
		ok(api("POST", "position.json", "positions", "{'externalId':'S2#','name':'Deputy #','reportsToExternalId':'S1#'}", "{'externalId':'S1#','name':'Chief #'}"));
		// The reportsTo object opens right after the name, which shows the link was stored and not
		// left null.
		assertTrue(list("/admin/position/api/list.json").contains(q("'name':'Deputy #','reportsTo':{")));
		assertTrue(list("/admin/position/api/list.json").contains(q("'reportsToName':'Chief #'")));

		ok(api("DELETE", "position.json", "positions", "{'externalId':'S2#'}"));
		assertFalse(list("/admin/position/api/list.json").contains(q("Deputy #")));
	}

	@Test
	public void planCategoriesAndPlansAreUpsertedAndDeleted() throws Exception {
		// C2# is given no scenarios, and L2# below belongs to it. That link is what blocks the
		// first delete of C2#.
		ok(api("POST", "plan-category.json", "planCategories", "{'externalId':'C1#','name':'Storm #','hasScenario':true}", "{'externalId':'C2#','name':'Quake #','hasScenario':false}"));
		ok(api("POST", "plan.json", "plans", "{'externalId':'L1#','name':'Storm plan #','planCategoryExternalId':'C1#','sortOrder':'1'}",
				"{'externalId':'L2#','name':'Quake plan #','planCategoryExternalId':'C2#','sortOrder':'2'}"));
		assertTrue(list("/admin/plan-category/api/list").contains(q("'externalId':'C1#','name':'Storm #','hasScenario':true")));
		assertTrue(list("/admin/plan/api/list.json").contains(q("'externalId':'L1#','name':'Storm plan #'")));
		assertTrue(list("/admin/plan/api/list.json").contains(q("'categoryName':'Quake #'")));

		// Refused while L2# still refers to C2#. Deleting the plan first, as the next two lines
		// do, lets the category go.
		error(api("DELETE", "plan-category.json", "planCategories", "{'externalId':'C2#'}"), "C2#", "The plan category is still used elsewhere and cannot be deleted.");
		ok(api("DELETE", "plan.json", "plans", "{'externalId':'L2#'}"));
		ok(api("DELETE", "plan-category.json", "planCategories", "{'externalId':'C2#'}"));
		assertFalse(list("/admin/plan/api/list.json").contains(q("L2#")));
		assertFalse(list("/admin/plan-category/api/list").contains(q("C2#")));
	}

	@Test
	public void scenariosRolesAndRolePositionsAreUpsertedAndDeleted() throws Exception {
		// Two scenarios on the PLS# plan. N1# is then re-posted with a new name to check upsert by
		// external id.
		ok(api("POST", "scenario.json", "scenarios", scenario("N1#", "Bushfire #", "PLS#"), scenario("N2#", "Grassfire #", "PLS#")));
		ok(api("POST", "scenario.json", "scenarios", scenario("N1#", "Bushfire renamed #", "PLS#")));
		// R2# gives the plan's external id PLN# as its scenario external id, which addresses that
		// plan's internal scenario.
		ok(api("POST", "role.json", "roles", "{'externalId':'R1#','name':'Runner #','planExternalId':'PLS#','scenarioExternalId':'SC#'}",
				"{'externalId':'R2#','name':'Flood runner #','planExternalId':'PLN#','scenarioExternalId':'PLN#'}"));
		ok(api("POST", "role-position.json", "rolePositions", "{'externalId':'RP1#','roleExternalId':'R1#','positionExternalId':'PO#','primary':true,'planExternalId':'PLS#','scenarioExternalId':'SC#'}",
				"{'externalId':'RP2#','roleExternalId':'R2#','positionExternalId':'PO#','primary':false,'planExternalId':'PLN#','scenarioExternalId':'PLN#'}"));
		String plan = id(list("/admin/plan/api/list.json"), "'externalId':'PLS#'");
		String scenarios = list("/admin/scenario/api/list.json?searchCriteria.dependentId=" + plan);
		assertTrue(scenarios, scenarios.contains(q("'name':'Bushfire renamed #'")) && scenarios.contains(q("'name':'Grassfire #'")));
		assertTrue(list("/admin/role/api/list?searchCriteria.dependentId=" + scenario).contains(q("'externalId':'R1#','name':'Runner #'")));
		// R2# shows up under the internal scenario's server id found in planTree, which confirms
		// the PLN# mapping.
		assertTrue(list("/admin/role/api/list?searchCriteria.dependentId=" + internalScenario).contains(q("'externalId':'R2#','name':'Flood runner #'")));
		// a role position's role shows no external id
		assertTrue(list("/admin/role-position/api/list.json?searchCriteria.dependentId=" + scenario).contains(q("'scenarioId':'" + scenario + "','name':'Runner #'")));
		assertTrue(list("/admin/role-position/api/list.json?searchCriteria.dependentId=" + internalScenario).contains(q("'name':'Flood runner #'")));

		// RP2# is removed before R2#, the role it points to. N2# has no roles or positions
		// attached.
		ok(api("DELETE", "role-position.json", "rolePositions", "{'externalId':'RP2#'}"));
		ok(api("DELETE", "role.json", "roles", "{'externalId':'R2#'}"));
		ok(api("DELETE", "scenario.json", "scenarios", "{'externalId':'N2#'}"));
		assertFalse(list("/admin/role-position/api/list.json?searchCriteria.dependentId=" + internalScenario).contains(q("Flood runner #")));
		assertFalse(list("/admin/role/api/list?searchCriteria.dependentId=" + internalScenario).contains(q("R2#")));
		assertFalse(list("/admin/scenario/api/list.json?searchCriteria.dependentId=" + plan).contains(q("Grassfire #")));
	}

	@Test
	public void teamsAreUpsertedForAScenarioOrAPlanAndDeleted() throws Exception {
		// without a scenario external id the team belongs to the plan (its internal scenario)
		ok(api("POST", "team.json", "teams", "{'externalId':'T1#','name':'Evacuation #','planExternalId':'PLS#','scenarioExternalId':'SC#','sortOrder':'1','hideTeam':false,'assignToRoles':[{'externalId':'RO#'}]}",
				"{'externalId':'T2#','name':'Sandbags #','planExternalId':'PLN#','sortOrder':'1','hideTeam':true,'assignToRoles':[]}"));
		// hideTeam in the request comes back as hideOnDevice in the team list.
		assertTrue(list("/admin/team/api/list?searchCriteria.dependentId=" + scenario).contains(q("'name':'Evacuation #','hideOnDevice':false")));
		// T2# gave no scenario id, so it is found under the internal scenario of PLN#.
		assertTrue(list("/admin/team/api/list?searchCriteria.dependentId=" + internalScenario).contains(q("'name':'Sandbags #','hideOnDevice':true")));

		ok(api("DELETE", "team.json", "teams", "{'externalId':'T2#'}"));
		assertFalse(list("/admin/team/api/list?searchCriteria.dependentId=" + internalScenario).contains(q("Sandbags #")));
	}

	@Test
	public void activitiesAndTheirCategoriesAreUpsertedAndDeleted() throws Exception {
		ok(api("POST", "activity-category.json", "activityCategories", "{'externalId':'AC1#','name':'Before #','sortOrder':'1','planExternalId':'PLS#','scenarioExternalId':'SC#'}",
				"{'externalId':'AC2#','name':'Flood prep #','sortOrder':'1','planExternalId':'PLN#'}"));
		// Activities are listed per category, so the category's server id is needed for the checks
		// below.
		String category = id(list("/admin/activity-category/api/list.json?searchCriteria.dependentId=" + scenario), "'name':'Before #'");
		assertTrue(list("/admin/activity-category/api/list.json?searchCriteria.dependentId=" + internalScenario).contains(q("'name':'Flood prep #'")));
		// A1# uses the WYSIWYG screen with inline content, and A2# uses a contact screen that
		// refers to person PE#. The two cover both ways an activity's screen is filled.
		ok(api("POST", "activity.json", "activities", "{'externalId':'A1#','name':'Check exits #','activityCategoryExternalId':'AC1#','planExternalId':'PLS#','scenarioExternalId':'SC#',"
				+ "'sortOrder':'1','screenCode':'WYSIWYG','screenContent':'<p>Look</p>'}",
				"{'externalId':'A2#','name':'Call Kim #','activityCategoryExternalId':'AC1#','planExternalId':'PLS#','scenarioExternalId':'SC#',"
				+ "'sortOrder':'2','screenCode':'CONTACT_AN_INTERNAL_KEY_CONTACT','referToExternalId':'PE#'}"));
		String activities = list("/admin/activity/api/list.json?searchCriteria.dependentId=" + category);
		// The screen code WYSIWYG is shown by its display name, 'WYSIWYG Editor'.
		assertTrue(activities, activities.contains(q("'externalId':'A1#','name':'Check exits #','screenName':'WYSIWYG Editor'")));
		assertTrue(activities, activities.contains(q("'externalId':'A2#','name':'Call Kim #'")));

		ok(api("DELETE", "activity.json", "activities", "{'externalId':'A2#'}"));
		ok(api("DELETE", "activity-category.json", "activityCategories", "{'externalId':'AC2#'}"));
		assertFalse(list("/admin/activity/api/list.json?searchCriteria.dependentId=" + category).contains(q("A2#")));
		assertFalse(list("/admin/activity-category/api/list.json?searchCriteria.dependentId=" + internalScenario).contains(q("Flood prep #")));
	}

	@Test
	public void roleResponsibilitiesAndRelocationSitesAreUpsertedAndDeleted() throws Exception {
		// Both responsibilities hang on role RO#, which is why the list below is filtered by the
		// role's server id.
		ok(api("POST", "role-responsibility.json", "roleResponsibilities", "{'externalId':'RR1#','name':'Sound alarm #','planExternalId':'PLS#','scenarioExternalId':'SC#','sortOrder':'1',"
				+ "'screenCode':'WYSIWYG','screenContent':'<p>Press</p>','roleExternalId':'RO#'}",
				"{'externalId':'RR2#','name':'Call Kim #','planExternalId':'PLS#','scenarioExternalId':'SC#','sortOrder':'2',"
				+ "'screenCode':'CONTACT_AN_INTERNAL_KEY_CONTACT','referToExternalId':'PE#','roleExternalId':'RO#'}"));
		// RS1# refers to person PE# as an internal key contact. RS2# has no scenario id, so it
		// belongs to PLN#'s internal scenario.
		ok(api("POST", "relocation-site.json", "relocations", "{'externalId':'RS1#','name':'Hyde Park #','planExternalId':'PLS#','scenarioExternalId':'SC#','sortOrder':'1',"
				+ "'address':'Hyde Park','contactTypeCode':'INTERNAL_KEY_CONTACT','referToExternalId':'PE#'}",
				"{'externalId':'RS2#','name':'Oval #','planExternalId':'PLN#','sortOrder':'1','address':'The Oval'}"));
		String responsibilities = list("/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + role);
		assertTrue(responsibilities, responsibilities.contains(q("'externalId':'RR1#','name':'Sound alarm #','screenType':'WYSIWYG Editor'")));
		// Screen codes are listed by display name, so CONTACT_AN_INTERNAL_KEY_CONTACT shows as
		// 'Contact an Internal Key Contact'.
		assertTrue(responsibilities, responsibilities.contains(q("'externalId':'RR2#','name':'Call Kim #','screenType':'Contact an Internal Key Contact'")));
		assertTrue(list("/admin/relocation/api/list?searchCriteria.dependentId=" + scenario).contains(q("'externalId':'RS1#','name':'Hyde Park #','address':'Hyde Park'")));
		assertTrue(list("/admin/relocation/api/list?searchCriteria.dependentId=" + internalScenario).contains(q("'externalId':'RS2#','name':'Oval #'")));

		ok(api("DELETE", "role-responsibility.json", "roleResponsibilities", "{'externalId':'RR2#'}"));
		ok(api("DELETE", "relocation-site.json", "relocations", "{'externalId':'RS2#'}"));
		assertFalse(list("/admin/role-responsibility/api/list.json?searchCriteria.dependentId=" + role).contains(q("RR2#")));
		assertFalse(list("/admin/relocation/api/list?searchCriteria.dependentId=" + internalScenario).contains(q("RS2#")));
	}

	@Test
	public void generalContentAndMessageTemplatesAreUpsertedAndDeleted() throws Exception {
		// General contents are listed on the procedure page. G2# has no data groups, to check that
		// they are optional.
		ok(api("POST", "general-content.json", "generalContents", "{'externalId':'G1#','name':'Policy #','sortOrder':'1','text':'<p>Stay calm</p>','dataGroups':[{'name':'DG #'}]}",
				"{'externalId':'G2#','name':'First aid #','sortOrder':'2','text':'Call 000'}"));
		ok(api("POST", "template/message.json", "messageTemplates", "{'externalId':'M1#','name':'Evacuate #','type':'sms','content':'Leave now'}",
				"{'externalId':'M2#','name':'All clear #','type':'email','subject':'All clear','content':'Come back','dataGroups':[{'name':'DG #'}]}"));
		assertTrue(list("/admin/procedure/api/list.json").contains(q("'name':'Policy #','text':'<p>Stay calm</p>','dataGroups':[{")));
		assertTrue(list("/admin/procedure/api/list.json").contains(q("'name':'First aid #','text':'Call 000'")));
		assertTrue(list("/admin/message-template/api/list.json").contains(q("'name':'Evacuate #','type':'sms','subject':null,'content':'Leave now'")));
		assertTrue(list("/admin/message-template/api/list.json").contains(q("'name':'All clear #','type':'email','subject':'All clear'")));

		ok(api("DELETE", "general-content.json", "generalContents", "{'externalId':'G2#'}"));
		ok(api("DELETE", "template/message.json", "messageTemplates", "{'externalId':'M1#'}"));
		assertFalse(list("/admin/procedure/api/list.json").contains(q("First aid #")));
		assertFalse(list("/admin/message-template/api/list.json").contains(q("Evacuate #")));
	}

	@Test
	public void emergencyAndThirdPartyContactsAreUpsertedAndDeleted() throws Exception {
		// E1# has an emergency-type item and a data group. E2# has only a phone item with an
		// international dialling prefix.
		ok(api("POST", "contact/emergency.json", "emergencyContacts", "{'externalId':'E1#','description':'Police #','contactItems':[{'name':'Emergency','type':'emergency','value':'000'}],'dataGroups':[{'name':'DG #'}]}",
				"{'externalId':'E2#','description':'SES #','contactItems':[{'name':'Phone','type':'phone','idd':'+61','value':'+61 132 500'}]}"));
		ok(api("POST", "contact/third-party.json", "thirdPartyContacts", "{'externalId':'TP1#','firstName':'Fred','lastName':'Pipes #','company':'Pipes Ltd',"
				+ "'contactItems':[{'name':'Mobile','type':'mobile','idd':'+61','value':'+61 400 111 222'}],'dataGroups':[{'name':'DG #'}]}",
				"{'externalId':'TP2#','firstName':'Gina','lastName':'Glass #','company':'Glass Co'}"));
		assertTrue(list("/admin/emergency-contact/api/list.json").contains(q("'description':'Police #','dataGroups':[{")));
		assertTrue(list("/admin/emergency-contact/api/list.json").contains(q("'description':'SES #'")));
		assertTrue(list("/admin/third-party-contact/api/list.json").contains(q("'firstName':'Fred','lastName':'Pipes #','company':'Pipes Ltd'")));
		assertTrue(list("/admin/third-party-contact/api/list.json").contains(q("'lastName':'Glass #'")));

		ok(api("DELETE", "contact/emergency.json", "emergencyContacts", "{'externalId':'E2#'}"));
		ok(api("DELETE", "contact/third-party.json", "thirdPartyContacts", "{'externalId':'TP2#'}"));
		assertFalse(list("/admin/emergency-contact/api/list.json").contains(q("SES #")));
		assertFalse(list("/admin/third-party-contact/api/list.json").contains(q("Glass #")));
	}

	/** Every endpoint and method, with the list property its request class reads. */
	private static final List<String[]> ENDPOINTS = Arrays.asList(new String[][] { { "office.json", "offices" }, { "person.json", "persons" },
			{ "position.json", "positions" }, { "plan.json", "plans" }, { "plan-category.json", "planCategories" }, { "scenario.json", "scenarios" },
			{ "role.json", "roles" }, { "role-position.json", "rolePositions" }, { "role-responsibility.json", "roleResponsibilities" }, { "team.json", "teams" },
			{ "activity.json", "activities" }, { "activity-category.json", "activityCategories" }, { "relocation-site.json", "relocations" },
			{ "general-content.json", "generalContents" }, { "template/message.json", "messageTemplates" }, { "contact/emergency.json", "emergencyContacts" },
			{ "contact/third-party.json", "thirdPartyContacts" } });

	@Test
	public void aMissingOrWrongServerTokenIsRefusedAndNothingIsStored() throws Exception {
		// Each endpoint is tried with both methods and an empty list, first without the token key
		// and then with a wrong value. The error is reported under the id apiServerToken, not the
		// request's key serverApiToken.
		for (String[] endpoint : ENDPOINTS) {
			for (String method : new String[] { "POST", "DELETE" }) {
				error(send(method, endpoint[0], "{'" + endpoint[1] + "':[]}"), "apiServerToken", "Missing Server Token");
				error(send(method, endpoint[0], "{'serverApiToken':'wrong','" + endpoint[1] + "':[]}"), "apiServerToken", "Invalid Server Token");
			}
		}
		// The people endpoints accept only POST and are not in ENDPOINTS, so they are checked
		// separately.
		for (String people : new String[] { "people.json", "people_basic.json" }) {
			error(send("POST", people, "{'persons':[]}"), "apiServerToken", "Missing Server Token");
			error(send("POST", people, "{'serverApiToken':'wrong','persons':[{'externalUserId':'W#','email':'w#@example.com','firstName':'W','lastName':'W','officeId':'OF#','active':true}]}"),
					"apiServerToken", "Invalid Server Token");
		}
		error(send("POST", "office.json", "{'serverApiToken':'wrong','offices':[{'externalOfficeId':'W#','name':'Wrong #','address':'x','active':true}]}"),
				"apiServerToken", "Invalid Server Token");
		assertFalse(list("/admin/office/api/list").contains(q("Wrong #")));
		assertFalse(list("/admin/person/api/list.json?per_page=100000").contains(q("w#@")));
	}

	@Test
	public void aMissingExternalIdIsRefusedAndTheWholeBatchWaits() throws Exception {
		error(api("POST", "office.json", "offices", "{'externalOfficeId':'X1#','name':'Kept back #','address':'x','active':true}", "{'name':'No id','address':'x','active':true}"),
				"", "Office external id is required.");
		assertFalse(list("/admin/office/api/list").contains(q("Kept back #")));
		error(api("POST", "person.json", "persons", "{'email':'x#@example.com','firstName':'X','lastName':'X','externalOfficeId':'OF#','active':true}"), "", "Person external id is required.");
		error(api("POST", "people.json", "persons", "{'email':'x#@example.com','firstName':'X','lastName':'X','officeId':'OF#','active':true}"), "", "Person external id is required.");
		error(api("POST", "position.json", "positions", "{'name':'X'}"), "", "Position external id is required.");
		// Plan categories word this error differently from the other endpoints.
		error(api("POST", "plan-category.json", "planCategories", "{'name':'X','hasScenario':true}"), "", "Plan category external id is missing or unknown.");
		error(api("POST", "plan.json", "plans", "{'name':'X','planCategoryExternalId':'PCS#'}"), "", "Plan external id is required.");
		error(api("POST", "scenario.json", "scenarios", "{'name':'X','planExternalId':'PLS#'," + FLAGS + "}"), "", "Scenario external id is required.");
		// Teams report a single message for a missing team or plan external id.
		error(api("POST", "team.json", "teams", "{'name':'X','planExternalId':'PLS#'}"), "", "Team external id or plan external id is missing.");
		error(api("POST", "activity-category.json", "activityCategories", "{'name':'X','planExternalId':'PLS#'}"), "", "Activity category external id is required.");
		error(api("POST", "relocation-site.json", "relocations", "{'name':'X','planExternalId':'PLS#'}"), "", "Relocation site external id is required.");
		error(api("POST", "general-content.json", "generalContents", "{'name':'X','text':'x'}"), "", "General content external id is required.");
		error(api("POST", "template/message.json", "messageTemplates", "{'name':'X','type':'sms','content':'x'}"), "", "Message template external id is required.");
		error(api("POST", "contact/emergency.json", "emergencyContacts", "{'description':'X','contactItems':[]}"), "", "Emergency contact external id is required.");
		error(api("POST", "contact/third-party.json", "thirdPartyContacts", "{'firstName':'X','lastName':'X','company':'X'}"), "", "Third party contact external id is required.");
		// DELETE bodies are checked for the external id too, with the same message as POST.
		error(api("DELETE", "activity.json", "activities", "{'name':'X'}"), "", "Activity external id is required.");
		error(api("DELETE", "office.json", "offices", "{'name':'X'}"), "", "Office external id is required.");
	}

	@Test
	public void aReferenceToAnUnknownExternalIdIsRefused() throws Exception {
		// Here the error id is the unknown office reference, NO#. Most later cases report the
		// record's own external id, X#.
		error(api("POST", "person.json", "persons", "{'externalId':'X#','email':'x#@example.com','firstName':'X','lastName':'X','externalOfficeId':'NO#','active':true}"),
				"NO#", "No office was found with this external id.");
		error(api("POST", "person.json", "persons", "{'externalId':'X#','email':'x#@example.com','firstName':'X','lastName':'X','externalOfficeId':'OF#','active':true,'positions':[{'externalId':'NO#'}]}"),
				"X#", "No position was found with this external id.");
		// people_basic has no external id, so the unknown data group id is what gets reported.
		error(api("POST", "people_basic.json", "persons", "{'email':'x#@example.com','firstName':'X','lastName':'X','dataGroupId':'NO#','active':true}"),
				"NO#", "No data group was found with this id.");
		error(api("POST", "position.json", "positions", "{'externalId':'X#','name':'X','reportsToExternalId':'NO#'}"), "X#", "The reports-to position was not found.");
		error(api("POST", "plan.json", "plans", "{'externalId':'X#','name':'X','planCategoryExternalId':'NO#'}"), "X#", "No plan category was found with this external id.");
		error(api("POST", "scenario.json", "scenarios", "{'externalId':'X#','name':'X','planExternalId':'NO#'," + FLAGS + "}"),
				"X#", "No plan was found with this plan external id.");
		error(api("POST", "scenario.json", "scenarios", "{'externalId':'X#','name':'X','planExternalId':'PLS#'," + FLAGS + ",'thirdPartyContacts':[{'externalId':'NO#'}]}"),
				"X#", "No third party contact was found with this external id.");
		error(api("POST", "role.json", "roles", "{'externalId':'X#','name':'X','planExternalId':'NO#','scenarioExternalId':'SC#'}"), "X#", "No plan was found with this plan external id.");
		error(api("POST", "role-position.json", "rolePositions", "{'externalId':'X#','roleExternalId':'RO#','positionExternalId':'NO#','primary':true,'planExternalId':'PLS#','scenarioExternalId':'SC#'}"),
				"X#", "No position was found with this external id.");
		error(api("POST", "team.json", "teams", "{'externalId':'X#','name':'X','planExternalId':'PLS#','scenarioExternalId':'SC#','sortOrder':'1','hideTeam':false,'assignToRoles':[{'externalId':'NO#'}]}"),
				"X#", "No role was found with external id NO#.");
		error(api("POST", "role-responsibility.json", "roleResponsibilities", "{'externalId':'X#','name':'X','planExternalId':'PLS#','scenarioExternalId':'SC#','sortOrder':'1',"
				+ "'screenCode':'WYSIWYG','screenContent':'x','roleExternalId':'NO#'}"), "X#", "No role was found with this external id.");
		error(api("POST", "activity.json", "activities", "{'externalId':'X#','name':'X','activityCategoryExternalId':'AC#','planExternalId':'PLS#','scenarioExternalId':'SC#',"
				+ "'sortOrder':'1','screenCode':'CONTACT_A_THIRD_PARTY','referToExternalId':'NO#'}"), "X#", "The record this activity refers to was not found.");
		error(api("POST", "activity-category.json", "activityCategories", "{'externalId':'X#','name':'X','planExternalId':'NO#'}"), "X#", "No plan was found with this plan external id.");
		error(api("POST", "relocation-site.json", "relocations", "{'externalId':'X#','name':'X','planExternalId':'PLS#','scenarioExternalId':'SC#','contactTypeCode':'THIRD_PARTY_CONTACT','referToExternalId':'NO#'}"),
				"X#", "The contact this relocation site refers to was not found.");
		// deleting what is not there
		error(api("DELETE", "office.json", "offices", "{'externalOfficeId':'NO#'}"), "", "No office was found with this external id.");
		error(api("DELETE", "person.json", "persons", "{'externalId':'NO#'}"), "", "No person was found with this external id.");
		error(api("DELETE", "position.json", "positions", "{'externalId':'NO#'}"), "NO#", "No record was found with this external id.");
		error(api("DELETE", "plan-category.json", "planCategories", "{'externalId':'NO#'}"), "NO#", "Plan category external id is missing or unknown.");
		error(api("DELETE", "role.json", "roles", "{'externalId':'NO#'}"), "NO#", "No role was found with this external id.");
		error(api("DELETE", "role-position.json", "rolePositions", "{'externalId':'NO#'}"), "NO#", "No role position was found with this external id.");
		error(api("DELETE", "role-responsibility.json", "roleResponsibilities", "{'externalId':'NO#'}"), "NO#", "No role responsibility was found with this external id.");
		error(api("DELETE", "general-content.json", "generalContents", "{'externalId':'NO#'}"), "NO#", "No record was found with this external id.");
		error(api("DELETE", "template/message.json", "messageTemplates", "{'externalId':'NO#'}"), "", "No message template was found with this external id.");
		error(api("DELETE", "contact/third-party.json", "thirdPartyContacts", "{'externalId':'NO#'}"), "", "No third party contact was found with this external id.");
	}

	@Test
	public void tropoCallbackAnswersTheSmsToSend() throws Exception {
		// This call bypasses api(), so the body holds no server token.
		Program.Response response = send("POST", "tropo/message.json", "{'session':{'id':'s#','parameters':{'to':'61400000000','message':'hello #'}}}");
		assertEquals(200, response.status);
		// The whole body is compared, so spacing and key order must match exactly. The recipient
		// and text are echoed back as an SMS say instruction.
		assertEquals(q("{'tropo':[{'message':{'say':[{'value':'hello #'}],'to':'61400000000','network':'SMS'}}]}"), response.body);
	}

	@Test
	public void companyLogoComesBackAsUploaded() throws Exception {
		byte[] logo = ("\u00ff\u00d8\u00ff\u00e0 logo " + n).getBytes("ISO-8859-1");
		// A raw connection cannot use the shared browser's session, so it logs in itself. open()
		// turns redirects off, so the login response's own Set-Cookie header is readable.
		HttpURLConnection login = open("/admin/j_spring_security_check", "POST", "application/x-www-form-urlencoded");
		write(login, "j_username=admin&j_password=password".getBytes("UTF-8"));
		// Keeps only the name=value pair before the first attribute. A response without Set-Cookie
		// would throw here.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];

		// Including n makes it unlikely that the boundary occurs inside the field values or the
		// logo bytes.
		String boundary = "b" + n;
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		// Plain text parts for the global configuration's export settings, each ending in CRLF
		// before the next delimiter.
		for (String[] field : new String[][] { { "configuration", "global" }, { "configuration.exportCompanyName", "Acme " + n }, { "configuration.exportFrontPageText", "Front" } }) {
			form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
		}
		form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"companyLogo\"; filename=\"logo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		form.write(logo);
		// The closing delimiter ends with -- and marks the end of the multipart body.
		form.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection upload = open("/admin/configuration/export-settings.html", "POST", "multipart/form-data; boundary=" + boundary);
		upload.setRequestProperty("Cookie", cookie);
		write(upload, form.toByteArray());
		// Reading the status makes the upload finish before the download. The status is not
		// checked, because the download below is what proves the upload worked.
		upload.getResponseCode();

		// Opened without open() and without the cookie, so the logo must be served to a request
		// that carries no session.
		HttpURLConnection download = (HttpURLConnection) new URL(Program.get().url("/admin/view/export-company-logo.jpg")).openConnection();
		assertEquals(200, download.getResponseCode());
		assertEquals("image/jpg", download.getContentType());
		// Byte-for-byte equality shows the stored image was not re-encoded.
		assertArrayEquals(logo, read(download.getInputStream()));
	}

	/** Sends {"serverApiToken":..,"list":[items]} with the method to /admin/api/path. */
	private static Program.Response api(String method, String path, String list, String... items) throws Exception {
		// With no items the list is [].
		// api("DELETE","office.json","offices","{'externalOfficeId':'O2#'}") sends
		// {"serverApiToken":"<token>","offices":[{"externalOfficeId":"O2<n>"}]}.
		return send(method, path, "{'serverApiToken':'" + token + "','" + list + "':[" + String.join(",", items) + "]}");
	}

	private static Program.Response send(String method, String path, String json) throws Exception {
		// Every JSON call goes under /admin/api/. Only tropo/message.json and the token tests call
		// send directly.
		HttpURLConnection connection = open("/admin/api/" + path, method, "application/json");
		write(connection, q(json).getBytes("UTF-8"));
		return new Program.Response(connection);
	}

	/**
	 * setDoOutput must be set before getOutputStream, or sending a body fails. With redirects off,
	 * a redirect comes back as its own status.
	 */
	private static HttpURLConnection open(String path, String method, String contentType) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url(path)).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	private static void write(HttpURLConnection connection, byte[] body) throws Exception {
		OutputStream out = connection.getOutputStream();
		out.write(body);
		// Closing the stream ends the request body. The response is read later through the same
		// connection.
		out.close();
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The loop ends when read returns -1 at end of stream. With a non-empty buffer, read
		// blocks until at least one byte arrives.
		for (int count; (count = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static String scenario(String externalId, String name, String plan) {
		// Every scenario gets sortOrder 1 and the shared flags, so callers vary only the external
		// id, name and plan.
		return "{'externalId':'" + externalId + "','name':'" + name + "','planExternalId':'" + plan + "','sortOrder':'1'," + FLAGS + "}";
	}

	/** JSON written with ' and #, as real JSON. */
	private static String q(String json) {
		// ' is swapped for " before # is replaced, so the test text must not contain a literal
		// apostrophe. "'OF#'" with n = "123" becomes "\"OF123\"".
		return json.replace('\'', '"').replace("#", n);
	}

	private static String list(String path) throws Exception {
		// The path is passed through q as well, so a # in a path also takes the suffix.
		Program.Response response = admin.get(q(path));
		// Putting the body in the failure message shows what the server returned when the status
		// is not 200.
		assertEquals(response.body, 200, response.status);
		return response.body;
	}

	/** The id of the first list entry that has the given property (written with ' and #). */
	private static String id(String list, String property) {
		// The entry must start with {"id":" and the property must follow before any { or }, so it
		// is matched within the same flat stretch of that entry. For [{"id":"7","name":"Kitchen
		// fire 123",...}] and 'name':'Kitchen fire #' it returns 7. It relies on compact JSON with
		// no space after the colons.
		Matcher matcher = Pattern.compile("\\{\"id\":\"([^\"]+)\"[^{}]*" + Pattern.quote(q(property))).matcher(list);
		assertTrue(property + " in " + list, matcher.find());
		return matcher.group(1);
	}

	/** Success, perhaps with notices (e.g. a person without a title). */
	private static void ok(Program.Response response) {
		// The API answers 200 even on failure, so the body decides. The body is matched to the
		// exact spacing the API writes, which differs from the list JSON.
		assertEquals(response.body, 200, response.status);
		assertTrue(response.body, response.body.equals("{\"success\": \"true\"}") || response.body.startsWith("{\"success\": \"true\", \"notices\" : ["));
	}

	/**
	 * Status 200 is still expected, and the body must open with a failed flag and an errors array.
	 * The entry is found by substring, so other errors may sit beside it. With an id of "", q
	 * leaves it empty.
	 */
	private static void error(Program.Response response, String id, String message) {
		assertEquals(response.body, 200, response.status);
		assertTrue(response.body, response.body.startsWith("{\"success\": \"false\", \"errors\" : ["));
		assertTrue(response.body, response.body.contains("{\"id\": \"" + q(id) + "\", \"message\" : \"" + q(message) + "\"}"));
	}

	/**
	 * The global configuration's server API token, as the configuration page shows it.
	 */
	private static String serverApiToken() throws Exception {
		// The page is fetched through the signed-in admin session. The token is the text inside
		// the code element, up to the next <.
		String page = admin.get("/admin/configuration/edit.html?configuration=global").body;
		Matcher matcher = Pattern.compile("<code id=\"serverApiToken\">([^<]*)</code>").matcher(page);
		assertTrue(page, matcher.find());
		return matcher.group(1);
	}
}
