<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- Forgotten password (GET/POST /forgotten-password.html, ForgottenPasswordController).
     Form "forgottenPasswordForm": email (errors.e33 on failure). Model: "success" after a reset.
     Standalone: reachable without signing in. --%>
<spring:htmlEscape defaultHtmlEscape="true"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="login.forgotten"/> - <spring:message code="app.title"/></title>
<link rel="stylesheet" type="text/css" href="<c:url value='/static/css/admin.css'/>">
</head>
<body class="standalone">
<div id="content">
  <h1><spring:message code="app.title"/></h1>
  <h2><spring:message code="login.forgotten"/></h2>

  <c:if test="${not empty success and success}">
    <p class="success"><spring:message code="forgottenPassword.success" text="A new password has been sent to your email address."/></p>
  </c:if>

  <c:url var="forgottenPasswordUrl" value="/forgotten-password.html"/>
  <form:form modelAttribute="forgottenPasswordForm" method="post" action="${forgottenPasswordUrl}">
    <table class="form">
      <tr>
        <th><form:label path="email"><spring:message code="forgottenPassword.email" text="Email"/></form:label></th>
        <td><form:input path="email"/> <form:errors path="email" cssClass="error"/></td>
      </tr>
      <tr>
        <th></th>
        <td><input type="submit" value="<spring:message code='forgottenPassword.submit' text='Reset password'/>"></td>
      </tr>
    </table>
  </form:form>

  <p><a href="<c:url value='/login.html'/>"><spring:message code="login.title"/></a></p>
</div>
</body>
</html>
