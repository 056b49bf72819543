<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- Change password (GET/POST /change-password.html, ChangePasswordController).
     Form "changePasswordForm": username, currentPassword, newPassword.
     ?login_error=25 comes from /index.html for users who must reset their password.
     Standalone: the user may not be fully signed in yet, so no menu. --%>
<spring:htmlEscape defaultHtmlEscape="true"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="changePassword.title" text="Change password"/> - <spring:message code="app.title"/></title>
<link rel="stylesheet" type="text/css" href="<c:url value='/static/css/admin.css'/>">
</head>
<body class="standalone">
<div id="content">
  <h1><spring:message code="app.title"/></h1>
  <h2><spring:message code="changePassword.title" text="Change password"/></h2>

  <c:if test="${param.login_error == '25'}">
    <p class="errors"><spring:message code="changePassword.mustChange" text="Your password has been reset. Please choose a new password before you continue."/></p>
  </c:if>

  <c:url var="changePasswordUrl" value="/change-password.html"/>
  <form:form modelAttribute="changePasswordForm" method="post" action="${changePasswordUrl}">
    <table class="form">
      <tr>
        <th><form:label path="username"><spring:message code="login.username"/></form:label></th>
        <td><form:input path="username"/> <form:errors path="username" cssClass="error"/></td>
      </tr>
      <tr>
        <th><form:label path="currentPassword"><spring:message code="admin.person.currentPassword" text="Current password"/></form:label></th>
        <td><form:password path="currentPassword"/> <form:errors path="currentPassword" cssClass="error"/></td>
      </tr>
      <tr>
        <th><form:label path="newPassword"><spring:message code="admin.person.newPassword" text="New password"/></form:label></th>
        <td><form:password path="newPassword"/> <form:errors path="newPassword" cssClass="error"/></td>
      </tr>
      <tr>
        <th></th>
        <td><input type="submit" value="<spring:message code='changePassword.submit' text='Change password'/>"></td>
      </tr>
    </table>
  </form:form>

  <p><a href="<c:url value='/login.html'/>"><spring:message code="login.title"/></a></p>
</div>
</body>
</html>
