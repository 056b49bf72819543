<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/person/script.jspf" %>
<%-- External key contacts (GET /external-key-contact/list.html, ExternalKeyContactController). No model
     attributes. Rows come from GET /external-key-contact/api/list.json ({items: [Contact]}); rename posts
     fromExternalKeyContactId, contact.firstName, contact.lastName to /external-key-contact/api/rename.json;
     delete posts contact.id to /external-key-contact/api/delete.json (errors.e5 while still referenced). --%>
<h1><spring:message code="menu.externalKeyContacts" text="External key contacts"/></h1>
<p><a href="<c:url value='/external-key-contact/new.html'/>"><spring:message code="externalKeyContact.new" text="New external key contact"/></a></p>
<div id="message"></div>
<table class="list" id="grid">
  <thead>
    <tr>
      <th><spring:message code="contact.name" text="Name"/></th>
      <th><spring:message code="admin.externalKeyContact.company" text="Company"/></th>
      <th><spring:message code="contact.lastModified" text="Last modified"/></th>
      <th><spring:message code="contact.actions" text="Actions"/></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<form id="rename-form" style="display:none">
  <h2><spring:message code="pc.rename" text="Rename"/></h2>
  <input type="hidden" name="fromExternalKeyContactId">
  <table class="form">
    <tr><th><label for="rename-first"><spring:message code="admin.externalKeyContact.firstName" text="First name"/></label></th>
        <td><input type="text" id="rename-first" name="contact.firstName"></td></tr>
    <tr><th><label for="rename-last"><spring:message code="admin.externalKeyContact.lastName" text="Last name"/></label></th>
        <td><input type="text" id="rename-last" name="contact.lastName"></td></tr>
    <tr><th></th><td><input type="submit" value="<spring:message code='pc.rename' text='Rename'/>">
        <button type="button" id="rename-cancel"><spring:message code="pc.cancel" text="Cancel"/></button></td></tr>
  </table>
</form>

<script>
(function () {
	var tbody = document.querySelector('#grid tbody');
	var message = document.getElementById('message');
	var renameForm = document.getElementById('rename-form');

	function load() {
		PC.get('/external-key-contact/api/list.json', null, function (status, text) {
			if (!PC.ok(status, text)) {
				PC.show(message, PC.messages(status, text), false);
				return;
			}
			var rows = PC.items(PC.json(text));
			if (!rows.length) {
				PC.empty(tbody, 4);
				return;
			}
			tbody.textContent = '';
			rows.forEach(function (c) {
				var actions = [PC.link(PC.text.edit, PC.base + '/external-key-contact/edit.html?contact.id=' + encodeURIComponent(c.id))];
				if (c.action !== 'actionButtonViewOnly') {
					actions.push(PC.button(PC.text.rename, function () { startRename(c); }));
					actions.push(PC.button(PC.text.del, function () { remove(c); }));
				}
				PC.row(tbody, [PC.link(c.name, PC.base + '/external-key-contact/edit.html?contact.id=' + encodeURIComponent(c.id)),
					c.company, PC.modified(c.lastModified), actions]);
			});
		});
	}

	function startRename(c) {
		renameForm.elements['fromExternalKeyContactId'].value = c.id;
		renameForm.elements['contact.firstName'].value = c.firstName || '';
		renameForm.elements['contact.lastName'].value = c.lastName || '';
		renameForm.style.display = '';
		renameForm.elements['contact.firstName'].focus();
	}

	renameForm.onsubmit = function (e) {
		e.preventDefault();
		PC.post('/external-key-contact/api/rename.json', {
			fromExternalKeyContactId: renameForm.elements['fromExternalKeyContactId'].value,
			'contact.firstName': renameForm.elements['contact.firstName'].value,
			'contact.lastName': renameForm.elements['contact.lastName'].value
		}, function (status, text) {
			if (PC.report(message, status, text, PC.text.saved)) {
				renameForm.style.display = 'none';
				load();
			}
		});
	};
	document.getElementById('rename-cancel').onclick = function () { renameForm.style.display = 'none'; };

	function remove(c) {
		if (!confirm(PC.text.confirmDelete + ' ' + c.name)) {
			return;
		}
		PC.post('/external-key-contact/api/delete.json', { 'contact.id': c.id }, function (status, text) {
			if (PC.report(message, status, text, PC.text.deleted)) {
				load();
			}
		});
	}

	load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
