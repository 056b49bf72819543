/*
 * Exercises the admin home screen category and content pages through a signed-in browser, using
 * helpers from AlertsIT to make data groups, encode form values, parse JSON lists and look up an
 * id by name. Records get nanoTime-suffixed names and are found again through the list.json APIs
 * by name, since the create pages return HTML rather than the new id. Cleanup sits in finally
 * blocks so a failed assertion still deletes what a test made. The category tests cover the full
 * edit cycle, the required name and the cap of five, the content test works inside one fresh
 * category, and the last test reads the dashboard statistics APIs.
 */
package au.com.priritra.bamboo;

import static au.com.priritra.bamboo.AlertsIT.dataGroup;
import static au.com.priritra.bamboo.AlertsIT.enc;
import static au.com.priritra.bamboo.AlertsIT.idOf;
import static au.com.priritra.bamboo.AlertsIT.list;
import static au.com.priritra.bamboo.AlertsIT.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Home screen categories (at most five) and the content in them, and the dashboard statistics on
 * the home page.
 */
public class HomeScreenIT {

	/**
	 * The id is looked up once after creation and then used to prove that edit and rename keep the
	 * same record while copy makes a new one.
	 */
	@Test
	public void categoriesAreListedCreatedEditedCopiedRenamedAndDeleted() throws Exception {
		Program.Browser admin = signedIn();
		// The returned id is posted as homeScreenCategory.dataGroups on create and edit.
		String dataGroupId = dataGroup(admin, "Home");
		String name = "News " + System.nanoTime();

		assertEquals(200, admin.get("/admin/home-screen-category/list.html").status);
		assertEquals(200, admin.get("/admin/home-screen-category/new.html").status);
		Program.Response response = admin.post("/admin/home-screen-category/new.html",
				"homeScreenCategory.name=" + enc(name) + "&homeScreenCategory.dataGroups=" + dataGroupId);
		assertEquals(200, response.status);
		assertTrue(response.body, response.body.contains("The category has been saved."));
		// idOf maps a name to its row's id, with null meaning no such row, which the later
		// assertNull checks rely on.
		String id = idOf(admin.get("/admin/home-screen-category/api/list.json").body, name);
		assertNotNull(id);
		// The finally block deletes the original category even when an assertion inside fails.
		try {
			response = admin.get("/admin/home-screen-category/edit.html?homeScreenCategory.id=" + id);
			assertEquals(200, response.status);
			assertTrue(response.body.contains("value=\"" + name + "\""));
			assertTrue(response.body.contains("id=\"contents\""));

			String edited = name + " edited";
			response = admin.post("/admin/home-screen-category/edit.html", "homeScreenCategory.id=" + id
					+ "&homeScreenCategory.name=" + enc(edited) + "&homeScreenCategory.dataGroups=" + dataGroupId);
			assertTrue(response.body.contains("The category has been saved."));
			assertEquals(id, idOf(admin.get("/admin/home-screen-category/api/list.json").body, edited));

			String renamed = name + " renamed";
			// Rename names the category twice, as fromHomeScreenCategoryId and as
			// homeScreenCategory.id, both set to the same id.
			response = admin.post("/admin/home-screen-category/api/rename.json", "fromHomeScreenCategoryId=" + id
					+ "&homeScreenCategory.id=" + id + "&homeScreenCategory.name=" + enc(renamed));
			assertEquals(200, response.status);
			assertEquals(id, idOf(admin.get("/admin/home-screen-category/api/list.json").body, renamed));

			String copy = name + " copy";
			response = admin.post("/admin/home-screen-category/api/copy.json", "fromHomeScreenCategoryId=" + id
					+ "&homeScreenCategory.name=" + enc(copy));
			assertEquals(200, response.status);
			String copyId = idOf(admin.get("/admin/home-screen-category/api/list.json").body, copy);
			assertNotNull(copyId);
			assertFalse(copyId.equals(id));
			// The copy is deleted here because the finally block removes only the original.
			assertEquals(200, admin.post("/admin/home-screen-category/api/delete.json", "homeScreenCategory.id=" + copyId).status);
			assertNull(idOf(admin.get("/admin/home-screen-category/api/list.json").body, copy));
		} finally {
			admin.post("/admin/home-screen-category/api/delete.json", "homeScreenCategory.id=" + id);
		}
		// By now the category's last name is the renamed one, so its absence shows that the
		// finally delete took effect.
		assertNull(idOf(admin.get("/admin/home-screen-category/api/list.json").body, name + " renamed"));
	}

