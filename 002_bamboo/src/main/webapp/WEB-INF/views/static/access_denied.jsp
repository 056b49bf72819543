<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Access denied (GET /access-denied.html, CommonController, and the in-code data group / system
     admin checks of many controllers). Uses no model attribute, so whatever the caller put in is ignored. --%>
<h1><spring:message code="error.accessDenied.title" text="Access denied"/></h1>
<p><spring:message code="error.accessDenied.text" text="You do not have permission to see this page or record."/></p>
<p><a href="<c:url value='/index.html'/>"><spring:message code="error.backHome" text="Back to the home page"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
