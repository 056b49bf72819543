<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Locate My Team profile, new or edit (GET/POST /locate-my-team-profile/new.html,
     GET /locate-my-team-profile/edit.html?locateMyTeamProfile=<id>, POST /locate-my-team-profile/edit.html;
     LocateMyTeamProfileController). A successful edit shows locatemyteamprofile/list instead.
     Model: action ("create"/"edit" on GET; none after a POST), dataGroupList, success.
     Form "locateMyTeamProfileForm": locateMyTeamProfile (LocateMyTeamProfileEditor: the id loads the stored
     profile), locateMyTeamProfile.name, .enabled, .startTrackingAfterDays (0-99), .trackForMins (> 0),
     .trackHourStart / .trackHourEnd (h:mm am|pm), the day flags, .emergencyTracking, .alwaysAccept,
     .dataGroups (data group ids; required unless system admin).
     Geofences of a saved profile: GET /geofence/api/list.json?searchCriteria.dependentId=<profileId>;
     rename POST /geofence/api/rename.json (fromGeofenceId, geofence.name); delete POST /geofence/api/delete.json
     (geofence = the id); new /geofence/new.html?geofence.locateMyTeamProfileId=<profileId>. --%>
<c:set var="profileId" value="${locateMyTeamProfileForm.locateMyTeamProfile.id}"/>
<h1>
  <c:choose>
    <c:when test="${not empty profileId}"><spring:message code="locateMyTeamProfile.edit" text="Edit Locate My Team profile"/></c:when>
    <c:otherwise><spring:message code="locateMyTeamProfile.new" text="New profile"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="locateMyTeamProfile.saved" text="The profile has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${not empty profileId}"><c:url var="profileUrl" value="/locate-my-team-profile/edit.html"/></c:when>
  <c:otherwise><c:url var="profileUrl" value="/locate-my-team-profile/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="locateMyTeamProfileForm" method="post" action="${profileUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${not empty profileId}">
    <input type="hidden" name="locateMyTeamProfile" value="<c:out value='${profileId}'/>">
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="locateMyTeamProfile.name"><spring:message code="locateMyTeamProfile.name" text="Name"/></form:label></th>
      <td><form:input path="locateMyTeamProfile.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="locateMyTeamProfile.enabled" text="Enabled"/></th>
      <td><form:checkbox path="locateMyTeamProfile.enabled"/></td>
    </tr>
    <tr>
      <th><form:label path="locateMyTeamProfile.startTrackingAfterDays"><spring:message code="locateMyTeamProfile.startTrackingAfterDays" text="Start tracking after (days, 0 to 99)"/></form:label></th>
      <td><form:input path="locateMyTeamProfile.startTrackingAfterDays" size="4"/></td>
    </tr>
    <tr>
      <th><form:label path="locateMyTeamProfile.trackForMins"><spring:message code="locateMyTeamProfile.trackForMins" text="Track for (minutes)"/></form:label></th>
      <td><form:input path="locateMyTeamProfile.trackForMins" size="6"/></td>
    </tr>
    <tr>
      <th><form:label path="locateMyTeamProfile.trackHourStart"><spring:message code="locateMyTeamProfile.trackHourStart" text="Tracking start time"/></form:label></th>
      <td><form:input path="locateMyTeamProfile.trackHourStart" size="8"/> <spring:message code="locateMyTeamProfile.trackHours" text="(h:mm with am or pm, for example 9:30am)"/></td>
    </tr>
    <tr>
      <th><form:label path="locateMyTeamProfile.trackHourEnd"><spring:message code="locateMyTeamProfile.trackHourEnd" text="Tracking end time"/></form:label></th>
      <td><form:input path="locateMyTeamProfile.trackHourEnd" size="8"/></td>
    </tr>
    <tr>
      <th><spring:message code="locateMyTeamProfile.days" text="Days"/></th>
      <td>
        <label><form:checkbox path="locateMyTeamProfile.mondayEnabled"/> <spring:message code="day.monday" text="Monday"/></label>
        <label><form:checkbox path="locateMyTeamProfile.tuesdayEnabled"/> <spring:message code="day.tuesday" text="Tuesday"/></label>
        <label><form:checkbox path="locateMyTeamProfile.wednesdayEnabled"/> <spring:message code="day.wednesday" text="Wednesday"/></label>
        <label><form:checkbox path="locateMyTeamProfile.thursdayEnabled"/> <spring:message code="day.thursday" text="Thursday"/></label>
        <label><form:checkbox path="locateMyTeamProfile.fridayEnabled"/> <spring:message code="day.friday" text="Friday"/></label>
        <label><form:checkbox path="locateMyTeamProfile.saturdayEnabled"/> <spring:message code="day.saturday" text="Saturday"/></label>
        <label><form:checkbox path="locateMyTeamProfile.sundayEnabled"/> <spring:message code="day.sunday" text="Sunday"/></label>
      </td>
    </tr>
    <tr>
      <th><spring:message code="locateMyTeamProfile.emergencyTracking" text="Emergency tracking"/></th>
      <td><form:checkbox path="locateMyTeamProfile.emergencyTracking"/></td>
    </tr>
    <tr>
      <th><spring:message code="locateMyTeamProfile.alwaysAccept" text="Always accept"/></th>
      <td><form:checkbox path="locateMyTeamProfile.alwaysAccept"/></td>
    </tr>
    <tr>
      <th><spring:message code="locateMyTeamProfile.dataGroups" text="Data groups"/></th>
      <td>
        <c:if test="${not empty dataGroupList}">
          <form:checkboxes path="locateMyTeamProfile.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
        </c:if>
        <c:if test="${empty dataGroupList}"><spring:message code="dataGroups.none" text="No data groups."/></c:if>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='locateMyTeamProfile.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:if test="${not empty profileId}">
  <h2><spring:message code="geofence.list.title" text="Geofences"/></h2>
  <p><a href="<c:url value='/geofence/new.html'><c:param name='geofence.locateMyTeamProfileId' value='${profileId}'/></c:url>"><spring:message code="geofence.new" text="New geofence"/></a></p>
  <div id="messages" class="errors"></div>
  <table class="list" id="geofences">
    <thead>
      <tr>
        <th><spring:message code="geofence.zoneName" text="Zone name"/></th>
        <th><spring:message code="geofence.latitude" text="Latitude"/></th>
        <th><spring:message code="geofence.longitude" text="Longitude"/></th>
        <th><spring:message code="geofence.radiusInMeters" text="Radius (m)"/></th>
        <th></th>
      </tr>
    </thead>
    <tbody></tbody>
  </table>
  <p id="empty" style="display:none"><spring:message code="geofence.none" text="This profile has no geofences."/></p>
  <script>
  (function () {
    var profileId = '<c:out value="${profileId}"/>';
    var base = '<c:url value="/geofence/"/>';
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
      send('GET', base + 'api/list.json?searchCriteria.dependentId=' + encodeURIComponent(profileId), null, function (data) {
        var body = document.querySelector('#geofences tbody');
        body.innerHTML = '';
        document.getElementById('empty').style.display = data.items.length ? 'none' : '';
        data.items.forEach(function (geofence) {
          var row = body.insertRow();
          var link = document.createElement('a');
          link.href = base + 'edit.html?geofence=' + encodeURIComponent(geofence.id);
          link.textContent = geofence.name;
          row.insertCell().appendChild(link);
          row.insertCell().textContent = geofence.latitude || '';
          row.insertCell().textContent = geofence.longitude || '';
          row.insertCell().textContent = geofence.radiusInMeters;
          var actions = row.insertCell();
          actions.appendChild(button('<spring:message code="list.rename" text="Rename" javaScriptEscape="true"/>', function () {
            var name = prompt('<spring:message code="list.newName" text="New name" javaScriptEscape="true"/>', geofence.name);
            if (name === null) { return; }
            send('POST', base + 'api/rename.json', 'fromGeofenceId=' + encodeURIComponent(geofence.id)
                + '&geofence.name=' + encodeURIComponent(name), load);
          }));
          actions.appendChild(document.createTextNode(' '));
          actions.appendChild(button('<spring:message code="list.delete" text="Delete" javaScriptEscape="true"/>', function () {
            if (!confirm('<spring:message code="list.confirmDelete" text="Delete this record?" javaScriptEscape="true"/>')) { return; }
            send('POST', base + 'api/delete.json', 'geofence=' + encodeURIComponent(geofence.id), load);
          }));
        });
      });
    }
    load();
  })();
  </script>
</c:if>
<p><a href="<c:url value='/locate-my-team-profile/list.html'/>"><spring:message code="locateMyTeamProfile.back" text="Back to the profiles"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
