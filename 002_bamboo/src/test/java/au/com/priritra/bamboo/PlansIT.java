/*
 * Integration tests that drive the running server over HTTP as the admin, covering plans, plan
 * templates, plan categories, the scenarios of a plan and the PDF export through both HTML pages
 * and JSON endpoints. One static admin Browser is signed in once before any test, and every helper
 * uses it, so signIn must run before them. Each test creates its own records, with names carrying
 * System.nanoTime so they can be told apart from earlier data in list results. The helpers build
 * url-encoded form bodies, turn JSON lists into id-to-name maps and read field values out of
 * returned HTML. Raw keeps a second cookie session for binary downloads and multipart uploads.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Plans and plan templates, plan categories, the scenarios of a plan and the PDF export, driven
 * through their pages and JSON endpoints as the admin.
 */
public class PlansIT {

	/**
	 * Shared session for all tests and the static helpers; it stays null until signIn has run.
	 */
	private static Program.Browser admin;

	/**
	 * JUnit runs this once before the class's tests, which is why the method and the field it sets
	 * are static.
	 */
	@BeforeClass
	public static void signIn() throws Exception {
		admin = Program.get().browser();
		// A failed sign-in fails here in the class setup, so every test fails instead of sending
		// requests without a session.
		assertTrue(admin.signIn("admin", "password"));
	}

