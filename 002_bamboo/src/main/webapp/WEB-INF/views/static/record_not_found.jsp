<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Record not found (person edit GET/POST and remove-from-xmpp in PersonController). No model attributes used. --%>
<h1><spring:message code="error.recordNotFound.title" text="Record not found"/></h1>
<p><spring:message code="error.recordNotFound.text" text="The record you asked for does not exist or has been deleted."/></p>
<p><a href="<c:url value='/person/list.html'/>"><spring:message code="error.backToPeople" text="Back to the people list"/></a>
 | <a href="<c:url value='/index.html'/>"><spring:message code="error.backHome" text="Back to the home page"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
