<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Set a console user's password (SystemUserController): GET/POST /sysuser/edit-password.html?person=<id>.
     Model: action, success. Form "userForm": person (PersonEditor), newPassword, verifyNewPassword
     (errors.e3 when empty, errors.e10 when they differ; an LDAP error is shown on newPassword). --%>
<c:set var="person" value="${userForm.person}"/>
<h1><spring:message code="sysuser.setPassword" text="Set password"/><c:if test="${not empty person}">: <c:out value="${person.firstName}"/> <c:out value="${person.lastName}"/></c:if></h1>
<c:if test="${not empty person and not empty person.id}">
  <p><a href="<c:url value='/sysuser/edit.html'><c:param name='person' value='${person.id}'/></c:url>"><spring:message code="sysuser.backToUser" text="Back to the console user"/></a></p>
</c:if>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="password.changed" text="The password has been changed."/></p>
</c:if>

<c:choose>
  <c:when test="${empty person or empty person.id}">
    <p class="errors"><spring:message code="error.recordNotFound.text" text="The record you asked for does not exist or has been deleted."/></p>
  </c:when>
  <c:otherwise>
    <c:url var="formUrl" value="/sysuser/edit-password.html"/>
    <form:form modelAttribute="userForm" method="post" action="${formUrl}">
      <form:errors path="*" element="div" cssClass="errors"/>
      <form:hidden path="person"/>
      <table class="form">
        <tr>
          <th><spring:message code="login.username" text="Username"/></th>
          <td><c:out value="${person.username}"/></td>
        </tr>
        <tr>
          <th><form:label path="newPassword"><spring:message code="admin.person.newPassword" text="New password"/></form:label></th>
          <td><form:password path="newPassword"/></td>
        </tr>
        <tr>
          <th><form:label path="verifyNewPassword"><spring:message code="admin.person.verifyNewPassword" text="Confirm new password"/></form:label></th>
          <td><form:password path="verifyNewPassword"/></td>
        </tr>
        <tr>
          <th></th>
          <td><input type="submit" value="<spring:message code='password.submit' text='Change password'/>"></td>
        </tr>
      </table>
    </form:form>
  </c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
