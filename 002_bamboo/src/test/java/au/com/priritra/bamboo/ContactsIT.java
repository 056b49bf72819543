/*
 * Drives the admin's contact screens and their JSON endpoints the way a browser would, one test
 * per contact kind. Each test signs in as admin, saves a contact with a last name or description
 * made unique by System.nanoTime(), and pulls the new id out of the saved page's hidden id field.
 * It then adds, replaces and deletes contact items, edits and renames the contact, and deletes it.
 * Steps must run in that order, because each one needs an id returned by an earlier step. The JSON
 * endpoints answer a broken rule with status 404 and the rule's message in the body, and the tests
 * assert on those messages.
 */
package au.com.priritra.bamboo;

import static au.com.priritra.bamboo.PeopleIT.admin;
import static au.com.priritra.bamboo.PeopleIT.dataGroup;
import static au.com.priritra.bamboo.PeopleIT.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Third-party, external key and emergency contacts, driven over HTTP as their pages do: list,
 * create, edit with contact items, rename and delete, and the messages of the rules they check.
 */
public class ContactsIT {

	@Test
	public void thirdPartyContactWithItemsIsCreatedEditedRenamedAndDeleted() throws Exception {
		Program.Browser admin = admin();
		// The nanoTime suffix keeps the last name unique, so later checks for it in list.json
		// cannot match contacts left over from other runs.
		String last = "Third" + System.nanoTime();
		String dataGroup = dataGroup(admin, "DGcontacts");

		Program.Response page = admin.get("/admin/third-party-contact/list.html");
		assertTrue(page.status == 200 && page.body.contains("id=\"grid\""));
		page = admin.get("/admin/third-party-contact/new.html");
		// The data group named by the helper must appear as a checkbox value on the new-contact
		// form before it can be posted.
		assertTrue(page.status == 200 && page.body.contains("value=\"" + dataGroup + "\""));

		// The underscore-prefixed field goes with the checked group, as a form with checkboxes
		// posts it.
		page = admin.post("/admin/third-party-contact/new.html", "contact.firstName=Tia&contact.lastName=" + last
				+ "&contact.company=Acme&contact.dataGroups=" + dataGroup + "&_contact.dataGroups=on");
		assertTrue(page.body, page.body.contains("The contact has been saved."));
		// The saved page echoes the new contact's id in a hidden contact.id field, and every later
		// step on this contact needs it.
		String id = find(page.body, "name=\"contact.id\" type=\"hidden\" value=\"([^\"]+)\"");
		assertTrue(page.body.contains("value=\"" + dataGroup + "\" checked=\"checked\""));
		// The list joins the first and last name with a space into one "name" field.
		assertTrue(admin.get("/admin/third-party-contact/api/list.json").body.contains("\"name\":\"Tia " + last + "\""));

		// Contact items.
		page = admin.post("/admin/third-party-contact/api/save-item.json", "contact.id=" + id
				+ "&contactItem.name=Office&contactItem.type=phone&contactItem.idd=%2B61&contactItem.value=%2B61+2+5550+0000");
		// The value decodes to "+61 2 5550 0000", because %2B is a plus sign and each bare + is a
		// space; it starts with the chosen IDD +61, so the save answers 200.
		assertEquals(page.body, 200, page.status);
		// The save answers with the item's id, and the second save sends it back as
		// contactItem.id, so "Office" is replaced by "Desk" rather than joined by it, as the check
		// below shows.
		String itemId = find(page.body, "\"id\":\"([^\"]+)\"");
		admin.post("/admin/third-party-contact/api/save-item.json", "contact.id=" + id + "&contactItem.id=" + itemId
				+ "&contactItem.name=Desk&contactItem.type=phone&contactItem.idd=%2B61&contactItem.value=%2B61+2+5550+1111");
		String items = admin.get("/admin/third-party-contact/api/list-items.json?contact.id=" + id).body;
		assertTrue(items, items.contains("\"name\":\"Desk\"") && items.contains("+61 2 5550 1111") && !items.contains("Office"));

		// Edit keeps the items.
		page = admin.get("/admin/third-party-contact/edit.html?contact.id=" + id);
		assertTrue(page.status == 200 && page.body.contains("value=\"Acme\""));
		// The edit post changes the company to "Acme Two" and sends the data-group marker with no
		// group value; the edit page is reloaded below to confirm the company.
		page = admin.post("/admin/third-party-contact/edit.html", "contact.id=" + id + "&contact.firstName=Tia&contact.lastName=" + last
				+ "&contact.company=Acme+Two&_contact.dataGroups=on");
		assertTrue(page.body.contains("The contact has been saved."));
		assertTrue(admin.get("/admin/third-party-contact/edit.html?contact.id=" + id).body.contains("value=\"Acme Two\""));
		assertTrue(admin.get("/admin/third-party-contact/api/list-items.json?contact.id=" + id).body.contains("Desk"));

		// Rename, delete the item, delete the contact.
		assertEquals(200, admin.post("/admin/third-party-contact/api/rename.json", "fromThirdPartyContactId=" + id
				+ "&contact.firstName=Tina&contact.lastName=" + last).status);
		// Rename finds the contact by fromThirdPartyContactId and changes only the name, so the
		// company set by the edit is still listed.
		String list = admin.get("/admin/third-party-contact/api/list.json").body;
		assertTrue(list.contains("\"name\":\"Tina " + last + "\"") && list.contains("\"company\":\"Acme Two\""));
		assertEquals(200, admin.post("/admin/third-party-contact/api/delete-item.json", "contactItem.id=" + itemId).status);
		// Once the only item is deleted, the item list is exactly an empty items array.
		assertEquals("{\"items\":[]}", admin.get("/admin/third-party-contact/api/list-items.json?contact.id=" + id).body);
		assertEquals(200, admin.post("/admin/third-party-contact/api/delete.json", "contact.id=" + id).status);
		// After the delete, the contact's id appears nowhere in the list.
		assertFalse(admin.get("/admin/third-party-contact/api/list.json").body.contains(id));
	}

