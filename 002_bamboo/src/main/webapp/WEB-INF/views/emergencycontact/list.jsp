<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/person/script.jspf" %>
<%-- Emergency contacts (GET /emergency-contact/list.html, EmergencyContactController). No model
     attributes. Rows come from GET /emergency-contact/api/list.json ({items: [EmergencyContact]}); rename
     posts fromEmergencyContactId and emergencyContact.description to /emergency-contact/api/rename.json;
     delete posts emergencyContact.id to /emergency-contact/api/delete.json (errors.e5 while still referenced). --%>
<h1><spring:message code="menu.emergencyContacts" text="Emergency contacts"/></h1>
<p><a href="<c:url value='/emergency-contact/new.html'/>"><spring:message code="emergencyContact.new" text="New emergency contact"/></a></p>
<div id="message"></div>
<table class="list" id="grid">
  <thead>
    <tr>
      <th><spring:message code="admin.emergencyContact.description" text="Description"/></th>
      <th><spring:message code="contact.lastModified" text="Last modified"/></th>
      <th><spring:message code="contact.actions" text="Actions"/></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<form id="rename-form" style="display:none">
  <h2><spring:message code="pc.rename" text="Rename"/></h2>
  <input type="hidden" name="fromEmergencyContactId">
  <table class="form">
    <tr><th><label for="rename-description"><spring:message code="admin.emergencyContact.description" text="Description"/></label></th>
        <td><input type="text" id="rename-description" name="emergencyContact.description"></td></tr>
    <tr><th></th><td><input type="submit" value="<spring:message code='pc.rename' text='Rename'/>">
        <button type="button" id="rename-cancel"><spring:message code="pc.cancel" text="Cancel"/></button></td></tr>
  </table>
</form>

<script>
(function () {
	var tbody = document.querySelector('#grid tbody');
	var message = document.getElementById('message');
	var renameForm = document.getElementById('rename-form');

	function editUrl(c) {
		return PC.base + '/emergency-contact/edit.html?emergencyContact.id=' + encodeURIComponent(c.id);
	}

	function load() {
		PC.get('/emergency-contact/api/list.json', null, function (status, text) {
			if (!PC.ok(status, text)) {
				PC.show(message, PC.messages(status, text), false);
				return;
			}
			var rows = PC.items(PC.json(text));
			if (!rows.length) {
				PC.empty(tbody, 3);
				return;
			}
			tbody.textContent = '';
			rows.forEach(function (c) {
				var actions = [PC.link(PC.text.edit, editUrl(c))];
				if (c.action !== 'actionButtonViewOnly') {
					actions.push(PC.button(PC.text.rename, function () { startRename(c); }));
					actions.push(PC.button(PC.text.del, function () { remove(c); }));
				}
				PC.row(tbody, [PC.link(c.description, editUrl(c)), PC.modified(c.lastModified), actions]);
			});
		});
	}

	function startRename(c) {
		renameForm.elements['fromEmergencyContactId'].value = c.id;
		renameForm.elements['emergencyContact.description'].value = c.description || '';
		renameForm.style.display = '';
		renameForm.elements['emergencyContact.description'].focus();
	}

	renameForm.onsubmit = function (e) {
		e.preventDefault();
		PC.post('/emergency-contact/api/rename.json', {
			fromEmergencyContactId: renameForm.elements['fromEmergencyContactId'].value,
			'emergencyContact.description': renameForm.elements['emergencyContact.description'].value
		}, function (status, text) {
			if (PC.report(message, status, text, PC.text.saved)) {
				renameForm.style.display = 'none';
				load();
			}
		});
	};
	document.getElementById('rename-cancel').onclick = function () { renameForm.style.display = 'none'; };

	function remove(c) {
		if (!confirm(PC.text.confirmDelete + ' ' + c.description)) {
			return;
		}
		PC.post('/emergency-contact/api/delete.json', { 'emergencyContact.id': c.id }, function (status, text) {
			if (PC.report(message, status, text, PC.text.deleted)) {
				load();
			}
		});
	}

	load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
