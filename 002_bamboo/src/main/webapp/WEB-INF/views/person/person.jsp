<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/person/script.jspf" %>
<%-- Person (PersonController): GET/POST /person/new.html, GET /person/edit.html?person.id=, POST edit.html,
     POST edit.html with action=send_reg_email / send_reg_sms, GET /person/remove-from-xmpp.html?person.id=.
     Model: action, defaultBundleId (new), titleList, departmentList, officeList, positionList, besList,
     configuration (iphoneDist: the app bundles), iddList, dataGroupList (may be absent), enablePushMessaging,
     enableMessageButton, enableSmsButton, success, emailSuccess, smsSuccess, removeFromXMPPSuccess.
     Form "personForm": person (PersonEditor: the id loads the stored person with all references; sent only
     when editing), person.firstName, .lastName, .email, .title, .department, .office (ids), .positions,
     .dataGroups (ids), .bundleId. Global errors: errors.e37 (position outside the person's data groups),
     errors.e56 (SMS failed).
     Once saved: contact items (GET /person/api/list-items.json?person.id=, POST save-item.json with person.id
     and personItem.id/name/type/value/idd, POST delete-item.json with personItem.id), devices (GET
     /person/api/list-devices.json?person.id=; POST revoke-device / reinstate-device / delete-device /
     enable-locate-my-team / disable-locate-my-team .json with licencee=<id>), BlackBerry devices and their BES
     (GET /person/api/list-bes-to-device.json?person.id=, POST save-bes-to-device.json with deviceId, besId,
     personId), an SMS (POST /person/api/send-sms.json: personId, message). --%>
<c:set var="person" value="${personForm.person}"/>
<c:set var="saved" value="${not empty person and not empty person.id}"/>
<h1>
  <c:choose>
    <c:when test="${saved}"><spring:message code="person.edit" text="Edit person"/>: <c:out value="${person.firstName}"/> <c:out value="${person.lastName}"/></c:when>
    <c:otherwise><spring:message code="person.new" text="New person"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/person/list.html'/>"><spring:message code="person.back" text="Back to the people"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="person.saved" text="The person has been saved."/></p>
</c:if>
<c:if test="${not empty emailSuccess and emailSuccess}">
  <p class="success"><spring:message code="person.regEmailSent" text="The registration email has been sent."/></p>
</c:if>
<c:if test="${not empty smsSuccess and smsSuccess}">
  <p class="success"><spring:message code="person.regSmsSent" text="The registration SMS has been sent."/></p>
</c:if>
<c:if test="${not empty removeFromXMPPSuccess and removeFromXMPPSuccess}">
  <p class="success"><spring:message code="person.removedFromXmpp" text="The person has been removed from the messaging (XMPP) server."/></p>
</c:if>

<c:choose>
  <c:when test="${saved}"><c:url var="formUrl" value="/person/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/person/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="personForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${saved}"><form:hidden path="person"/></c:if>
  <table class="form">
    <tr>
      <th><form:label path="person.firstName"><spring:message code="admin.person.firstName" text="First name"/></form:label></th>
      <td><form:input path="person.firstName"/></td>
    </tr>
    <tr>
      <th><form:label path="person.lastName"><spring:message code="admin.person.lastName" text="Last name"/></form:label></th>
      <td><form:input path="person.lastName"/></td>
    </tr>
    <tr>
      <th><form:label path="person.email"><spring:message code="admin.person.email" text="Email"/></form:label></th>
      <td><form:input path="person.email" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="person.statusCode"><spring:message code="admin.person.status" text="Status"/></form:label></th>
      <td><form:select path="person.statusCode">
            <form:option value="active"><spring:message code="sysuser.status.active" text="Active"/></form:option>
            <form:option value="inactive"><spring:message code="sysuser.status.inactive" text="Inactive"/></form:option>
          </form:select></td>
    </tr>
    <tr>
      <th><form:label path="person.title"><spring:message code="person.title" text="Title"/></form:label></th>
      <td><form:select path="person.title">
            <form:option value=""></form:option>
            <c:if test="${not empty titleList}"><form:options items="${titleList}" itemValue="id" itemLabel="name"/></c:if>
          </form:select></td>
    </tr>
    <tr>
      <th><form:label path="person.department"><spring:message code="person.department" text="Department"/></form:label></th>
      <td><form:select path="person.department">
            <form:option value=""></form:option>
            <c:if test="${not empty departmentList}"><form:options items="${departmentList}" itemValue="id" itemLabel="name"/></c:if>
          </form:select></td>
    </tr>
    <tr>
      <th><form:label path="person.office"><spring:message code="person.office" text="Office"/></form:label></th>
      <td><form:select path="person.office">
            <form:option value=""></form:option>
            <c:if test="${not empty officeList}"><form:options items="${officeList}" itemValue="id" itemLabel="name"/></c:if>
          </form:select></td>
    </tr>
    <tr>
      <th><spring:message code="person.positions" text="Positions"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty positionList}"><form:checkboxes path="person.positions" items="${positionList}" itemValue="id" itemLabel="name" element="div"/></c:when>
          <c:otherwise>-</c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><spring:message code="admin.person.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}"><form:checkboxes path="person.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/></c:when>
          <c:otherwise>-</c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><form:label path="person.bundleId"><spring:message code="person.bundleId" text="App bundle"/></form:label></th>
      <td><form:input path="person.bundleId" list="bundle-ids" size="40"/>
        <datalist id="bundle-ids">
          <c:if test="${not empty configuration and not empty configuration.iphoneDist}">
            <c:forEach var="dist" items="${configuration.iphoneDist}">
              <option value="<c:out value='${dist.bundleId}'/>"></option>
            </c:forEach>
          </c:if>
        </datalist>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='person.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:choose>