	@Test
	public void thirdPartyContactMistakesShowTheirMessages() throws Exception {
		Program.Browser admin = admin();
		String last = "ThirdRules" + System.nanoTime();
		// An empty company fails validation, so the page shows the message and the unique last
		// name never reaches the list.
		Program.Response page = admin.post("/admin/third-party-contact/new.html", "contact.firstName=Tia&contact.lastName=" + last + "&contact.company=");
		assertTrue(page.body.contains("Company is required."));
		assertFalse(admin.get("/admin/third-party-contact/api/list.json").body.contains(last));

		page = admin.post("/admin/third-party-contact/new.html", "contact.firstName=Tia&contact.lastName=" + last + "&contact.company=Acme");
		// A valid save here provides the contact that the item and rename rules below are checked
		// against.
		String id = find(page.body, "name=\"contact.id\" type=\"hidden\" value=\"([^\"]+)\"");
		String item = "/admin/third-party-contact/api/save-item.json";
		// "02 5550 0000" does not begin with the selected IDD +61, so the item endpoint answers
		// 404 with the phone message.
		page = admin.post(item, "contact.id=" + id + "&contactItem.name=O&contactItem.type=phone&contactItem.idd=%2B61&contactItem.value=02+5550+0000");
		assertEquals(404, page.status);
		assertTrue(page.body.contains("The phone number must start with the IDD code +61."));
		// A mobile item with an empty idd is refused before its number is looked at.
		page = admin.post(item, "contact.id=" + id + "&contactItem.name=O&contactItem.type=mobile&contactItem.idd=&contactItem.value=0412");
		assertTrue(page.body.contains("IDD code must be selected."));
		// With +61 selected, "0412" lacks the prefix, and the mobile type gets its own wording,
		// "The number" rather than "The phone number".
		page = admin.post(item, "contact.id=" + id + "&contactItem.name=O&contactItem.type=mobile&contactItem.idd=%2B61&contactItem.value=0412");
		assertTrue(page.body.contains("The number must start with the IDD code +61."));
		// An empty name and a bad e-mail address are both reported in one answer, so the endpoint
		// returns every rule that fails rather than only the first.
		page = admin.post(item, "contact.id=" + id + "&contactItem.name=&contactItem.type=email&contactItem.value=nope");
		assertTrue(page.body.contains("Name is required.") && page.body.contains("Please enter a valid email address."));
		// Rename keeps the first-name rule of the form and answers 404 when it fails.
		page = admin.post("/admin/third-party-contact/api/rename.json", "fromThirdPartyContactId=" + id + "&contact.firstName=&contact.lastName=X");
		assertEquals(404, page.status);
		assertTrue(page.body.contains("First name is required."));

		// The contact is deleted so the test leaves nothing behind; this answer is not checked.
		admin.post("/admin/third-party-contact/api/delete.json", "contact.id=" + id);
	}

