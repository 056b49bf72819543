<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Home page (GET /index.html, CommonController). No model attributes. --%>
<h1><spring:message code="homepage.welcome" text="Welcome"/><c:if test="${not empty pageContext.request.remoteUser}">, <c:out value="${pageContext.request.remoteUser}"/></c:if></h1>
<p><spring:message code="homepage.intro" text="Choose a screen from the menu."/></p>

<%-- Placeholder for the dashboard statistics (StatisticsController /statistics/api/*), added later. --%>
<div id="statistics"></div>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