	@Test
	public void categoriesNeedANameAndStopAtFive() throws Exception {
		Program.Browser admin = signedIn();
		// In form encoding "+" is a single space, so a name of only whitespace is refused as
		// missing.
		Program.Response response = admin.post("/admin/home-screen-category/new.html", "homeScreenCategory.name=+");
		assertTrue(response.body.contains("Category name is required."));

		List<String> created = new ArrayList<String>();
		try {
			// Creates fillers only until the list holds five, so the test works however many
			// categories already exist below the cap, and it records only the ids it made.
			while (list(admin.get("/admin/home-screen-category/api/list.json").body).size() < 5) {
				String name = "Filler " + System.nanoTime();
				admin.post("/admin/home-screen-category/new.html", "homeScreenCategory.name=" + enc(name));
				created.add(idOf(admin.get("/admin/home-screen-category/api/list.json").body, name));
			}
			// A sixth category is refused on the new page with the cap message.
			response = admin.post("/admin/home-screen-category/new.html", "homeScreenCategory.name=Sixth");
			assertTrue(response.body.contains("Category name: the maximum number of home screen categories has been reached."));
			String someId = (String) list(admin.get("/admin/home-screen-category/api/list.json").body).get(0).get("id");
			response = admin.post("/admin/home-screen-category/api/copy.json", "fromHomeScreenCategoryId=" + someId
					+ "&homeScreenCategory.name=Sixth");
			// Copy through the JSON API is also refused at the cap, but as a 404 carrying the
			// message, and the count stays at five.
			assertEquals(404, response.status);
			assertTrue(response.body.contains("the maximum number of home screen categories has been reached"));
			assertEquals(5, list(admin.get("/admin/home-screen-category/api/list.json").body).size());

			// A rename of an existing category is not creating one; a blank name is still refused.
			response = admin.post("/admin/home-screen-category/api/rename.json", "fromHomeScreenCategoryId=" + someId
					+ "&homeScreenCategory.id=" + someId + "&homeScreenCategory.name=+");
			assertEquals(404, response.status);
			assertTrue(response.body.contains("Category name is required."));
		} finally {
			// Only the fillers made by this test are deleted; categories that were already there
			// are left alone.
			for (String id : created) {
				admin.post("/admin/home-screen-category/api/delete.json", "homeScreenCategory.id=" + id);
			}
		}
	}