	@Test
	public void externalKeyContactWithItemsAndItsRules() throws Exception {
		Program.Browser admin = admin();
		String last = "Key" + System.nanoTime();
		assertTrue(admin.get("/admin/external-key-contact/list.html").body.contains("External key contacts"));
		assertEquals(200, admin.get("/admin/external-key-contact/new.html").status);

		// Both an empty first name and an empty company are reported on the same page.
		Program.Response page = admin.post("/admin/external-key-contact/new.html", "contact.firstName=&contact.lastName=" + last + "&contact.company=");
		assertTrue(page.body.contains("First name is required.") && page.body.contains("Company is required."));
		page = admin.post("/admin/external-key-contact/new.html", "contact.firstName=Ken&contact.lastName=" + last + "&contact.company=Acme");
		assertTrue(page.body.contains("The contact has been saved."));
		String id = find(page.body, "name=\"contact.id\" type=\"hidden\" value=\"([^\"]+)\"");
		assertTrue(admin.get("/admin/external-key-contact/api/list.json").body.contains("\"name\":\"Ken " + last + "\""));
		// External key contacts are kept apart from third-party contacts.
		assertFalse(admin.get("/admin/third-party-contact/api/list.json").body.contains(id));

		// External key items are posted without an idd field, and their numbers are checked only
		// for the characters they contain.
		String item = "/admin/external-key-contact/api/save-item.json";
		// The hyphen in "0412-345" is refused, and so are the brackets in "(02)" below, while
		// "0412+345+678" decodes to "0412 345 678" with spaces and is accepted.
		page = admin.post(item, "contact.id=" + id + "&contactItem.name=M&contactItem.type=mobile&contactItem.value=0412-345");
		assertEquals(404, page.status);
		assertTrue(page.body.contains("The mobile number contains characters that are not allowed."));
		page = admin.post(item, "contact.id=" + id + "&contactItem.name=P&contactItem.type=phone&contactItem.value=(02)");
		assertTrue(page.body.contains("The phone number contains characters that are not allowed."));
		page = admin.post(item, "contact.id=" + id + "&contactItem.name=M&contactItem.type=mobile&contactItem.value=0412+345+678");
		assertEquals(200, page.status);
		String itemId = find(page.body, "\"id\":\"([^\"]+)\"");
		assertTrue(admin.get("/admin/external-key-contact/api/list-items.json?contact.id=" + id).body.contains("0412 345 678"));

		page = admin.get("/admin/external-key-contact/edit.html?contact.id=" + id);
		assertTrue(page.status == 200 && page.body.contains("value=\"Ken\""));
		// An edit that empties the company is refused with the same message as a new contact.
		page = admin.post("/admin/external-key-contact/edit.html", "contact.id=" + id + "&contact.firstName=Ken&contact.lastName=" + last + "&contact.company=");
		assertTrue(page.body.contains("Company is required."));
		page = admin.post("/admin/external-key-contact/edit.html", "contact.id=" + id + "&contact.firstName=Ken&contact.lastName=" + last + "&contact.company=Beta");
		assertTrue(page.body.contains("The contact has been saved."));

		// This rename uses fromExternalKeyContactId; an empty last name answers 404 with its
		// message, and a full name then succeeds.
		page = admin.post("/admin/external-key-contact/api/rename.json", "fromExternalKeyContactId=" + id + "&contact.firstName=Kenny&contact.lastName=");
		assertTrue(page.status == 404 && page.body.contains("Last name is required."));
		assertEquals(200, admin.post("/admin/external-key-contact/api/rename.json", "fromExternalKeyContactId=" + id
				+ "&contact.firstName=Kenny&contact.lastName=" + last).status);
		String list = admin.get("/admin/external-key-contact/api/list.json").body;
		assertTrue(list.contains("\"name\":\"Kenny " + last + "\"") && list.contains("\"company\":\"Beta\""));

		// The item is deleted before its contact, and each delete answers 200.
		assertEquals(200, admin.post("/admin/external-key-contact/api/delete-item.json", "contactItem.id=" + itemId).status);
		assertEquals(200, admin.post("/admin/external-key-contact/api/delete.json", "contact.id=" + id).status);
		assertFalse(admin.get("/admin/external-key-contact/api/list.json").body.contains(id));
	}

