<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Geofence of a Locate My Team profile, new or edit (GET/POST /geofence/new.html?geofence.locateMyTeamProfileId=<profileId>,
     GET/POST /geofence/edit.html?geofence=<id>; GeofenceController).
     Model: action ("create"/"edit"), locateMyTeamProfile (the profile it belongs to), success.
     Form "geofenceForm": geofence (GeofenceEditor: the id loads the stored geofence), geofence.name (errors.e3),
     geofence.latitude, geofence.longitude, geofence.radiusInMeters, geofence.locateMyTeamProfileId. --%>
<c:set var="geofenceId" value="${geofenceForm.geofence.id}"/>
<h1>
  <c:choose>
    <c:when test="${not empty geofenceId}"><spring:message code="geofence.edit" text="Edit geofence"/></c:when>
    <c:otherwise><spring:message code="geofence.new" text="New geofence"/></c:otherwise>
  </c:choose><%--
  --%><c:if test="${not empty locateMyTeamProfile}">: <c:out value="${locateMyTeamProfile.name}"/></c:if>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="geofence.saved" text="The geofence has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${not empty geofenceId}"><c:url var="geofenceUrl" value="/geofence/edit.html"/></c:when>
  <c:otherwise><c:url var="geofenceUrl" value="/geofence/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="geofenceForm" method="post" action="${geofenceUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${not empty geofenceId}">
    <input type="hidden" name="geofence" value="<c:out value='${geofenceId}'/>">
  </c:if>
  <form:hidden path="geofence.locateMyTeamProfileId"/>
  <table class="form">
    <tr>
      <th><form:label path="geofence.name"><spring:message code="geofence.zoneName" text="Zone name"/></form:label></th>
      <td><form:input path="geofence.name" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="geofence.latitude"><spring:message code="geofence.latitude" text="Latitude"/></form:label></th>
      <td><form:input path="geofence.latitude" size="14"/></td>
    </tr>
    <tr>
      <th><form:label path="geofence.longitude"><spring:message code="geofence.longitude" text="Longitude"/></form:label></th>
      <td><form:input path="geofence.longitude" size="14"/></td>
    </tr>
    <tr>
      <th><form:label path="geofence.radiusInMeters"><spring:message code="geofence.radiusInMeters" text="Radius (m)"/></form:label></th>
      <td><form:input path="geofence.radiusInMeters" size="8"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='geofence.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
<c:if test="${not empty geofenceForm.geofence.locateMyTeamProfileId}">
  <p><a href="<c:url value='/locate-my-team-profile/edit.html'><c:param name='locateMyTeamProfile' value='${geofenceForm.geofence.locateMyTeamProfileId}'/></c:url>"><spring:message code="geofence.back" text="Back to the profile"/></a></p>
</c:if>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