	@Test
	public void contentInACategory() throws Exception {
		Program.Browser admin = signedIn();
		String dataGroupId = dataGroup(admin, "Content");
		String category = "Guides " + System.nanoTime();
		// The category must exist before any content, because every content request names it.
		admin.post("/admin/home-screen-category/new.html", "homeScreenCategory.name=" + enc(category)
				+ "&homeScreenCategory.dataGroups=" + dataGroupId);
		String categoryId = idOf(admin.get("/admin/home-screen-category/api/list.json").body, category);
		assertNotNull(categoryId);
		// Passes the category id under two names; the same string is prepended to every content
		// request below.
		String inCategory = "homeScreenCategory=" + categoryId + "&homeScreenContent.homeScreenCategoryId=" + categoryId;
		try {
			Program.Response response = admin.get("/admin/home-screen-content/new.html?" + inCategory);
			assertEquals(200, response.status);
			// The new-content page must offer the WYSIWYG screen and the URL that loads a screen's
			// own fields.
			assertTrue(response.body.contains("<option value=\"WYSIWYG\""));
			assertTrue(response.body.contains("/screen/get-home-screen-content-screen.html"));

			String name = "First aid " + System.nanoTime();
			response = admin.post("/admin/home-screen-content/new.html", inCategory + "&homeScreenContent.name=" + enc(name)
					+ "&homeScreenContent.screen.code=WYSIWYG&homeScreenContent.screen.content=" + enc("<p>Stay calm.</p>"));
			assertEquals(200, response.status);
			assertTrue(response.body, response.body.contains("The content has been saved."));
			// The content list is filtered by searchCriteria.dependentId, so it holds only this
			// category's content.
			String contents = "/admin/home-screen-content/api/list.json?searchCriteria.dependentId=" + categoryId;
			String id = idOf(admin.get(contents).body, name);
			assertNotNull(id);
			assertTrue(admin.get("/admin/home-screen-category/edit.html?homeScreenCategory.id=" + categoryId).body.contains(name));

			response = admin.get("/admin/home-screen-content/edit.html?homeScreenContent.id=" + id);
			assertEquals(200, response.status);
			assertTrue(response.body.contains("value=\"" + name + "\""));
			// Reopened content must have WYSIWYG preselected, proving the screen code was stored.
			assertTrue(response.body.contains("<option value=\"WYSIWYG\" selected=\"selected\""));

			String edited = name + " edited";
			response = admin.post("/admin/home-screen-content/edit.html", inCategory + "&homeScreenContent.id=" + id
					+ "&homeScreenContent.name=" + enc(edited) + "&homeScreenContent.screen.code=WYSIWYG"
					+ "&homeScreenContent.screen.content=" + enc("<p>Stay very calm.</p>"));
			assertTrue(response.body.contains("The content has been saved."));
			assertEquals(id, idOf(admin.get(contents).body, edited));

			String renamed = name + " renamed";
			// Unlike a category rename, a content rename needs only the source id and the new
			// name.
			assertEquals(200, admin.post("/admin/home-screen-content/api/rename.json", "fromHomeScreenContentId=" + id
					+ "&homeScreenContent.name=" + enc(renamed)).status);
			assertEquals(id, idOf(admin.get(contents).body, renamed));
			String copy = name + " copy";
			assertEquals(200, admin.post("/admin/home-screen-content/api/copy.json", "fromHomeScreenContentId=" + id
					+ "&homeScreenContent.name=" + enc(copy)).status);
			String copyId = idOf(admin.get(contents).body, copy);
			assertNotNull(copyId);
			// Every row, the original and its copy alike, must report WYSIWYG.
			for (Map<String, Object> row : list(admin.get(contents).body)) {
				assertEquals("a copy keeps its screen", "WYSIWYG", ((Map<?, ?>) row.get("screen")).get("code"));
			}
			assertEquals(200, admin.post("/admin/home-screen-content/api/delete.json", "homeScreenContent.id=" + copyId).status);
			assertNull(idOf(admin.get(contents).body, copy));

			// The rules: a name, a screen, the screen's own fields.
			response = admin.post("/admin/home-screen-content/new.html", inCategory + "&homeScreenContent.name=+"
					+ "&homeScreenContent.screen.code=WYSIWYG&homeScreenContent.screen.content=x");
			assertTrue(response.body.contains("Name is required."));
			response = admin.post("/admin/home-screen-content/new.html", inCategory + "&homeScreenContent.name=Empty"
					+ "&homeScreenContent.screen.code=WYSIWYG&homeScreenContent.screen.content=");
			assertTrue(response.body.contains("Content is required."));
			// SPECIFIC_OFFICE with an empty referToId fails on the screen's own field rather than
			// on the name.
			response = admin.post("/admin/home-screen-content/new.html", inCategory + "&homeScreenContent.name=Nowhere"
					+ "&homeScreenContent.screen.code=SPECIFIC_OFFICE&homeScreenContent.screen.referToId=");
			assertTrue(response.body.contains("Office: please make a selection."));
			// A blank rename is refused with 404 and the required-name message.
			response = admin.post("/admin/home-screen-content/api/rename.json", "fromHomeScreenContentId=" + id
					+ "&homeScreenContent.name=");
			assertEquals(404, response.status);
			assertTrue(response.body.contains("Name is required."));
			// Exactly one item remains: the refused creates added nothing and the copy was
			// deleted.
			assertEquals(1, list(admin.get(contents).body).size());
		} finally {
			// Only the category is deleted here; the content is not deleted separately.
			admin.post("/admin/home-screen-category/api/delete.json", "homeScreenCategory.id=" + categoryId);
		}
	}

	@Test
	public void dashboardStatisticsOnTheHomePage() throws Exception {
		Program.Browser admin = signedIn();
		Program.Response page = admin.get("/admin/index.html");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("<div id=\"statistics\">"));
		assertTrue(page.body.contains("/statistics/api/"));

		// The active device count comes back as a bare run of digits, not JSON.
		assertTrue(admin.get("/admin/statistics/api/activedevices").body.matches("\\d+"));
		// AlertsIT.JSON parses the body into a map; only the presence of the four user-count keys
		// is checked, not their values.
		Map<?, ?> general = AlertsIT.JSON.readValue(admin.get("/admin/statistics/api/dashboardgeneralstatistics").body, Map.class);
		assertTrue(general.containsKey("registeredUsers"));
		assertTrue(general.containsKey("unregisteredUsers"));
		assertTrue(general.containsKey("usersDownloadedLastContentUpdate"));
		assertTrue(general.containsKey("usersNotDownloadedLastContentUpdate"));
		// The usage graph is a map keyed by day, with eight entries expected.
		Map<?, ?> usage = AlertsIT.JSON.readValue(admin.get("/admin/statistics/api/dashboardusagegraph").body, Map.class);
		assertEquals("the seven days up to now span eight calendar days", 8, usage.size());
		for (Object day : usage.keySet()) {
			// Each key must be a yyyy-MM-dd date string.
			assertTrue(((String) day).matches("\\d{4}-\\d{2}-\\d{2}"));
		}
	}
}
