<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Login page (GET /login.html; also POST /change-password.html on success, with "passchanged").
     Standalone: no menu. Spring Security form login processes the POST. --%>
<spring:htmlEscape defaultHtmlEscape="true"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="login.title"/> - <spring:message code="app.title"/></title>
<link rel="stylesheet" type="text/css" href="<c:url value='/static/css/admin.css'/>">
</head>
<body class="standalone">
<div id="content">
  <h1><spring:message code="app.title"/></h1>
  <h2><spring:message code="login.title"/></h2>

  <c:if test="${not empty param.login_error}">
    <p class="errors"><spring:message code="login.error"/></p>
  </c:if>
  <c:if test="${not empty passchanged and passchanged}">
    <p class="success"><spring:message code="login.passchanged" text="Your password has been changed. Please sign in with your new password."/></p>
  </c:if>

  <c:url var="loginUrl" value="/j_spring_security_check"/>
  <form method="post" action="${loginUrl}">
    <table class="form">
      <tr>
        <th><label for="j_username"><spring:message code="login.username"/></label></th>
        <td><input type="text" id="j_username" name="j_username" autofocus></td>
      </tr>
      <tr>
        <th><label for="j_password"><spring:message code="login.password"/></label></th>
        <td><input type="password" id="j_password" name="j_password"></td>
      </tr>
      <tr>
        <th></th>
        <td><input type="submit" value="<spring:message code='login.submit'/>"></td>
      </tr>
    </table>
  </form>

  <p><a href="<c:url value='/forgotten-password.html'/>"><spring:message code="login.forgotten"/></a></p>
</div>
</body>
</html>
