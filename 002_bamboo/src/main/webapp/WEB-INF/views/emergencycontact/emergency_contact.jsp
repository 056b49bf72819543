<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/person/script.jspf" %>
<%-- Emergency contact (GET/POST /emergency-contact/new.html, GET edit.html?emergencyContact.id=, POST edit.html;
     EmergencyContactController). Model: action (create/edit), configuration, dataGroupList, iddList, success.
     Form "emergencyContactForm": emergencyContact.id, emergencyContact.description,
     emergencyContact.dataGroups (ids, converted by DataGroupEditor).
     Items (once the contact has an id): GET /emergency-contact/api/list-items.json?emergencyContact.id=,
     POST save-item.json (emergencyContact.id, emergencyContactItem.id/name/type/value/idd; types email, phone,
     mobile, emergency), POST delete-item.json (emergencyContactItem.id). --%>
<c:set var="contact" value="${emergencyContactForm.emergencyContact}"/>
<c:set var="saved" value="${not empty contact and not empty contact.id}"/>
<h1>
  <c:choose>
    <c:when test="${saved}"><spring:message code="emergencyContact.edit" text="Edit emergency contact"/></c:when>
    <c:otherwise><spring:message code="emergencyContact.new" text="New emergency contact"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/emergency-contact/list.html'/>"><spring:message code="emergencyContact.back" text="Back to the emergency contacts"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="contact.saved" text="The contact has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${saved}"><c:url var="formUrl" value="/emergency-contact/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/emergency-contact/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="emergencyContactForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <form:hidden path="emergencyContact.id"/>
  <table class="form">
    <tr>
      <th><form:label path="emergencyContact.description"><spring:message code="admin.emergencyContact.description" text="Description"/></form:label></th>
      <td><form:input path="emergencyContact.description" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="admin.person.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="emergencyContact.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
          </c:when>
          <c:otherwise>-</c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='contact.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:choose>
  <c:when test="${saved}">
    <h2><spring:message code="contact.items" text="Contact details"/></h2>
    <div id="item-message"></div>
    <table class="list" id="items">
      <thead>
        <tr>
          <th><spring:message code="admin.emergencyContactItem.name" text="Name"/></th>
          <th><spring:message code="admin.emergencyContactItem.type" text="Type"/></th>
          <th><spring:message code="admin.emergencyContactItem.value" text="Value"/></th>
          <th><spring:message code="contact.actions" text="Actions"/></th>
        </tr>
      </thead>
      <tbody></tbody>
    </table>

    <form id="item-form">
      <h3><spring:message code="contact.item.addOrEdit" text="Add or change a contact detail"/></h3>
      <input type="hidden" name="emergencyContactItem.id">
      <table class="form">
        <tr><th><label for="item-name"><spring:message code="admin.emergencyContactItem.name" text="Name"/></label></th>
            <td><input type="text" id="item-name" name="emergencyContactItem.name"></td></tr>
        <tr><th><label for="item-type"><spring:message code="admin.emergencyContactItem.type" text="Type"/></label></th>
            <td><select id="item-type" name="emergencyContactItem.type">
                  <option value="phone"><spring:message code="contact.type.phone" text="Phone"/></option>
                  <option value="mobile"><spring:message code="contact.type.mobile" text="Mobile"/></option>
                  <option value="email"><spring:message code="contact.type.email" text="Email"/></option>
                  <option value="emergency"><spring:message code="contact.type.emergency" text="Emergency number"/></option>
                </select></td></tr>
        <tr><th><label for="item-idd"><spring:message code="admin.person.item.idd" text="IDD code"/></label></th>
            <td><select id="item-idd" name="emergencyContactItem.idd">
                  <option value=""></option>
                  <c:forEach var="idd" items="${iddList}">
                    <option value="<c:out value='${idd.value}'/>"><c:out value="${idd.displayName}"/> (<c:out value="${idd.value}"/>)</option>
                  </c:forEach>
                </select></td></tr>
        <tr><th><label for="item-value"><spring:message code="admin.emergencyContactItem.value" text="Value"/></label></th>
            <td><input type="text" id="item-value" name="emergencyContactItem.value"></td></tr>
        <tr><th></th><td><input type="submit" value="<spring:message code='contact.item.save' text='Save contact detail'/>">
            <button type="button" id="item-clear"><spring:message code="contact.item.clear" text="Clear"/></button></td></tr>
      </table>
    </form>

    <script>
    (function () {
    	var contactId = '<spring:escapeBody javaScriptEscape="true" htmlEscape="false">${contact.id}</spring:escapeBody>';
    	var tbody = document.querySelector('#items tbody');
    	var message = document.getElementById('item-message');
    	var form = document.getElementById('item-form');

    	function clear() {
    		['emergencyContactItem.id', 'emergencyContactItem.name', 'emergencyContactItem.value', 'emergencyContactItem.idd'].forEach(function (n) { form.elements[n].value = ''; });
    	}

    	function load() {
    		PC.get('/emergency-contact/api/list-items.json', { 'emergencyContact.id': contactId }, function (status, text) {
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
    			rows.forEach(function (item) {
    				PC.row(tbody, [item.name, item.type, item.value, [
    					PC.button(PC.text.edit, function () {
    						form.elements['emergencyContactItem.id'].value = item.id;
    						form.elements['emergencyContactItem.name'].value = item.name || '';
    						form.elements['emergencyContactItem.type'].value = item.type || 'phone';
    						form.elements['emergencyContactItem.idd'].value = item.idd || '';
    						form.elements['emergencyContactItem.value'].value = item.value || '';
    					}),
    					PC.button(PC.text.del, function () {
    						if (!confirm(PC.text.confirmDelete + ' ' + item.name)) {
    							return;
    						}
    						PC.post('/emergency-contact/api/delete-item.json', { 'emergencyContactItem.id': item.id }, function (s, t) {
    							if (PC.report(message, s, t, PC.text.deleted)) {
    								load();
    							}
    						});
    					})]]);
    			});
    		});
    	}

    	form.onsubmit = function (e) {
    		e.preventDefault();
    		PC.post('/emergency-contact/api/save-item.json', {
    			'emergencyContact.id': contactId,
    			'emergencyContactItem.id': form.elements['emergencyContactItem.id'].value,
    			'emergencyContactItem.name': form.elements['emergencyContactItem.name'].value,
    			'emergencyContactItem.type': form.elements['emergencyContactItem.type'].value,
    			'emergencyContactItem.idd': form.elements['emergencyContactItem.idd'].value,
    			'emergencyContactItem.value': form.elements['emergencyContactItem.value'].value
    		}, function (status, text) {
    			if (PC.report(message, status, text, PC.text.saved)) {
    				clear();
    				load();
    			}
    		});
    	};
    	document.getElementById('item-clear').onclick = clear;

    	load();
    })();
    </script>
  </c:when>
  <c:otherwise>
    <p><spring:message code="contact.itemsAfterSave" text="Save the emergency contact first; then you can add its numbers and email addresses."/></p>
  </c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