	/**
	 * Walks a plan through create, edit, copy, rename and delete, checking both the pages and the
	 * JSON list after each step.
	 */
	@Test
	public void planPageCreatesEditsCopiesRenamesAndDeletesAPlan() throws Exception {
		String name = "Plan " + System.nanoTime();
		// Two categories, one whose plans have scenarios and one whose plans do not; the edit step
		// below moves the plan from the first to the second.
		String withScenarios = newCategory("Category " + System.nanoTime(), true);
		String withoutScenarios = newCategory("Category " + System.nanoTime(), false);

		Program.Response page = admin.get("/admin/plan/list.html");
		assertEquals(200, page.status);
		// The list page fills its table from the JSON endpoint, so the page only has to name that
		// URL.
		assertTrue(page.body.contains("/admin/plan/api/list.json"));
		page = admin.get("/admin/plan/new.html");
		assertEquals(200, page.status);
		// The new-plan page offers the category as an option whose value is its id.
		assertTrue(page.body.contains("value=\"" + withScenarios + "\""));

		String id = newPlan(name, withScenarios);
		// names maps id to name, so the new plan is found by the id scraped from the saved page.
		assertEquals(name, names("/admin/plan/api/list.json").get(id));
		page = admin.get("/admin/plan/edit.html?plan.id=" + id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		assertTrue(page.body.contains("/admin/scenario/new.html?scenario.planId=" + id));

		// Edit: a new name, and a category without scenarios, whose plans keep their content in one
		// internal scenario.
		page = admin.post("/admin/plan/edit.html", form("plan.id", id, "plan.name", name + " edited", "plan.category", withoutScenarios));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		assertEquals(name + " edited", names("/admin/plan/api/list.json").get(id));
		// Only the plan's scenarios are listed; after the move there must be exactly one, and it
		// must be the internal one.
		JsonNode scenarios = json(admin.get("/admin/scenario/api/list.json?searchCriteria.dependentId=" + id)).get("items");
		assertEquals(1, scenarios.size());
		assertTrue(scenarios.get(0).get("internal").asBoolean());
		page = admin.get("/admin/plan/edit.html?plan.id=" + id);
		// Roles for a plan without scenarios are reached through that internal scenario's id.
		assertTrue(page.body.contains("/admin/role/list.html?scenario=" + scenarios.get(0).get("id").asText()));

		// The copy answer's body is not read; the copy's id is found afterwards by its name in the
		// list.
		Program.Response copy = admin.post("/admin/plan/api/copy.json", form("fromPlanId", id, "plan.name", name + " copy"));
		assertEquals(200, copy.status);
		Map<String, String> plans = names("/admin/plan/api/list.json");
		assertEquals(name + " edited", plans.get(id));
		// idOf throws an AssertionError that lists all names if the copy is missing.
		String copyId = idOf(plans, name + " copy");

		// Rename takes the plan's id twice, as fromPlanId and plan.id.
		assertEquals(200, admin.post("/admin/plan/api/rename.json", form("fromPlanId", copyId, "plan.id", copyId, "plan.name", name + " renamed")).status);
		assertEquals(name + " renamed", names("/admin/plan/api/list.json").get(copyId));

		assertEquals(200, admin.post("/admin/plan/api/delete.json", form("plan.id", copyId)).status);
		assertFalse(names("/admin/plan/api/list.json").containsKey(copyId));
		// Removes the original plan; the two categories made for this test stay.
		assertEquals(200, admin.post("/admin/plan/api/delete.json", form("plan.id", id)).status);
	}

	/**
	 * A plan in another data group must be refused with 403 to a session narrowed to a different
	 * group.
	 */
	@Test
	public void aPlanOfAnotherDataGroupIsNotExportedCopiedOrRenamed() throws Exception {
		String stamp = String.valueOf(System.nanoTime());
		String own = json(admin.post("/admin/data-group/api/save.json", form("dataGroup.name", "Own " + stamp, "dataGroup.read", "true", "dataGroup.write", "true"))).get("id").asText();
		String other = json(admin.post("/admin/data-group/api/save.json", form("dataGroup.name", "Other " + stamp, "dataGroup.read", "true", "dataGroup.write", "true"))).get("id").asText();
		// The extra pairs go through newPlan's varargs, putting the plan in the "other" group
		// only.
		String id = newPlan("Plan " + stamp, newCategory("Category " + stamp, true), "plan.dataGroups", other);

		// Narrowed to one data group, the admin is a writer of that group only.
		Program.Browser writer = Program.get().browser();
		assertTrue(writer.signIn("admin", "password"));
		assertEquals(200, writer.get("/admin/person/api/change-login-data-group.json?dataGroupId=" + own).status);
		// Export, copy and rename are each refused before they act.
		assertEquals(403, writer.get("/admin/plan/export.html?plan.id=" + id).status);
		assertEquals(403, writer.post("/admin/plan/api/copy.json", form("fromPlanId", id, "plan.name", "Copy " + stamp)).status);
		assertEquals(403, writer.post("/admin/plan/api/rename.json", form("fromPlanId", id, "plan.id", id, "plan.name", "Renamed " + stamp)).status);
		// Read with the unnarrowed admin session, the plan still has its first name, so the
		// refused rename changed nothing.
		assertEquals("Plan " + stamp, names("/admin/plan/api/list.json").get(id));
	}

	/**
	 * Validation messages for plans, and the 404 answers of rename and copy when the name is
	 * blank.
	 */
	@Test
	public void planMistakesShowTheirMessages() throws Exception {
		// A name of one space is reported as missing, just as an empty category is.
		Program.Response page = admin.post("/admin/plan/new.html", form("plan.name", " ", "plan.category", ""));
		assertEquals(200, page.status);
		assertTrue(page.body, page.body.contains("Name is required."));
		assertTrue(page.body.contains("Category is required."));

		String category = newCategory("Category " + System.nanoTime(), true);
		page = admin.post("/admin/plan/new.html", form("plan.name", "Bad <plan>", "plan.category", category));
		// Angle brackets in the name are rejected.
		assertTrue(page.body.contains("contains characters that are not allowed"));

		String id = newPlan("Plan " + System.nanoTime(), category);
		Program.Response rename = admin.post("/admin/plan/api/rename.json", form("fromPlanId", id, "plan.id", id, "plan.name", ""));
		// Rename with an empty name answers 404 and carries the message in the body.
		assertEquals(404, rename.status);
		assertTrue(rename.body, rename.body.contains("Copy to is required."));
		Program.Response copy = admin.post("/admin/plan/api/copy.json", form("fromPlanId", id, "plan.name", " "));
		assertEquals(404, copy.status);
	}

	/**
	 * Template pages, a plan made from a template, and copy, rename and delete of templates.
	 */
	@Test
	public void templatePagesAndAPlanFromATemplate() throws Exception {
		String name = "Template " + System.nanoTime();
		String category = newCategory("Category " + System.nanoTime(), true);

		Program.Response page = admin.get("/admin/plan-template/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/plan-template/api/list.json"));
		assertEquals(200, admin.get("/admin/plan-template/new.html").status);
		page = admin.post("/admin/plan-template/new.html", form("plan.name", name, "plan.category", category));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// The saved page carries the new template's id in its plan.id field.
		String id = hidden(page.body, "plan.id");
		assertEquals(name, names("/admin/plan-template/api/list.json?searchCriteria.template=true").get(id));
		// Templates are listed only by the template endpoint, not by the plan list.
		assertFalse(names("/admin/plan/api/list.json").containsKey(id));

		page = admin.get("/admin/plan-template/edit.html?plan.id=" + id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("name=\"plan.template\" value=\"true\""));
		page = admin.post("/admin/plan-template/edit.html", form("plan.id", id, "plan.template", "true", "plan.name", name + " v2", "plan.category", category));
		assertTrue(page.body.contains("class=\"success\""));
		// The result is not checked here; the scenario is looked for later among the scenarios of
		// the plan made from this template.
		admin.post("/admin/scenario/new.html", form("scenario.planId", id, "scenario.name", "Template scenario"));

		page = admin.get("/admin/plan/new-from-template.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + id + "\""));
		// Both required fields are left empty, so both messages should appear.
		page = admin.post("/admin/plan/new-from-template.html", form("plan.name", "", "planTemplateId", ""));
		assertTrue(page.body.contains("Name is required."));
		assertTrue(page.body.contains("Plan template is required."));
		String planName = "From template " + System.nanoTime();
		page = admin.post("/admin/plan/new-from-template.html", form("plan.name", planName, "planTemplateId", id));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		String planId = hidden(page.body, "plan.id");
		assertEquals(planName, names("/admin/plan/api/list.json").get(planId));
		// The plan made from the template carries the template's scenario.
		assertTrue(names("/admin/scenario/api/list.json?searchCriteria.dependentId=" + planId).containsValue("Template scenario"));

