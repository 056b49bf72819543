<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A team of a scenario: GET/POST /team/new.html?scenario=<id>, GET /team/edit.html?scenario=<id>&team.id=<id>,
     POST /team/edit.html (TeamController). Model: teamForm (scenario, team), action (GET only),
     roleList (the scenario's roles), plan, selectedDataGroups, success (after a save).
     team.roles is bound by the RoleCollectionEditor from role ids and must not be empty (errors.e3):
     the role boxes are plain checkboxes without Spring's "_team.roles" marker, since the marker
     would bind an empty list, which that check lets through. --%>
<c:set var="scenario" value="${teamForm.scenario}"/>
<c:set var="creating" value="${empty teamForm.team.id}"/>
<h1>
  <c:choose>
    <c:when test="${creating}"><spring:message code="team.new" text="New team"/></c:when>
    <c:otherwise><spring:message code="team.edit" text="Team"/>: <c:out value="${teamForm.team.name}"/></c:otherwise>
  </c:choose>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="team.saved" text="The team has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${creating}"><c:url var="formUrl" value="/team/new.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/team/edit.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="teamForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  <form:hidden path="team.id"/>
  <input type="hidden" name="team.scenarioId" value="<c:out value='${empty teamForm.team.scenarioId ? scenario.id : teamForm.team.scenarioId}'/>">
  <table class="form">
    <tr>
      <th><form:label path="team.name"><spring:message code="admin.team.name" text="Name"/></form:label></th>
      <td><form:input path="team.name" size="50"/></td>
    </tr>
    <tr>
      <th><spring:message code="admin.team.assignTo" text="Assigned roles"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty roleList}">
            <c:forEach var="role" items="${roleList}">
              <c:set var="checked" value="${false}"/>
              <c:forEach var="teamRole" items="${teamForm.team.roles}">
                <c:if test="${not empty teamRole and teamRole.id == role.id}"><c:set var="checked" value="${true}"/></c:if>
              </c:forEach>
              <label>
                <input type="checkbox" name="team.roles" value="<c:out value='${role.id}'/>"<c:if test="${checked}"> checked</c:if>>
                <c:out value="${role.name}"/>
              </label><br>
            </c:forEach>
          </c:when>
          <c:otherwise>
            <c:url var="newRoleUrl" value="/role/new.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
            <spring:message code="team.noRoles" text="This scenario has no roles yet."/>
            <a href="<c:out value='${newRoleUrl}'/>"><spring:message code="role.new" text="New role"/></a>
          </c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><form:label path="team.hideOnDevice"><spring:message code="team.hideOnDevice" text="Hide on devices"/></form:label></th>
      <td><form:checkbox path="team.hideOnDevice"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='scenarioContent.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:url var="listUrl" value="/team/list.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${listUrl}'/>"><spring:message code="team.backToList" text="Back to the teams"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
