<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A role of a scenario: GET/POST /role/new.html?scenario=<id>, GET /role/edit.html?scenario=<id>&role.id=<id>,
     POST /role/edit.html (RoleController). Model: roleForm (scenario, role, roleTemplateId), action
     (GET only), roleTemplateList (new), plan, selectedDataGroups, success (after a save).
     A new role made from a role template gets a copy of the template's responsibilities. --%>
<c:set var="scenario" value="${roleForm.scenario}"/>
<c:set var="creating" value="${empty roleForm.role.id}"/>
<h1>
  <c:choose>
    <c:when test="${creating}"><spring:message code="role.new" text="New role"/></c:when>
    <c:otherwise><spring:message code="role.edit" text="Role"/>: <c:out value="${roleForm.role.name}"/></c:otherwise>
  </c:choose>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="role.saved" text="The role has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${creating}"><c:url var="formUrl" value="/role/new.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/role/edit.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="roleForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  <form:hidden path="role.id"/>
  <input type="hidden" name="role.scenarioId" value="<c:out value='${empty roleForm.role.scenarioId ? scenario.id : roleForm.role.scenarioId}'/>">
  <table class="form">
    <tr>
      <th><form:label path="role.name"><spring:message code="admin.role.name" text="Name"/></form:label></th>
      <td><form:input path="role.name" size="50"/></td>
    </tr>
    <c:if test="${creating}">
      <tr>
        <th><form:label path="roleTemplateId"><spring:message code="role.roleTemplate" text="Role template"/></form:label></th>
        <td>
          <form:select path="roleTemplateId">
            <form:option value=""><spring:message code="role.noTemplate" text="(none: start with no responsibilities)"/></form:option>
            <c:if test="${not empty roleTemplateList}">
              <form:options items="${roleTemplateList}" itemValue="id" itemLabel="name"/>
            </c:if>
          </form:select>
        </td>
      </tr>
    </c:if>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='scenarioContent.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:if test="${not creating}">
  <c:url var="responsibilitiesUrl" value="/role-responsibility/list.html">
    <c:param name="scenario" value="${scenario.id}"/>
    <c:param name="roleResponsibility.parentId" value="${roleForm.role.id}"/>
  </c:url>
  <p><a href="<c:out value='${responsibilitiesUrl}'/>"><spring:message code="role.responsibilities" text="Responsibilities"/></a></p>
</c:if>
<c:url var="listUrl" value="/role/list.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${listUrl}'/>"><spring:message code="role.backToList" text="Back to the roles"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
