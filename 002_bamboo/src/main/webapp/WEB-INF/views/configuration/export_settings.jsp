<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Export settings (GET/POST /configuration/export-settings.html, ConfigurationController, [SA]).
     Model: success after a save. Form "exportSettingsForm" (multipart): configuration [E GlobalConfigurationEditor],
     configuration.exportCompanyName (required), configuration.exportFrontPageText (newlines are stored as <br/>),
     companyLogo (optional, the name must end in .jpg, errors.e8).
     The stored logo is served anonymously at /view/export-company-logo.jpg; POST /configuration/delete-logo.html
     clears it and renders the "success" view. --%>
<h1><spring:message code="exportSettings.title" text="Export settings"/></h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="exportSettings.saved" text="The export settings have been saved."/></p>
</c:if>

<c:set var="configuration" value="${exportSettingsForm.configuration}"/>
<c:choose>
<c:when test="${empty configuration}">
  <p><a href="<c:url value='/configuration/export-settings.html'/>"><spring:message code="exportSettings.open" text="Open the export settings"/></a></p>
</c:when>
<c:otherwise>
<c:url var="exportSettingsUrl" value="/configuration/export-settings.html"/>
<form:form modelAttribute="exportSettingsForm" method="post" action="${exportSettingsUrl}" enctype="multipart/form-data">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="configuration" value="global">
  <table class="form">
    <tr>
      <th><form:label path="configuration.exportCompanyName"><spring:message code="admin.configuration.exportCompanyName"/></form:label></th>
      <td><form:input path="configuration.exportCompanyName" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.exportFrontPageText"><spring:message code="exportSettings.frontPageText" text="Front page text"/></form:label></th>
      <%-- Stored line breaks are <br/>; the GET handler turns them into newlines, the POST handler back, so after a
           save the form holds <br/> again: shown here as newlines either way (&#10; in a textarea is a newline). --%>
      <td><textarea id="configuration.exportFrontPageText" name="configuration.exportFrontPageText" rows="8" cols="60">${fn:replace(fn:escapeXml(configuration.exportFrontPageText), '&lt;br/&gt;', '&#10;')}</textarea></td>
    </tr>
    <tr>
      <th><spring:message code="exportSettings.currentLogo" text="Company logo"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty configuration.exportCompanyLogoFileName}">
            <img id="company-logo" src="<c:url value='/view/export-company-logo.jpg'/>" alt="<c:out value='${configuration.exportCompanyLogoFileName}'/>" style="max-width:200px;max-height:100px">
            <c:out value="${configuration.exportCompanyLogoFileName}"/>
          </c:when>
          <c:otherwise><spring:message code="exportSettings.noLogo" text="No logo"/></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><label for="companyLogo"><spring:message code="exportSettings.newLogo" text="New logo (.jpg)"/></label></th>
      <td><input type="file" id="companyLogo" name="companyLogo" accept=".jpg"></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='exportSettings.submit' text='Save export settings'/>"></td>
    </tr>
  </table>
</form:form>

<c:if test="${not empty configuration.exportCompanyLogoFileName}">
  <form method="post" action="<c:url value='/configuration/delete-logo.html'/>" onsubmit="return confirm(this.getAttribute('data-confirm'));"
        data-confirm="<spring:message code='exportSettings.deleteLogo.confirm' text='Delete the company logo?'/>">
    <input type="submit" value="<spring:message code='exportSettings.deleteLogo' text='Delete logo'/>">
  </form>
</c:if>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
