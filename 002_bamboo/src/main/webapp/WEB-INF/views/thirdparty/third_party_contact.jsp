<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/person/script.jspf" %>
<%-- Third-party contact (GET/POST /third-party-contact/new.html, GET edit.html?contact.id=, POST edit.html;
     ThirdPartyContactController). Model: action (create/edit), configuration, dataGroupList, iddList
     (ReferenceData: value = dialling prefix, displayName), success.
     Form "thirdPartyContactForm": contact.id, contact.firstName, contact.lastName, contact.company,
     contact.title, contact.dataGroups (ids, converted by DataGroupEditor).
     Contact items (once the contact has an id): GET /third-party-contact/api/list-items.json?contact.id=,
     POST save-item.json (contact.id, contactItem.id/name/type/value/idd), POST delete-item.json (contactItem.id). --%>
<c:set var="contact" value="${thirdPartyContactForm.contact}"/>
<c:set var="saved" value="${not empty contact and not empty contact.id}"/>
<h1>
  <c:choose>
    <c:when test="${saved}"><spring:message code="thirdPartyContact.edit" text="Edit third-party contact"/></c:when>
    <c:otherwise><spring:message code="thirdPartyContact.new" text="New third-party contact"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/third-party-contact/list.html'/>"><spring:message code="thirdPartyContact.back" text="Back to the third-party contacts"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="contact.saved" text="The contact has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${saved}"><c:url var="formUrl" value="/third-party-contact/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/third-party-contact/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="thirdPartyContactForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <form:hidden path="contact.id"/>
  <table class="form">
    <tr>
      <th><form:label path="contact.firstName"><spring:message code="admin.thirdPartyContact.firstName" text="First name"/></form:label></th>
      <td><form:input path="contact.firstName"/></td>
    </tr>
    <tr>
      <th><form:label path="contact.lastName"><spring:message code="admin.thirdPartyContact.lastName" text="Last name"/></form:label></th>
      <td><form:input path="contact.lastName"/></td>
    </tr>
    <tr>
      <th><form:label path="contact.company"><spring:message code="admin.thirdPartyContact.company" text="Company"/></form:label></th>
      <td><form:input path="contact.company"/></td>
    </tr>
    <tr>
      <th><form:label path="contact.title"><spring:message code="thirdPartyContact.title" text="Title"/></form:label></th>
      <td><form:input path="contact.title"/></td>
    </tr>
    <tr>
      <th><spring:message code="admin.person.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="contact.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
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
          <th><spring:message code="admin.thirdPartyContact.item.name" text="Name"/></th>
          <th><spring:message code="admin.thirdPartyContact.item.type" text="Type"/></th>
          <th><spring:message code="admin.thirdPartyContact.item.value" text="Value"/></th>
          <th><spring:message code="contact.actions" text="Actions"/></th>
        </tr>
      </thead>
      <tbody></tbody>
    </table>

    <form id="item-form">
      <h3><spring:message code="contact.item.addOrEdit" text="Add or change a contact detail"/></h3>
      <input type="hidden" name="contactItem.id">
      <table class="form">
        <tr><th><label for="item-name"><spring:message code="admin.thirdPartyContact.item.name" text="Name"/></label></th>
            <td><input type="text" id="item-name" name="contactItem.name"></td></tr>
        <tr><th><label for="item-type"><spring:message code="admin.thirdPartyContact.item.type" text="Type"/></label></th>
            <td><select id="item-type" name="contactItem.type">
                  <option value="phone"><spring:message code="contact.type.phone" text="Phone"/></option>
                  <option value="mobile"><spring:message code="contact.type.mobile" text="Mobile"/></option>
                  <option value="email"><spring:message code="contact.type.email" text="Email"/></option>
                </select></td></tr>
        <tr><th><label for="item-idd"><spring:message code="admin.thirdPartyContact.item.idd" text="IDD code"/></label></th>
            <td><select id="item-idd" name="contactItem.idd">
                  <option value=""></option>
                  <c:forEach var="idd" items="${iddList}">
                    <option value="<c:out value='${idd.value}'/>"><c:out value="${idd.displayName}"/> (<c:out value="${idd.value}"/>)</option>
                  </c:forEach>
                </select></td></tr>
        <tr><th><label for="item-value"><spring:message code="admin.thirdPartyContact.item.value" text="Value"/></label></th>
            <td><input type="text" id="item-value" name="contactItem.value"></td></tr>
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
    		['contactItem.id', 'contactItem.name', 'contactItem.value', 'contactItem.idd'].forEach(function (n) { form.elements[n].value = ''; });
    	}

    	function load() {
    		PC.get('/third-party-contact/api/list-items.json', { 'contact.id': contactId }, function (status, text) {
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
    						form.elements['contactItem.id'].value = item.id;
    						form.elements['contactItem.name'].value = item.name || '';
    						form.elements['contactItem.type'].value = item.type || 'phone';
    						form.elements['contactItem.idd'].value = item.idd || '';
    						form.elements['contactItem.value'].value = item.value || '';
    					}),
    					PC.button(PC.text.del, function () {
    						if (!confirm(PC.text.confirmDelete + ' ' + item.name)) {
    							return;
    						}
    						PC.post('/third-party-contact/api/delete-item.json', { 'contactItem.id': item.id }, function (s, t) {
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
    		PC.post('/third-party-contact/api/save-item.json', {
    			'contact.id': contactId,
    			'contactItem.id': form.elements['contactItem.id'].value,
    			'contactItem.name': form.elements['contactItem.name'].value,
    			'contactItem.type': form.elements['contactItem.type'].value,
    			'contactItem.idd': form.elements['contactItem.idd'].value,
    			'contactItem.value': form.elements['contactItem.value'].value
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
    <p><spring:message code="contact.itemsAfterSave" text="Save the contact first; then you can add its phone numbers and email addresses."/></p>
  </c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
