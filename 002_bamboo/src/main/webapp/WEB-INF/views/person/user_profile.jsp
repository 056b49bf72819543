<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Your profile (UserProfileController): GET/POST /user-profile/edit.html. Model: timeZoneList, success.
     Form "userForm": person (LoggedInUserEditor: any value stands for the signed-in user), person.firstName,
     person.lastName, person.email (errors.e3, e12 used by another person, e16 invalid), person.timeZoneId. --%>
<h1><spring:message code="menu.yourProfile" text="Your profile"/></h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="profile.saved" text="Your profile has been saved."/></p>
</c:if>

<c:url var="formUrl" value="/user-profile/edit.html"/>
<form:form modelAttribute="userForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="person" value="me">
  <table class="form">
    <tr>
      <th><spring:message code="login.username" text="Username"/></th>
      <td><c:out value="${pageContext.request.remoteUser}"/></td>
    </tr>
    <tr>
      <th><form:label path="person.firstName"><spring:message code="admin.person.firstName" text="First name"/></form:label></th>
      <td><form:input path="person.firstName"/></td>
    </tr>
    <tr>
      <th><form:label path="person.lastName"><spring:message code="admin.person.lastName" text="Last name"/></form:label></th>
      <td><form:input path="person.lastName"/></td>
    </tr>
    <tr>
      <th><form:label path="person.email"><spring:message code="admin.person.email" text="Email"/></form:label></th>
      <td><form:input path="person.email" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="person.timeZoneId"><spring:message code="sysuser.timeZone" text="Time zone"/></form:label></th>
      <td><form:select path="person.timeZoneId">
            <form:option value=""></form:option>
            <c:if test="${not empty timeZoneList}"><form:options items="${timeZoneList}" itemValue="id" itemLabel="displayName"/></c:if>
          </form:select></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='profile.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
<p><a href="<c:url value='/user-profile/edit-password.html'/>"><spring:message code="menu.yourPassword" text="Change your password"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
