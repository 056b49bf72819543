<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Licence (GET/POST /license/edit.html, LicenseController).
     Model: clientLicense (ClientLicense: holderName, issueDate, deviceLimit, modulesMap), and after a
     successful POST success and publication (Publication.results: serverUrl, code, message, success).
     Form "licenseForm": license (GlobalLicenseEditor always loads the global licence, whatever the value)
     and license.key. --%>
<h1><spring:message code="license.title" text="Licence"/></h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="license.saved" text="The licence key has been saved."/></p>
</c:if>

<%-- A refused key (POST with errors) gets no clientLicense in the model: the installed licence is then not shown,
     rather than shown as missing. --%>
<c:choose>
  <c:when test="${not empty clientLicense}">
    <h2><spring:message code="license.installed" text="Installed licence"/></h2>
    <table class="details">
      <tr>
        <th><spring:message code="license.holderName" text="Licensed to"/></th>
        <td><c:out value="${clientLicense.holderName}"/></td>
      </tr>
      <tr>
        <th><spring:message code="license.issueDate" text="Issue date"/></th>
        <td><c:out value="${clientLicense.issueDate}"/></td>
      </tr>
      <tr>
        <th><spring:message code="license.deviceLimit" text="Device limit"/></th>
        <td>
          <c:choose>
            <c:when test="${empty clientLicense.deviceLimit}">-</c:when>
            <c:when test="${clientLicense.deviceLimit lt 0}"><spring:message code="license.unlimited" text="Unlimited"/></c:when>
            <c:otherwise><c:out value="${clientLicense.deviceLimit}"/></c:otherwise>
          </c:choose>
        </td>
      </tr>
      <tr>
        <th><spring:message code="license.modules" text="Modules"/></th>
        <td>
          <c:choose>
            <c:when test="${not empty clientLicense.modulesMap}">
              <ul>
                <c:forEach var="module" items="${clientLicense.modulesMap}">
                  <li>
                    <c:out value="${module.key}"/>:
                    <c:choose>
                      <c:when test="${module.value == '1'}"><spring:message code="license.moduleEnabled" text="enabled"/></c:when>
                      <c:otherwise><spring:message code="license.moduleDisabled" text="disabled"/></c:otherwise>
                    </c:choose>
                  </li>
                </c:forEach>
              </ul>
            </c:when>
            <c:otherwise>-</c:otherwise>
          </c:choose>
        </td>
      </tr>
    </table>
  </c:when>
  <c:when test="${pageContext.request.method == 'GET'}">
    <h2><spring:message code="license.installed" text="Installed licence"/></h2>
    <p class="errors"><spring:message code="license.none" text="No valid licence is installed. Enter a licence key below."/></p>
  </c:when>
</c:choose>

<c:if test="${not empty publication and not empty publication.results}">
  <h2><spring:message code="license.apiRefresh" text="API servers updated"/></h2>
  <table class="list">
    <tr>
      <th><spring:message code="license.serverUrl" text="Server"/></th>
      <th><spring:message code="license.result" text="Result"/></th>
      <th><spring:message code="license.message" text="Message"/></th>
    </tr>
    <c:forEach var="result" items="${publication.results}">
      <tr>
        <td><c:out value="${result.serverUrl}"/></td>
        <td><c:out value="${result.code}"/></td>
        <td><c:out value="${result.message}"/></td>
      </tr>
    </c:forEach>
  </table>
</c:if>

<h2><spring:message code="license.enterKey" text="Enter a licence key"/></h2>
<c:url var="licenseUrl" value="/license/edit.html"/>
<form:form modelAttribute="licenseForm" method="post" action="${licenseUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <%-- Any value makes GlobalLicenseEditor load the stored global licence, so the key is set on it. --%>
  <input type="hidden" name="license" value="global">
  <table class="form">
    <tr>
      <th><form:label path="license.key"><spring:message code="admin.license.key" text="Licence key"/></form:label></th>
      <td><form:textarea path="license.key" rows="8" cols="80"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='license.submit' text='Save licence'/>"></td>
    </tr>
  </table>
</form:form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
