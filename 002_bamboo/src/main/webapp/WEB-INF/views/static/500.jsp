<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Error page (GET /error.html, CommonController). No model attributes. --%>
<h1><spring:message code="error.500.title" text="Something went wrong"/></h1>
<p><spring:message code="error.500.text" text="The server could not complete your request. Please try again later."/></p>
<p><a href="<c:url value='/index.html'/>"><spring:message code="error.backHome" text="Back to the home page"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