		String templates = "/admin/plan-template/api/list.json?searchCriteria.template=true";
		// Template copies are looked up in the template list with template=true, the same URL used
		// for every check below.
		assertEquals(200, admin.post("/admin/plan-template/api/copy.json", form("fromPlanId", id, "plan.name", name + " copy")).status);
		String copyId = idOf(names(templates), name + " copy");
		assertEquals(name + " v2", names(templates).get(id));
		assertEquals(200, admin.post("/admin/plan-template/api/rename.json", form("fromPlanId", copyId, "plan.id", copyId, "plan.name", name + " renamed")).status);
		assertEquals(name + " renamed", names(templates).get(copyId));
		assertEquals(200, admin.post("/admin/plan-template/api/delete.json", form("plan.id", copyId)).status);
		assertFalse(names(templates).containsKey(copyId));
	}

	/**
	 * Category pages, rename, turning scenarios off for a category that is in use, and delete
	 * refused while a plan uses it.
	 */
	@Test
	public void planCategoryPagesAndWhetherItsPlansHaveScenarios() throws Exception {
		String name = "Category " + System.nanoTime();
		Program.Response page = admin.get("/admin/plan-category/list.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("/admin/plan-category/api/list"));
		assertEquals(200, admin.get("/admin/plan-category/new.html").status);
		// A blank name fails on the new-category page.
		assertTrue(admin.post("/admin/plan-category/new.html", form("planCategory.name", " ")).body.contains("Name is required."));

		String id = newCategory(name, true);
		assertEquals(name, names("/admin/plan-category/api/list").get(id));
		page = admin.get("/admin/plan-category/edit.html?planCategory=" + id);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"" + name + "\""));
		// Rename with an empty name answers 404; the rename that follows succeeds.
		assertEquals(404, admin.post("/admin/plan-category/api/rename.json", form("fromPlanCategoryId", id, "planCategory.name", "")).status);
		assertEquals(200, admin.post("/admin/plan-category/api/rename.json", form("fromPlanCategoryId", id, "planCategory.name", name + " renamed")).status);
		assertEquals(name + " renamed", names("/admin/plan-category/api/list").get(id));

		String planId = newPlan("Plan " + System.nanoTime(), id);
		// The new scenario's id comes from the form field named "scenario" on the saved page.
		String scenarioId = hidden(admin.post("/admin/scenario/new.html", form("scenario.planId", planId, "scenario.name", "Only scenario")).body, "scenario");

		// The category loses its scenarios: the page shows the plans that use it, each with the
		// scenario to keep as its content, and saves only once that choice is sent.
		String noScenarios = form("planCategory", id, "planCategory.name", name + " renamed", "_planCategory.hasScenario", "on");
		page = admin.post("/admin/plan-category/change-category.html", noScenarios);
		assertEquals(200, page.status);
		// One planMap field per plan in the category, keyed by the plan id.
		assertTrue(page.body, page.body.contains("name=\"planMap[" + planId + "]\""));
		assertTrue(page.body.contains("value=\"" + scenarioId + "\""));
		page = admin.post("/admin/plan-category/edit.html", noScenarios);
		// Without the planMap choice the save does not succeed and the page asks again.
		assertFalse(page.body.contains("class=\"success\""));
		assertTrue(page.body.contains("name=\"planMap[" + planId + "]\""));
		// The chosen scenario is sent as planMap[planId]=scenarioId, added to the same body with
		// '&'.
		page = admin.post("/admin/plan-category/edit.html", noScenarios + "&" + form("planMap[" + planId + "]", scenarioId));
		assertTrue(page.body.contains("class=\"success\""));
		assertFalse(item(json(admin.get("/admin/plan-category/api/list")), id).get("hasScenario").asBoolean());
		// The kept scenario becomes the plan's internal scenario.
		assertTrue(item(json(admin.get("/admin/scenario/api/list.json?searchCriteria.dependentId=" + planId)), scenarioId).get("internal").asBoolean());

		Program.Response delete = admin.post("/admin/plan-category/api/delete.json", form("planCategory.id", id));
		// Delete is refused with 404 and a message while a plan still uses the category; once the
		// plan is gone it succeeds.
		assertEquals(404, delete.status);
		assertTrue(delete.body.contains("This record is still used elsewhere and cannot be deleted."));
		assertEquals(200, admin.post("/admin/plan/api/delete.json", form("plan.id", planId)).status);
		assertEquals(200, admin.post("/admin/plan-category/api/delete.json", form("planCategory.id", id)).status);
		assertFalse(names("/admin/plan-category/api/list").containsKey(id));
	}

	/**
	 * Scenario create, edit with third parties and internal key contacts, validation, copy, rename
	 * and delete.
	 */
	@Test
	public void scenarioPageCreatesEditsCopiesRenamesAndDeletes() throws Exception {
		String stamp = String.valueOf(System.nanoTime());
		// Two data groups: the plan is put in the first, and the second holds a contact that must
		// not be offered.
		String inPlan = json(admin.post("/admin/data-group/api/save.json", form("dataGroup.name", "In plan " + stamp, "dataGroup.read", "true", "dataGroup.write", "true"))).get("id").asText();
		String outside = json(admin.post("/admin/data-group/api/save.json", form("dataGroup.name", "Outside " + stamp, "dataGroup.read", "true", "dataGroup.write", "true"))).get("id").asText();
		// The list shows each contact as first and last name, so the stamp as last name makes them
		// unique to this run.
		admin.post("/admin/third-party-contact/new.html", form("contact.firstName", "Tom", "contact.lastName", stamp, "contact.company", "Pipes", "contact.dataGroups", inPlan));
		admin.post("/admin/third-party-contact/new.html", form("contact.firstName", "Bea", "contact.lastName", stamp, "contact.company", "Bricks", "contact.dataGroups", outside));
		Map<String, String> thirdParties = names("/admin/third-party-contact/api/list.json");
		String tom = idOf(thirdParties, "Tom " + stamp);
		String bea = idOf(thirdParties, "Bea " + stamp);
		// The first hit of a person search for "super" is used as an internal key contact.
		String me = json(admin.post("/admin/person/api/search.json", form("searchCriteria.searchField", "super"))).get(0).get("id").asText();
		String planId = newPlan("Plan " + stamp, newCategory("Category " + stamp, true), "plan.dataGroups", inPlan);

		Program.Response page = admin.get("/admin/scenario/new.html?scenario.planId=" + planId);
		assertEquals(200, page.status);
		page = admin.post("/admin/scenario/new.html", form("scenario.planId", planId, "scenario.name", "Flood"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		String id = hidden(page.body, "scenario");
		String list = "/admin/scenario/api/list.json?searchCriteria.dependentId=" + planId;
		assertEquals("Flood", names(list).get(id));

		page = admin.get("/admin/scenario/edit.html?scenario.id=" + id);
		assertEquals(200, page.status);
		// The edit page offers only third parties in the plan's data groups: Tom but not Bea.
		assertTrue(page.body.contains("value=\"" + tom + "\""));
		assertFalse(page.body.contains("value=\"" + bea + "\""));
		// Each multi-valued field is sent with its underscore marker, as form binding expects, so
		// an empty selection would still clear the field.
		page = admin.post("/admin/scenario/edit.html", form("scenario", id, "scenario.planId", planId, "scenario.name", "Flood at HQ",
				"scenario.thirdParties", tom, "_scenario.thirdParties", "on", "scenario.internalKeyContacts", me, "_scenario.internalKeyContacts", "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		page = admin.get("/admin/scenario/edit.html?scenario.id=" + id);
		// After saving, Tom and the key contact are shown as checked.
		assertTrue(page.body.contains("value=\"" + tom + "\" checked=\"checked\""));
		assertTrue(page.body.contains("name=\"scenario.internalKeyContacts\" value=\"" + me + "\" checked"));
		assertEquals("Flood at HQ", names(list).get(id));

		// A third party outside the plan's data groups, and an empty name
		page = admin.post("/admin/scenario/edit.html", form("scenario", id, "scenario.planId", planId, "scenario.name", "",
				"scenario.thirdParties", bea));
		assertTrue(page.body.contains("Bea " + stamp + ": the selected record is not in any data group of the plan."));
		assertTrue(page.body.contains("Name is required."));
		// The failed save left the earlier name in place.
		assertEquals("Flood at HQ", names(list).get(id));

		// The copy takes the new name; the source keeps its own
		assertEquals(200, admin.post("/admin/scenario/api/copy.json", form("fromScenarioId", id, "scenario.planId", planId, "scenario.name", "Flood copy")).status);
		Map<String, String> scenarios = names(list);
		assertEquals("Flood at HQ", scenarios.get(id));
		String copyId = idOf(scenarios, "Flood copy");
		page = admin.get("/admin/scenario/edit.html?scenario.id=" + copyId);
		// The copy keeps the source's third-party selection.
		assertTrue(page.body.contains("value=\"" + tom + "\" checked=\"checked\""));

		// A blank name in rename answers 404; "Storm" then succeeds.
		assertEquals(404, admin.post("/admin/scenario/api/rename.json", form("fromScenarioId", copyId, "scenario.planId", planId, "scenario.name", " ")).status);
		assertEquals(200, admin.post("/admin/scenario/api/rename.json", form("fromScenarioId", copyId, "scenario.planId", planId, "scenario.name", "Storm")).status);
		assertEquals("Storm", names(list).get(copyId));
		assertEquals(200, admin.post("/admin/scenario/api/delete.json", form("scenario.id", copyId)).status);
		assertFalse(names(list).containsKey(copyId));
	}

	/**
	 * Sets the export settings with a logo upload, then exports a plan and reads the PDF's text
	 * and bytes.
	 */
	@Test
	public void planExportsAsPdfWithTheExportSettings() throws Exception {
		String stamp = String.valueOf(System.nanoTime());
		// Raw is used because the upload is multipart and the export answer is binary.
		Raw raw = new Raw();
		// The logo is fetched by the PDF renderer from the static content address, so that address
		// is set to this server along with the export settings.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// Every field goes in as text in the multipart body, in insertion order thanks to
		// LinkedHashMap.
		fields.put("configuration", "global");
		fields.put("configuration.exportCompanyName", "Company " + stamp);
		fields.put("configuration.exportFrontPageText", "First line\nSecond line");
		fields.put("configuration.staticContentUrl", Program.get().url("/admin"));
		// A 40 by 20 black image encoded as JPEG in memory serves as the logo.
		BufferedImage logo = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(logo, "jpg", jpeg);
		raw.multipart("/admin/configuration/export-settings.html", fields, "companyLogo", "logo.jpg", jpeg.toByteArray());

		String planId = newPlan("Plan " + stamp, newCategory("Category " + stamp, true));
		admin.post("/admin/scenario/new.html", form("scenario.planId", planId, "scenario.name", "Scenario " + stamp));
		assertTrue(admin.get("/admin/plan/edit.html?plan.id=" + planId).body.contains("action=\"/admin/plan/export.html\""));

		// All three content flags are on, so general content, roles and third-party contacts are
		// asked for.
		HttpURLConnection connection = raw.open("/admin/plan/export.html?plan.id=" + planId
				+ "&exportShowGeneralContent=true&exportShowRoles=true&exportShowThirdPartyContacts=true");
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/pdf", connection.getContentType());
		// The download name is the plan's name with .pdf.
		assertTrue(connection.getHeaderField("Content-Disposition").contains("Plan " + stamp + ".pdf"));
		byte[] pdf = read(connection.getInputStream());
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1 to getNumberOfPages inclusive.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		assertTrue(text.toString(), text.toString().contains("Company " + stamp));
		assertTrue(text.toString().contains("First line"));
		assertTrue(text.toString().contains("Second line"));
		assertTrue(text.toString().contains("Plan " + stamp));
		assertTrue(text.toString().contains("Scenario " + stamp));
		// ISO-8859-1 maps each byte to one char, so the image object's "/Subtype/Image" marker can
		// be found in the raw bytes.
		assertTrue("the logo is in the PDF", new String(pdf, "ISO-8859-1").contains("/Subtype/Image"));
	}

	// ----- helpers -----

	static String form(String... namesAndValues) throws Exception {
		// Takes name and value pairs in turn and url-encodes each, so form("a b", "x&y") gives
		// "a+b=x%26y"; an odd count throws at namesAndValues[i + 1].
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// The '&' goes only between pairs, never in front of the first.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		return form.toString();
	}

	static JsonNode json(Program.Response response) throws Exception {
		// Any status other than 200 fails with the body as the message before parsing is tried.
		assertEquals(response.body, 200, response.status);
		return new ObjectMapper().readTree(response.body);
	}

	/** Ids and names of a JSON list endpoint's items ({items: [...]}). */
	static Map<String, String> names(String listPath) throws Exception {
		// LinkedHashMap keeps the server's order; an id seen twice keeps its last name.
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (JsonNode item : json(admin.get(listPath)).get("items")) {
			names.put(item.get("id").asText(), item.get("name").asText());
		}
		return names;
	}

	/**
	 * Returns the first id, in map order, whose name equals the text exactly.
	 */
	static String idOf(Map<String, String> names, String name) {
		for (Map.Entry<String, String> entry : names.entrySet()) {
			if (entry.getValue().equals(name)) {
				return entry.getKey();
			}
		}
		throw new AssertionError(name + " is not in " + names.values());
	}

	/**
	 * Looks up one item of an {items: [...]} answer by its id as text, throwing an AssertionError
	 * with the whole list if it is absent.
	 */
	static JsonNode item(JsonNode list, String id) {
		for (JsonNode item : list.get("items")) {
			if (item.get("id").asText().equals(id)) {
				return item;
			}
		}
		throw new AssertionError(id + " is not in " + list);
	}

	/** The value of the form field with this name in a page. */
	static String hidden(String body, String name) {
		// The name must come before value inside the same tag, with no '>' between; for
		// name="plan.id" ... value="42" this returns "42". The first match in the page wins, and
		// Pattern.quote keeps the dots literal.
		Matcher matcher = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^>]*value=\"([^\"]*)\"").matcher(body);
		assertTrue(name + " is not in the page", matcher.find());
		return matcher.group(1);
	}

	static String newCategory(String name, boolean hasScenario) throws Exception {
		Program.Response page = admin.post("/admin/plan-category/new.html",
				form("planCategory.name", name, hasScenario ? "planCategory.hasScenario" : "_planCategory.hasScenario", hasScenario ? "true" : "on"));
		assertTrue(page.body, page.body.contains("class=\"success\""));
		// The saved page carries the category id in its planCategory field.
		return hidden(page.body, "planCategory");
	}

	static String newPlan(String name, String categoryId, String... more) throws Exception {
		// Extra pairs in more are added after name and category; a repeated name is sent as
		// another value.
		String fields = form("plan.name", name, "plan.category", categoryId);
		if (more.length > 0) {
			fields += "&" + form(more);
		}
		Program.Response page = admin.post("/admin/plan/new.html", fields);
		assertTrue(page.body, page.body.contains("class=\"success\""));
		String id = hidden(page.body, "plan.id");
		assertNotNull(id);
		return id;
	}

	/**
	 * Copies the stream in 8 KB chunks until read returns -1, then closes it.
	 */
	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** A signed-in admin session for what Program.Browser does not do: binary answers and file uploads. */
	static final class Raw {

		/**
		 * Only the name=value part of the first Set-Cookie header, sent back on each request.
		 */
		private final String cookie;

		Raw() throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url("/admin/j_spring_security_check")).openConnection();
			// Redirects are not followed, so the 302 and its Set-Cookie are seen here rather than
			// on the page it points to.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// Posts the admin credentials to Spring Security's login check as a url-encoded form.
			out.write("j_username=admin&j_password=password".getBytes("UTF-8"));
			out.close();
			assertEquals(302, connection.getResponseCode());
			List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
			// From a header like "JSESSIONID=abc; Path=/admin", the text before the first ';'
			// gives "JSESSIONID=abc".
			cookie = cookies.get(0).split(";")[0];
		}

		/**
		 * Returns an unsent connection carrying the cookie, so callers can set the method and body
		 * first; a redirect answer is returned as it is, not followed.
		 */
		HttpURLConnection open(String path) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(Program.get().url(path)).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Cookie", cookie);
			return connection;
		}

		void multipart(String path, Map<String, String> fields, String fileField, String fileName, byte[] file) throws Exception {
			// The time stamp in the boundary keeps it unlike the field values and the image bytes.
			String boundary = "----plans" + System.nanoTime();
			HttpURLConnection connection = open(path);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Each text field becomes its own part; values are written as they are, without
			// escaping.
			for (Map.Entry<String, String> field : fields.entrySet()) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
						+ field.getValue() + "\r\n").getBytes("UTF-8"));
			}
			// The file part is declared image/jpeg whatever bytes it holds.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(file);
			// The closing boundary ends with "--", which marks the last part.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			OutputStream out = connection.getOutputStream();
			out.write(body.toByteArray());
			out.close();
			// The export settings page is another screen; its handler saves before it renders.
			connection.getResponseCode();
			connection.disconnect();
		}
	}
}