<c:when test="${saved}">
  <h2><spring:message code="person.registration" text="Registration and access"/></h2>
  <c:url var="editUrl" value="/person/edit.html"/>
  <form method="post" action="${editUrl}" style="display:inline">
    <input type="hidden" name="person.id" value="<c:out value='${person.id}'/>">
    <input type="hidden" name="action" value="send_reg_email">
    <input type="submit" value="<spring:message code='person.sendRegEmail' text='Send registration email'/>">
  </form>
  <form method="post" action="${editUrl}" style="display:inline">
    <input type="hidden" name="person.id" value="<c:out value='${person.id}'/>">
    <input type="hidden" name="action" value="send_reg_sms">
    <input type="submit" value="<spring:message code='person.sendRegSms' text='Send registration SMS'/>">
  </form>
  <ul>
    <li><a href="<c:url value='/person/remove-from-xmpp.html'><c:param name='person.id' value='${person.id}'/></c:url>"><spring:message code="person.removeFromXmpp" text="Remove from the messaging (XMPP) server"/></a></li>
    <li><a href="<c:url value='/sysuser/edit.html'><c:param name='person' value='${person.id}'/></c:url>"><spring:message code="person.consoleAccess" text="Console access (username, console groups)"/></a></li>
    <c:if test="${not empty person.username}">
      <li><a href="<c:url value='/person/edit-password.html'><c:param name='person' value='${person.id}'/></c:url>"><spring:message code="person.changePassword" text="Change this person's password"/></a></li>
    </c:if>
  </ul>

  <c:if test="${enableSmsButton}">
    <h2><spring:message code="person.sendSms" text="Send an SMS"/></h2>
    <form id="sms-form">
      <div id="sms-message"></div>
      <textarea name="message" rows="3" cols="60"></textarea><br>
      <input type="submit" value="<spring:message code='person.sendSms.send' text='Send SMS'/>">
    </form>
  </c:if>

  <h2><spring:message code="person.items" text="Contact details"/></h2>
  <div id="item-message"></div>
  <table class="list" id="items">
    <thead>
      <tr>
        <th><spring:message code="admin.person.item.name" text="Name"/></th>
        <th><spring:message code="admin.person.item.type" text="Type"/></th>
        <th><spring:message code="admin.person.item.value" text="Value"/></th>
        <th><spring:message code="contact.actions" text="Actions"/></th>
      </tr>
    </thead>
    <tbody></tbody>
  </table>
  <form id="item-form">
    <h3><spring:message code="contact.item.addOrEdit" text="Add or change a contact detail"/></h3>
    <input type="hidden" name="personItem.id">
    <table class="form">
      <tr><th><label for="item-name"><spring:message code="admin.person.item.name" text="Name"/></label></th>
          <td><input type="text" id="item-name" name="personItem.name"></td></tr>
      <tr><th><label for="item-type"><spring:message code="admin.person.item.type" text="Type"/></label></th>
          <td><select id="item-type" name="personItem.type">
                <option value="phone"><spring:message code="contact.type.phone" text="Phone"/></option>
                <option value="mobile"><spring:message code="contact.type.mobile" text="Mobile"/></option>
                <option value="email"><spring:message code="contact.type.email" text="Email"/></option>
                <option value="pin"><spring:message code="contact.type.pin" text="BlackBerry PIN"/></option>
              </select></td></tr>
      <tr><th><label for="item-idd"><spring:message code="admin.person.item.idd" text="IDD code"/></label></th>
          <td><select id="item-idd" name="personItem.idd">
                <option value=""></option>
                <c:forEach var="idd" items="${iddList}">
                  <option value="<c:out value='${idd.value}'/>"><c:out value="${idd.displayName}"/> (<c:out value="${idd.value}"/>)</option>
                </c:forEach>
              </select></td></tr>
      <tr><th><label for="item-value"><spring:message code="admin.person.item.value" text="Value"/></label></th>
          <td><input type="text" id="item-value" name="personItem.value"></td></tr>
      <tr><th></th><td><input type="submit" value="<spring:message code='contact.item.save' text='Save contact detail'/>">
          <button type="button" id="item-clear"><spring:message code="contact.item.clear" text="Clear"/></button></td></tr>
    </table>
  </form>

  <h2><spring:message code="person.devices" text="Devices"/></h2>
  <div id="device-message"></div>
  <table class="list" id="devices">
    <thead>
      <tr>
        <th><spring:message code="person.device.name" text="Device"/></th>
        <th><spring:message code="person.device.type" text="Type"/></th>
        <th><spring:message code="person.device.id" text="Device id"/></th>
        <th><spring:message code="person.device.status" text="Status"/></th>
        <th><spring:message code="person.device.lmt" text="Locate My Team"/></th>
        <th><spring:message code="contact.actions" text="Actions"/></th>
      </tr>
    </thead>
    <tbody></tbody>
  </table>

  <div id="bes-section" style="display:none">
    <h3><spring:message code="person.bes" text="BlackBerry devices and their BES server"/></h3>
    <table class="list" id="bes-devices">
      <thead>
        <tr>
          <th><spring:message code="person.device.id" text="Device id"/></th>
          <th><spring:message code="person.bes.server" text="BES server"/></th>
          <th><spring:message code="person.bes.change" text="Change to"/></th>
        </tr>
      </thead>
      <tbody></tbody>
    </table>
    <select id="bes-options" style="display:none">
      <c:forEach var="bes" items="${besList}">
        <option value="<c:out value='${bes.id}'/>"><c:out value="${bes.name}"/></option>
      </c:forEach>
    </select>
  </div>

  <script>
  (function () {
  	var personId = '<spring:escapeBody javaScriptEscape="true" htmlEscape="false">${person.id}</spring:escapeBody>';
  	var text = {
  		revoke: '<spring:message code="person.device.revoke" text="Revoke" htmlEscape="false" javaScriptEscape="true"/>',
  		reinstate: '<spring:message code="person.device.reinstate" text="Reinstate" htmlEscape="false" javaScriptEscape="true"/>',
  		enableLmt: '<spring:message code="person.device.enableLmt" text="Enable Locate My Team" htmlEscape="false" javaScriptEscape="true"/>',
  		disableLmt: '<spring:message code="person.device.disableLmt" text="Disable Locate My Team" htmlEscape="false" javaScriptEscape="true"/>',
  		on: '<spring:message code="person.device.lmtOn" text="enabled" htmlEscape="false" javaScriptEscape="true"/>',
  		off: '<spring:message code="person.device.lmtOff" text="disabled" htmlEscape="false" javaScriptEscape="true"/>',
  		assign: '<spring:message code="person.bes.assign" text="Assign" htmlEscape="false" javaScriptEscape="true"/>',
  		smsSent: '<spring:message code="person.sendSms.sent" text="The SMS has been sent." htmlEscape="false" javaScriptEscape="true"/>'
  	};

  	// Contact items
  	var itemBody = document.querySelector('#items tbody');
  	var itemMessage = document.getElementById('item-message');
  	var itemForm = document.getElementById('item-form');
  	function clearItem() {
  		['personItem.id', 'personItem.name', 'personItem.value', 'personItem.idd'].forEach(function (n) { itemForm.elements[n].value = ''; });
  	}
  	function loadItems() {
  		PC.get('/person/api/list-items.json', { 'person.id': personId }, function (status, t) {
  			if (!PC.ok(status, t)) {
  				PC.show(itemMessage, PC.messages(status, t), false);
  				return;
  			}
  			var rows = PC.items(PC.json(t));
  			if (!rows.length) {
  				PC.empty(itemBody, 4);
  				return;
  			}
  			itemBody.textContent = '';
  			rows.forEach(function (item) {
  				PC.row(itemBody, [item.name, item.type, item.value, [
  					PC.button(PC.text.edit, function () {
  						itemForm.elements['personItem.id'].value = item.id;
  						itemForm.elements['personItem.name'].value = item.name || '';
  						itemForm.elements['personItem.type'].value = item.type || 'phone';
  						itemForm.elements['personItem.idd'].value = item.idd || '';
  						itemForm.elements['personItem.value'].value = item.value || '';
  					}),
  					PC.button(PC.text.del, function () {
  						if (!confirm(PC.text.confirmDelete + ' ' + item.name)) {
  							return;
  						}
  						PC.post('/person/api/delete-item.json', { 'personItem.id': item.id }, function (s, t2) {
  							if (PC.report(itemMessage, s, t2, PC.text.deleted)) {
  								loadItems();
  							}
  						});
  					})]]);
  			});
  		});
  	}
  	itemForm.onsubmit = function (e) {
  		e.preventDefault();
  		PC.post('/person/api/save-item.json', {
  			'person.id': personId,
  			'personItem.id': itemForm.elements['personItem.id'].value,
  			'personItem.name': itemForm.elements['personItem.name'].value,
  			'personItem.type': itemForm.elements['personItem.type'].value,
  			'personItem.idd': itemForm.elements['personItem.idd'].value,
  			'personItem.value': itemForm.elements['personItem.value'].value
  		}, function (status, t) {
  			if (PC.report(itemMessage, status, t, PC.text.saved)) {
  				clearItem();
  				loadItems();
  			}
  		});
  	};
  	document.getElementById('item-clear').onclick = clearItem;

  	// Devices
  	var deviceBody = document.querySelector('#devices tbody');
  	var deviceMessage = document.getElementById('device-message');
  	function deviceAction(path, device) {
  		PC.post('/person/api/' + path + '.json', { licencee: device.id }, function (status, t) {
  			if (PC.report(deviceMessage, status, t, PC.text.saved)) {
  				loadDevices();
  			}
  		});
  	}
  	function loadDevices() {
  		PC.get('/person/api/list-devices.json', { 'person.id': personId }, function (status, t) {
  			if (!PC.ok(status, t)) {
  				PC.show(deviceMessage, PC.messages(status, t), false);
  				return;
  			}
  			var rows = PC.items(PC.json(t));
  			if (!rows.length) {
  				PC.empty(deviceBody, 6);
  			} else {
  				deviceBody.textContent = '';
  				rows.forEach(function (d) {
  					var active = d.statusCode !== 'inactive';
  					PC.row(deviceBody, [d.deviceName, d.clientType, d.deviceId, d.statusCode,
  						d.locateMyTeamEnabled ? text.on : text.off, [
  						active ? PC.button(text.revoke, function () { deviceAction('revoke-device', d); })
  							: PC.button(text.reinstate, function () { deviceAction('reinstate-device', d); }),
  						d.locateMyTeamEnabled ? PC.button(text.disableLmt, function () { deviceAction('disable-locate-my-team', d); })
  							: PC.button(text.enableLmt, function () { deviceAction('enable-locate-my-team', d); }),
  						PC.button(PC.text.del, function () {
  							if (confirm(PC.text.confirmDelete + ' ' + (d.deviceName || d.deviceId))) {
  								deviceAction('delete-device', d);
  							}
  						})]]);
  				});
  			}
  			loadBes(rows.some(function (d) { return d.clientType === 'blackberry'; }));
  		});
  	}

  	// BlackBerry devices: which BES server pushes to them
  	var besSection = document.getElementById('bes-section');
  	var besBody = document.querySelector('#bes-devices tbody');
  	var besOptions = document.getElementById('bes-options');
  	function loadBes(hasBlackBerry) {
  		if (!hasBlackBerry) {
  			besSection.style.display = 'none';
  			return;
  		}
  		besSection.style.display = '';
  		PC.get('/person/api/list-bes-to-device.json', { 'person.id': personId }, function (status, t) {
  			if (!PC.ok(status, t)) {
  				PC.show(deviceMessage, PC.messages(status, t), false);
  				return;
  			}
  			besBody.textContent = '';
  			PC.items(PC.json(t)).forEach(function (entry) {
  				var select = besOptions.cloneNode(true);
  				select.removeAttribute('id');
  				select.style.display = '';
  				select.value = entry.besId || '';
  				PC.row(besBody, [entry.deviceId, entry.name + (entry.ipAddress ? ' (' + entry.ipAddress + ':' + entry.port + ')' : ''), [select,
  					PC.button(text.assign, function () {
  						PC.post('/person/api/save-bes-to-device.json', { deviceId: entry.deviceId, besId: select.value, personId: personId }, function (s, t2) {
  							if (PC.report(deviceMessage, s, t2, PC.text.saved)) {
  								loadBes(true);
  							}
  						});
  					})]]);
  			});
  		});
  	}

  	// SMS to this person
  	var smsForm = document.getElementById('sms-form');
  	if (smsForm) {
  		smsForm.onsubmit = function (e) {
  			e.preventDefault();
  			PC.post('/person/api/send-sms.json', { personId: personId, message: smsForm.elements['message'].value }, function (status, t) {
  				if (PC.report(document.getElementById('sms-message'), status, t, text.smsSent)) {
  					smsForm.elements['message'].value = '';
  				}
  			});
  		};
  	}

  	loadItems();
  	loadDevices();
  })();
  </script>
</c:when>
<c:otherwise>
  <p><spring:message code="person.itemsAfterSave" text="Save the person first; then you can add contact details and manage devices."/></p>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