	@Test
	public void emergencyContactWithItemsAndItsRules() throws Exception {
		Program.Browser admin = admin();
		String name = "Emergency" + System.nanoTime();
		String dataGroup = dataGroup(admin, "DGcontacts");
		assertTrue(admin.get("/admin/emergency-contact/list.html").body.contains("Emergency contacts"));
		assertEquals(200, admin.get("/admin/emergency-contact/new.html").status);

		// "+" decodes to a single space, and that is still refused as a missing description, so a
		// blank description counts as empty.
		Program.Response page = admin.post("/admin/emergency-contact/new.html", "emergencyContact.description=+");
		assertTrue(page.body.contains("Description is required."));
		page = admin.post("/admin/emergency-contact/new.html", "emergencyContact.description=" + name
				+ "&emergencyContact.dataGroups=" + dataGroup + "&_emergencyContact.dataGroups=on");
		assertTrue(page.body, page.body.contains("The contact has been saved."));
		// Emergency contacts use the emergencyContact prefix for their fields, including the
		// hidden id that the later steps need.
		String id = find(page.body, "name=\"emergencyContact.id\" type=\"hidden\" value=\"([^\"]+)\"");
		assertTrue(admin.get("/admin/emergency-contact/api/list.json").body.contains("\"description\":\"" + name + "\""));

		String item = "/admin/emergency-contact/api/save-item.json";
		// The letter in "000x" is refused with the phone message, even though the item type is
		// emergency.
		page = admin.post(item, "emergencyContact.id=" + id + "&emergencyContactItem.name=Police&emergencyContactItem.type=emergency&emergencyContactItem.value=000x");
		assertEquals(404, page.status);
		assertTrue(page.body.contains("The phone number contains characters that are not allowed."));
		page = admin.post(item, "emergencyContact.id=" + id + "&emergencyContactItem.name=&emergencyContactItem.type=email&emergencyContactItem.value=x");
		assertTrue(page.body.contains("Name is required.") && page.body.contains("Please enter a valid email address."));
		// "000" has only digits, so it is accepted and its item id is kept for the delete at the
		// end.
		page = admin.post(item, "emergencyContact.id=" + id + "&emergencyContactItem.name=Police&emergencyContactItem.type=emergency&emergencyContactItem.value=000");
		assertEquals(200, page.status);
		String itemId = find(page.body, "\"id\":\"([^\"]+)\"");
		assertTrue(admin.get("/admin/emergency-contact/api/list-items.json?emergencyContact.id=" + id).body.contains("\"name\":\"Police\""));

		page = admin.get("/admin/emergency-contact/edit.html?emergencyContact.id=" + id);
		assertTrue(page.status == 200 && page.body.contains("value=\"" + name + "\""));
		// The group posted with the new contact shows as checked on the edit page.
		assertTrue(page.body.contains("value=\"" + dataGroup + "\" checked=\"checked\""));
		// This edit sends the group marker with no group value and adds " HQ" to the description;
		// after saving, the check below finds the group no longer checked.
		page = admin.post("/admin/emergency-contact/edit.html", "emergencyContact.id=" + id + "&emergencyContact.description=" + name
				+ "+HQ&_emergencyContact.dataGroups=on");
		assertTrue(page.body.contains("The contact has been saved."));
		assertFalse(admin.get("/admin/emergency-contact/edit.html?emergencyContact.id=" + id).body
				.contains("value=\"" + dataGroup + "\" checked=\"checked\""));

		// Rename applies the description rule too, answering 404 when the description is empty.
		page = admin.post("/admin/emergency-contact/api/rename.json", "fromEmergencyContactId=" + id + "&emergencyContact.description=");
		assertTrue(page.status == 404 && page.body.contains("Description is required."));
		// "+Renamed" decodes to " Renamed", and that is the description the list is then checked
		// for.
		assertEquals(200, admin.post("/admin/emergency-contact/api/rename.json", "fromEmergencyContactId=" + id
				+ "&emergencyContact.description=" + name + "+Renamed").status);
		assertTrue(admin.get("/admin/emergency-contact/api/list.json").body.contains("\"description\":\"" + name + " Renamed\""));

		assertEquals(200, admin.post("/admin/emergency-contact/api/delete-item.json", "emergencyContactItem.id=" + itemId).status);
		assertEquals(200, admin.post("/admin/emergency-contact/api/delete.json", "emergencyContact.id=" + id).status);
		assertFalse(admin.get("/admin/emergency-contact/api/list.json").body.contains(id));
	}
}
