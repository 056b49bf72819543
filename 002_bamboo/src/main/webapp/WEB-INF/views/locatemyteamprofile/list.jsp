<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Locate My Team profiles (GET /locate-my-team-profile/list.html, LocateMyTeamProfileController; also what a
     successful POST /locate-my-team-profile/edit.html shows, then with success). No model attributes of its own.
     Rows: GET /locate-my-team-profile/api/list.json ({items: [{id, name, enabled, trackHourStart, trackHourEnd, action}]}).
     Rename: POST api/rename.json fromLocateMyTeamProfileId, locateMyTeamProfile.name (errors.e3).
     Delete: POST api/delete.json locateMyTeamProfile (the id); errors.e5 while it is still referenced. --%>
<h1><spring:message code="locateMyTeamProfile.list.title" text="Locate My Team profiles"/></h1>
<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="locateMyTeamProfile.saved" text="The profile has been saved."/></p>
</c:if>
<p><a href="<c:url value='/locate-my-team-profile/new.html'/>"><spring:message code="locateMyTeamProfile.new" text="New profile"/></a></p>
<div id="messages" class="errors"></div>
<table class="list" id="profiles">
  <thead>
    <tr>
      <th><spring:message code="locateMyTeamProfile.name" text="Name"/></th>
      <th><spring:message code="locateMyTeamProfile.enabled" text="Enabled"/></th>
      <th><spring:message code="locateMyTeamProfile.hours" text="Tracking hours"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="empty" style="display:none"><spring:message code="locateMyTeamProfile.none" text="There are no profiles yet."/></p>

<script>
(function () {
  var base = '<c:url value="/locate-my-team-profile/"/>';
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
    send('GET', base + 'api/list.json', null, function (data) {
      var body = document.querySelector('#profiles tbody');
      body.innerHTML = '';
      document.getElementById('empty').style.display = data.items.length ? 'none' : '';
      data.items.forEach(function (profile) {
        var row = body.insertRow();
        var link = document.createElement('a');
        link.href = base + 'edit.html?locateMyTeamProfile=' + encodeURIComponent(profile.id);
        link.textContent = profile.name;
        row.insertCell().appendChild(link);
        row.insertCell().textContent = profile.enabled ? '<spring:message code="yes" text="Yes" javaScriptEscape="true"/>' : '<spring:message code="no" text="No" javaScriptEscape="true"/>';
        row.insertCell().textContent = (profile.trackHourStart || '') + ' - ' + (profile.trackHourEnd || '');
        var actions = row.insertCell();
        if (profile.action !== 'actionButtonViewOnly') {
          actions.appendChild(button('<spring:message code="list.rename" text="Rename" javaScriptEscape="true"/>', function () {
            var name = prompt('<spring:message code="list.newName" text="New name" javaScriptEscape="true"/>', profile.name);
            if (name === null) { return; }
            send('POST', base + 'api/rename.json', 'fromLocateMyTeamProfileId=' + encodeURIComponent(profile.id)
                + '&locateMyTeamProfile.name=' + encodeURIComponent(name), load);
          }));
          actions.appendChild(document.createTextNode(' '));
          actions.appendChild(button('<spring:message code="list.delete" text="Delete" javaScriptEscape="true"/>', function () {
            if (!confirm('<spring:message code="list.confirmDelete" text="Delete this record?" javaScriptEscape="true"/>')) { return; }
            send('POST', base + 'api/delete.json', 'locateMyTeamProfile=' + encodeURIComponent(profile.id), load);
          }));
        }
      });
    });
  }
  load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
