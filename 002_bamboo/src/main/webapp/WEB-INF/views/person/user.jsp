<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A console user's name and console groups (UserController): GET/POST /user/edit.html?person=<id>.
     Model: timeZoneList, success. Form "userForm": person (PersonEditor: the id loads the stored person with
     its console groups), person.firstName, person.lastName, person.timeZoneId. The console groups are shown
     as they are (this controller has no console-group list or editor; they are changed on the console user
     page); the status defaults to active when it is empty. --%>
<c:set var="person" value="${userForm.person}"/>
<h1><spring:message code="user.edit" text="User"/><c:if test="${not empty person}">: <c:out value="${person.firstName}"/> <c:out value="${person.lastName}"/></c:if></h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="user.saved" text="The user has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${empty person or empty person.id}">
    <p class="errors"><spring:message code="error.recordNotFound.text" text="The record you asked for does not exist or has been deleted."/></p>
  </c:when>
  <c:otherwise>
    <c:url var="formUrl" value="/user/edit.html"/>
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
          <th><form:label path="person.timeZoneId"><spring:message code="sysuser.timeZone" text="Time zone"/></form:label></th>
          <td><form:select path="person.timeZoneId">
                <form:option value=""></form:option>
                <c:if test="${not empty timeZoneList}"><form:options items="${timeZoneList}" itemValue="id" itemLabel="displayName"/></c:if>
              </form:select></td>
        </tr>
        <tr>
          <th><spring:message code="admin.person.consoleGroups" text="Console groups"/></th>
          <td>
            <c:choose>
              <c:when test="${not empty person.consoleGroups}">
                <ul id="console-groups">
                  <c:forEach var="consoleGroup" items="${person.consoleGroups}">
                    <li><c:out value="${consoleGroup.name}"/></li>
                  </c:forEach>
                </ul>
              </c:when>
              <c:otherwise>-</c:otherwise>
            </c:choose>
          </td>
        </tr>
        <tr>
          <th></th>
          <td><input type="submit" value="<spring:message code='user.save' text='Save'/>"></td>
        </tr>
      </table>
    </form:form>
  </c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
