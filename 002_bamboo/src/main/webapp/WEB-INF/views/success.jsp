<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- "success": the view name a handler returns as a plain String without @ResponseBody
     (POST /configuration/delete-logo.html, ConfigurationController.removeCompanyLogo). No model attributes. --%>
<h1><spring:message code="success.title" text="Done"/></h1>
<p class="success" id="success"><spring:message code="success.message" text="The change has been saved."/></p>
<c:if test="${not empty header.referer}">
  <p><a href="<c:out value='${header.referer}'/>"><spring:message code="success.back" text="Back"/></a></p>
</c:if>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
