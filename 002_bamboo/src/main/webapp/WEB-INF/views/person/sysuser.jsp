<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Console user (SystemUserController): GET /sysuser/edit.html?person=<id>, POST edit.html, POST edit.html
     with action=email_account_details (a new password is generated and emailed; errors.e33 when that fails).
     Model: action, consoleGroupList, timeZoneList (CustomTimeZone: id, displayName), loginSaved (the person
     already has a username), success, emailSuccess.
     Form "userForm": person (PersonEditor: the id loads the stored person), person.firstName, .lastName,
     .email, .statusCode (errors.e1 when empty), .username (saving a username adds or updates the LDAP entry;
     an LDAP error is shown on it), .consoleGroups (ids), .timeZoneId. --%>
<c:set var="person" value="${userForm.person}"/>
<h1><spring:message code="sysuser.edit" text="Console user"/><c:if test="${not empty person}">: <c:out value="${person.firstName}"/> <c:out value="${person.lastName}"/></c:if></h1>
<p><a href="<c:url value='/sysuser/list.html'/>"><spring:message code="sysuser.back" text="Back to the console users"/></a>
  <c:if test="${not empty person and not empty person.id}">
    | <a href="<c:url value='/person/edit.html'><c:param name='person.id' value='${person.id}'/></c:url>"><spring:message code="sysuser.personDetails" text="Person details"/></a>
  </c:if>
</p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="sysuser.saved" text="The console user has been saved."/></p>
</c:if>
<c:if test="${not empty emailSuccess and emailSuccess}">
  <p class="success"><spring:message code="sysuser.emailSent" text="The account details have been emailed."/></p>
</c:if>

<c:choose>
  <c:when test="${empty person or empty person.id}">
    <p class="errors"><spring:message code="error.recordNotFound.text" text="The record you asked for does not exist or has been deleted."/></p>
  </c:when>
  <c:otherwise>
    <c:url var="formUrl" value="/sysuser/edit.html"/>
    <form:form modelAttribute="userForm" method="post" action="${formUrl}">
      <form:errors path="*" element="div" cssClass="errors"/>
      <form:hidden path="person"/>
      <table class="form">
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
          <th><form:label path="person.username"><spring:message code="login.username" text="Username"/></form:label></th>
          <td>
            <c:choose>
              <c:when test="${loginSaved}"><form:input path="person.username" readonly="true"/></c:when>
              <c:otherwise><form:input path="person.username"/>
                <small><spring:message code="sysuser.usernameHint" text="Saving a username lets this person sign in to the console."/></small></c:otherwise>
            </c:choose>
          </td>
        </tr>
        <tr>
          <th><form:label path="person.statusCode"><spring:message code="admin.person.status" text="Status"/></form:label></th>
          <td><form:select path="person.statusCode">
                <form:option value=""></form:option>
                <form:option value="active"><spring:message code="sysuser.status.active" text="Active"/></form:option>
                <form:option value="inactive"><spring:message code="sysuser.status.inactive" text="Inactive"/></form:option>
              </form:select></td>
        </tr>
        <tr>
          <th><spring:message code="admin.person.consoleGroups" text="Console groups"/></th>
          <td>
            <c:choose>
              <c:when test="${not empty consoleGroupList}"><form:checkboxes path="person.consoleGroups" items="${consoleGroupList}" itemValue="id" itemLabel="name" element="div"/></c:when>
              <c:otherwise>-</c:otherwise>
            </c:choose>
          </td>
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
          <td>
            <input type="submit" value="<spring:message code='sysuser.save' text='Save'/>">
            <button type="submit" name="action" value="email_account_details"><spring:message code="sysuser.emailAccountDetails" text="Email account details"/></button>
          </td>
        </tr>
      </table>
    </form:form>
    <p>
      <a href="<c:url value='/sysuser/edit-password.html'><c:param name='person' value='${person.id}'/></c:url>"><spring:message code="sysuser.setPassword" text="Set password"/></a>
      | <a href="<c:url value='/user/edit.html'><c:param name='person' value='${person.id}'/></c:url>"><spring:message code="sysuser.nameAndGroups" text="Name and console groups"/></a>
    </p>
  </c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
