<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Page not found (GET /page-not-found.html, CommonController). No model attributes. --%>
<h1><spring:message code="error.404.title" text="Page not found"/></h1>
<p><spring:message code="error.404.text" text="The page you asked for does not exist."/></p>
<p><a href="<c:url value='/index.html'/>"><spring:message code="error.backHome" text="Back to the home page"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
