<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Console group create / edit (ConsoleGroupController: GET/POST /console-group/new.html,
     GET /console-group/edit.html?consoleGroup.id=, POST /console-group/edit.html).
     Model: consoleGroupForm (consoleGroup: id, code, name, the permission flags, assignTo), action
     (GET only), consoleGroupList (create GET, not used), success (after a save), notAssigned (POST,
     when no one is assigned). The flags become the console users' roles (AuthLogicImpl). --%>
<c:set var="editing" value="${not empty consoleGroupForm.consoleGroup.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="consoleGroup.edit" text="Edit console group"/></c:when>
    <c:otherwise><spring:message code="consoleGroup.new" text="New console group"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="consoleGroup.saved" text="The console group has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/console-group/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/console-group/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="consoleGroupForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <%-- "consoleGroup" is bound before "consoleGroup.*": ConsoleGroupEditor loads the stored group,
         so its code (SYS_ADMIN for the default group) is kept. --%>
    <input type="hidden" name="consoleGroup" value="<c:out value='${consoleGroupForm.consoleGroup.id}'/>">
    <form:hidden path="consoleGroup.id"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="consoleGroup.name"><spring:message code="admin.consoleGroup.name"/></form:label></th>
      <td><form:input path="consoleGroup.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="consoleGroup.permissions" text="Permissions"/></th>
      <td>
        <div><label><form:checkbox path="consoleGroup.read"/> <spring:message code="consoleGroup.read" text="Read"/></label></div>
        <div><label><form:checkbox path="consoleGroup.write"/> <spring:message code="consoleGroup.write" text="Write"/></label></div>
        <div><label><form:checkbox path="consoleGroup.sysAdmin"/> <spring:message code="consoleGroup.sysAdmin" text="System admin"/></label></div>
        <div><label><form:checkbox path="consoleGroup.publish"/> <spring:message code="consoleGroup.publish" text="Publish"/></label></div>
        <div><label><form:checkbox path="consoleGroup.report"/> <spring:message code="consoleGroup.report" text="Report"/></label></div>
        <div><label><form:checkbox path="consoleGroup.manageDataGroup"/> <spring:message code="consoleGroup.manageDataGroup" text="Manage data groups"/></label></div>
        <div><label><form:checkbox path="consoleGroup.sendMessage"/> <spring:message code="consoleGroup.sendMessage" text="Send messages"/></label></div>
        <div><label><form:checkbox path="consoleGroup.locateMyTeam"/> <spring:message code="consoleGroup.locateMyTeam" text="Locate My Team"/></label></div>
        <div><label><form:checkbox path="consoleGroup.locateMyPeople"/> <spring:message code="consoleGroup.locateMyPeople" text="Locate My People"/></label></div>
        <div><label><form:checkbox path="consoleGroup.emergencyPing"/> <spring:message code="consoleGroup.emergencyPing" text="Emergency ping"/></label></div>
        <div><label><form:checkbox path="consoleGroup.myAlertButton"/> <spring:message code="consoleGroup.myAlertButton" text="My Alert Button"/></label></div>
        <div><label><form:checkbox path="consoleGroup.touchBase"/> <spring:message code="consoleGroup.touchBase" text="Touch Base"/></label></div>
        <div><label><form:checkbox path="consoleGroup.flexibleHomeScreen"/> <spring:message code="consoleGroup.flexibleHomeScreen" text="Flexible home screen"/></label></div>
      </td>
    </tr>
    <tr>
      <th><spring:message code="organisation.assignTo" text="People assigned"/></th>
      <td>
        <c:set var="assignPath" value="consoleGroup.assignTo"/>
        <c:set var="assignedPeople" value="${consoleGroupForm.consoleGroup.assignTo}"/>
        <%@ include file="/WEB-INF/views/common/organisation_people.jspf" %>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='form.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<p><a href="<c:url value='/console-group/list.html'/>"><spring:message code="consoleGroup.back" text="Back to the console groups"/></a></p>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>Organisation.people('assign-to');</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
