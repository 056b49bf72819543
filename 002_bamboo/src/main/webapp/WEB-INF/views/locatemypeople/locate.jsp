<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Locate My People (GET /locate-my-people/locate.html, LocateMyPeopleController).
     Model: dataGroupList (the data groups the user may see), enablePushMessaging.
     Form "locateMyPeopleForm" (not bound here). The page talks to:
       GET  /locate-my-people/api/list.json      last locations in every data group the user may see
       POST /locate-my-people/api/list.json      searchCriteria.dataGroups (ids), searchCriteria.searchField
       POST /locate-my-people/api/reverse-geocode.json  longitude, latitude -> {address}
       POST /locate-my-people/request-location.json and emergency-request-location.json
            searchCriteria.dataGroups: asks, over XMPP, the devices of the people in those data groups that have
            an enabled Locate My Team profile to send their location. Answers "success".
     A location row (PersonLocation): personName, personTitle, personEmail, latitude, longitude, timestamp (ms). --%>
<h1><spring:message code="locateMyPeople.title" text="Locate My People"/></h1>

<form id="criteria">
  <table class="form">
    <tr>
      <th><spring:message code="locateMyPeople.dataGroups" text="Data groups"/></th>
      <td>
        <c:forEach var="dataGroup" items="${dataGroupList}">
          <div><label><input type="checkbox" name="searchCriteria.dataGroups" value="<c:out value='${dataGroup.id}'/>"> <c:out value="${dataGroup.name}"/></label></div>
        </c:forEach>
        <c:if test="${empty dataGroupList}"><spring:message code="dataGroups.none" text="No data groups."/></c:if>
      </td>
    </tr>
    <tr>
      <th><label for="searchField"><spring:message code="locateMyPeople.search" text="Name or email"/></label></th>
      <td><input type="text" id="searchField" name="searchCriteria.searchField" size="30"></td>
    </tr>
    <tr>
      <th></th>
      <td>
        <button type="submit"><spring:message code="locateMyPeople.show" text="Show locations"/></button>
        <button type="button" id="show-all"><spring:message code="locateMyPeople.showAll" text="Show everyone"/></button>
        <button type="button" id="request"><spring:message code="locateMyPeople.request" text="Request locations"/></button>
        <button type="button" id="emergency"><spring:message code="locateMyPeople.emergency" text="Emergency location request"/></button>
      </td>
    </tr>
  </table>
</form>

<div id="messages" class="errors"></div>
<div id="done" class="success"></div>

<table class="list" id="locations">
  <thead>
    <tr>
      <th><spring:message code="locateMyPeople.person" text="Person"/></th>
      <th><spring:message code="locateMyPeople.title.column" text="Title"/></th>
      <th><spring:message code="locateMyPeople.email" text="Email"/></th>
      <th><spring:message code="locateMyPeople.latitude" text="Latitude"/></th>
      <th><spring:message code="locateMyPeople.longitude" text="Longitude"/></th>
      <th><spring:message code="locateMyPeople.when" text="When"/></th>
      <th><spring:message code="locateMyPeople.address" text="Address"/></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="empty" style="display:none"><spring:message code="locateMyPeople.none" text="No locations."/></p>

<script>
(function () {
  var base = '<c:url value="/locate-my-people/"/>';
  var messages = document.getElementById('messages');
  var done = document.getElementById('done');
  var form = document.getElementById('criteria');

  function send(method, url, body, ok) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, url);
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onload = function () {
      messages.textContent = '';
      if (xhr.status === 200) { ok(xhr.responseText ? JSON.parse(xhr.responseText) : null); return; }
      if (xhr.status === 403) { messages.textContent = '<spring:message code="list.denied" text="You may not do this." javaScriptEscape="true"/>'; return; }
      messages.textContent = 'Error ' + xhr.status;
    };
    xhr.send(body);
  }

  function criteria() {
    var parts = [];
    Array.prototype.forEach.call(form.querySelectorAll('input[name="searchCriteria.dataGroups"]:checked'), function (box) {
      parts.push('searchCriteria.dataGroups=' + encodeURIComponent(box.value));
    });
    parts.push('searchCriteria.searchField=' + encodeURIComponent(document.getElementById('searchField').value));
    return parts.join('&');
  }

  function show(locations) {
    var body = document.querySelector('#locations tbody');
    body.innerHTML = '';
    document.getElementById('empty').style.display = locations.length ? 'none' : '';
    locations.forEach(function (location) {
      var row = body.insertRow();
      row.insertCell().textContent = location.personName || '';
      row.insertCell().textContent = location.personTitle || '';
      row.insertCell().textContent = location.personEmail || '';
      row.insertCell().textContent = location.latitude || '';
      row.insertCell().textContent = location.longitude || '';
      row.insertCell().textContent = location.timestamp ? new Date(location.timestamp).toLocaleString() : '';
      var address = row.insertCell();
      var lookUp = document.createElement('button');
      lookUp.type = 'button';
      lookUp.textContent = '<spring:message code="locateMyPeople.lookUp" text="Look up address" javaScriptEscape="true"/>';
      lookUp.onclick = function () {
        send('POST', base + 'api/reverse-geocode.json', 'longitude=' + encodeURIComponent(location.longitude)
            + '&latitude=' + encodeURIComponent(location.latitude), function (answer) {
          address.textContent = answer.address || '<spring:message code="locateMyPeople.noAddress" text="No address found." javaScriptEscape="true"/>';
        });
      };
      address.appendChild(lookUp);
    });
  }

  function showAll() { send('GET', base + 'api/list.json', null, show); }

  function request(url, text) {
    if (!form.querySelector('input[name="searchCriteria.dataGroups"]:checked')) {
      messages.textContent = '<spring:message code="locateMyPeople.chooseGroups" text="Choose the data groups whose people should be asked." javaScriptEscape="true"/>';
      return;
    }
    send('POST', base + url, criteria(), function () { done.textContent = text; });
  }

  form.onsubmit = function (e) {
    e.preventDefault();
    done.textContent = '';
    send('POST', base + 'api/list.json', criteria(), show);
  };
  document.getElementById('show-all').onclick = function () { done.textContent = ''; showAll(); };
  document.getElementById('request').onclick = function () {
    request('request-location.json', '<spring:message code="locateMyPeople.requested" text="The devices have been asked for their location. Show the locations again in a moment." javaScriptEscape="true"/>');
  };
  document.getElementById('emergency').onclick = function () {
    if (!confirm('<spring:message code="locateMyPeople.confirmEmergency" text="Send an emergency location request?" javaScriptEscape="true"/>')) { return; }
    request('emergency-request-location.json', '<spring:message code="locateMyPeople.emergencyRequested" text="The emergency location request has been sent." javaScriptEscape="true"/>');
  };
  showAll();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
