<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Change your own password (UserProfileController): GET/POST /user-profile/edit-password.html. Model: success.
     Form "userForm": person (LoggedInUserEditor: the signed-in user, whose username is used), currentPassword,
     newPassword, verifyNewPassword (errors.e3, errors.e10; an LDAP error, e.g. a wrong current password, is
     shown on newPassword). --%>
<h1><spring:message code="menu.yourPassword" text="Change your password"/></h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="password.changed" text="The password has been changed."/></p>
</c:if>

<c:url var="formUrl" value="/user-profile/edit-password.html"/>
<form:form modelAttribute="userForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="person" value="me">
  <table class="form">
    <tr>
      <th><spring:message code="login.username" text="Username"/></th>
      <td><c:out value="${pageContext.request.remoteUser}"/></td>
    </tr>
    <tr>
      <th><form:label path="currentPassword"><spring:message code="admin.person.currentPassword" text="Current password"/></form:label></th>
      <td><form:password path="currentPassword"/></td>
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
<p><a href="<c:url value='/user-profile/edit.html'/>"><spring:message code="menu.yourProfile" text="Your profile"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
