<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- One audit entry (GET /audit/view.html?auditId=<id>, AuditController, [SA,REP]).
     Model: action ("view"), audit (AuditTrail, null when the id is unknown). --%>
<h1><spring:message code="audit.entry" text="Audit entry"/></h1>
<p><a href="<c:url value='/audit/list.html'/>"><spring:message code="audit.backToList" text="Back to the audit trail"/></a></p>

<c:choose>
  <c:when test="${not empty audit}">
    <table class="details" id="audit">
      <tr>
        <th><spring:message code="audit.person" text="Person"/></th>
        <td><c:out value="${audit.personName}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.personId" text="Person ID"/></th>
        <td><c:out value="${audit.personId}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.actionType" text="Action type"/></th>
        <td><c:out value="${audit.actionTypeCode}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.action" text="Action"/></th>
        <td><c:out value="${audit.action}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.timestamp" text="Time"/></th>
        <td><c:out value="${audit.timestampFormatted}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.timestampOffset" text="Time offset (seconds)"/></th>
        <td><c:out value="${audit.timestampOffsetInSec}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.timeZoneOffset" text="Time zone offset (ms)"/></th>
        <td><c:out value="${audit.timeZoneOffsetInMilliSec}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.latitude" text="Latitude"/></th>
        <td><c:out value="${audit.latitude}"/></td>
      </tr>
      <tr>
        <th><spring:message code="audit.longitude" text="Longitude"/></th>
        <td><c:out value="${audit.longitude}"/></td>
      </tr>
    </table>
  </c:when>
  <c:otherwise>
    <p class="errors"><spring:message code="audit.notFound" text="This audit entry was not found."/></p>
  </c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
