<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Optional alerts (GET /optional-alert/list.html, OptionalAlertController; also what a successful
     POST /optional-alert/edit.html shows, then with success). No model attributes of its own.
     Rows come from GET /optional-alert/api/list.json ({items: [{id, name, action}]});
     rename posts fromOptionalAlertId and optionalAlert.name to /optional-alert/api/rename.json,
     delete posts optionalAlert (the id) to /optional-alert/api/delete.json. Errors come back as
     404 with [{errorMessage}], a data group refusal as 403. --%>
<h1><spring:message code="optionalAlert.list.title" text="Optional alerts"/></h1>
<p><spring:message code="optionalAlert.list.intro" text="When someone in an alert's data groups raises My Alert Button, the alert's people are told by email and SMS."/></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="optionalAlert.saved" text="The optional alert has been saved."/></p>
</c:if>
<p><a href="<c:url value='/optional-alert/new.html'/>"><spring:message code="optionalAlert.new" text="New optional alert"/></a></p>
<div id="messages" class="errors"></div>
<table class="list" id="optional-alerts">
  <thead>
    <tr>
      <th><spring:message code="optionalAlert.name" text="Name"/></th>
      <th><spring:message code="list.lastModified" text="Last changed"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="empty" style="display:none"><spring:message code="optionalAlert.none" text="There are no optional alerts yet."/></p>

<script>
(function () {
  var listUrl = '<c:url value="/optional-alert/api/list.json"/>';
  var editUrl = '<c:url value="/optional-alert/edit.html"/>';
  var renameUrl = '<c:url value="/optional-alert/api/rename.json"/>';
  var deleteUrl = '<c:url value="/optional-alert/api/delete.json"/>';
  var messages = document.getElementById('messages');

  function send(method, url, body, done) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, url);
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onload = function () {
      messages.textContent = '';
      if (xhr.status === 200) { done(xhr.responseText ? JSON.parse(xhr.responseText) : null); return; }
      if (xhr.status === 403) { messages.textContent = '<spring:message code="list.denied" text="You may not change this record." javaScriptEscape="true"/>'; return; }
      try {
        messages.textContent = JSON.parse(xhr.responseText).map(function (e) { return e.errorMessage; }).join(' ');
      } catch (e) {
        messages.textContent = 'Error ' + xhr.status;
      }
    };
    xhr.send(body);
  }

  function button(text, action) {
    var b = document.createElement('button');
    b.type = 'button';
    b.textContent = text;
    b.onclick = action;
    return b;
  }

  function load() {
    send('GET', listUrl, null, function (data) {
      var body = document.querySelector('#optional-alerts tbody');
      body.innerHTML = '';
      document.getElementById('empty').style.display = data.items.length ? 'none' : '';
      data.items.forEach(function (alert) {
        var row = body.insertRow();
        var link = document.createElement('a');
        link.href = editUrl + '?optionalAlert=' + encodeURIComponent(alert.id);
        link.textContent = alert.name;
        row.insertCell().appendChild(link);
        row.insertCell().textContent = alert.lastModified ? alert.lastModified.split(';')[1] : '';
        var actions = row.insertCell();
        if (alert.action !== 'actionButtonViewOnly') {
          actions.appendChild(button('<spring:message code="list.rename" text="Rename" javaScriptEscape="true"/>', function () {
            var name = prompt('<spring:message code="list.newName" text="New name" javaScriptEscape="true"/>', alert.name);
            if (name === null) { return; }
            send('POST', renameUrl, 'fromOptionalAlertId=' + encodeURIComponent(alert.id)
                + '&optionalAlert.name=' + encodeURIComponent(name), load);
          }));
          actions.appendChild(document.createTextNode(' '));
          actions.appendChild(button('<spring:message code="list.delete" text="Delete" javaScriptEscape="true"/>', function () {
            if (!confirm('<spring:message code="list.confirmDelete" text="Delete this record?" javaScriptEscape="true"/>')) { return; }
            send('POST', deleteUrl, 'optionalAlert=' + encodeURIComponent(alert.id), load);
          }));
        }
      });
    });
  }
  load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
