<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A role responsibility: GET/POST /role-responsibility/new.html?scenario=<id>&roleResponsibility.parentId=<role id>,
     GET /role-responsibility/edit.html?scenario=<id>&roleResponsibility.id=<id>, POST edit.html
     (RoleResponsibilityController). Model: roleResponsibilityForm (scenario, roleResponsibility with
     parentId and screen), action (GET only), screenList (ReferenceData: code, displayName), and with
     a scenario: plan, selectedDataGroups, role (the parent role), success (after a save).
     Without a scenario the parent is a role template (its responsibilities are made the same way):
     the screen fields then come from the template fragment URL and the page links back to the
     role template. The fields of the chosen screen type come from /screen/get-role-responsibility-screen.html
     (screen.code, parentId = the responsibility, scenario). --%>
<c:set var="scenario" value="${roleResponsibilityForm.scenario}"/>
<c:set var="responsibility" value="${roleResponsibilityForm.roleResponsibility}"/>
<c:set var="creating" value="${empty responsibility.id}"/>
<h1>
  <c:choose>
    <c:when test="${creating}"><spring:message code="roleResponsibility.new" text="New responsibility"/></c:when>
    <c:otherwise><spring:message code="roleResponsibility.edit" text="Responsibility"/>: <c:out value="${responsibility.name}"/></c:otherwise>
  </c:choose>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>
<c:if test="${not empty role}">
  <p><spring:message code="roleResponsibility.role" text="Role"/>: <c:out value="${role.name}"/></p>
</c:if>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="roleResponsibility.saved" text="The responsibility has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${creating}"><c:url var="formUrl" value="/role-responsibility/new.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/role-responsibility/edit.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="roleResponsibilityForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${not empty scenario}">
    <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  </c:if>
  <form:hidden path="roleResponsibility.id"/>
  <form:hidden path="roleResponsibility.parentId"/>
  <input type="hidden" name="roleResponsibility.screen.id" value="<c:out value='${responsibility.screen.id}'/>">
  <table class="form">
    <tr>
      <th><form:label path="roleResponsibility.name"><spring:message code="admin.roleResponsibility.name" text="Name"/></form:label></th>
      <td><form:input path="roleResponsibility.name" size="50"/></td>
    </tr>
    <tr>
      <th><label for="screen-code"><spring:message code="admin.roleResponsibility.screen" text="Screen"/></label></th>
      <td>
        <select id="screen-code" name="roleResponsibility.screen.code">
          <option value=""><spring:message code="scenarioContent.select" text="(choose)"/></option>
          <c:forEach var="screenType" items="${screenList}">
            <option value="<c:out value='${screenType.code}'/>"<c:if test="${screenType.code == responsibility.screen.code}"> selected</c:if>><c:out value="${screenType.displayName}"/></option>
          </c:forEach>
        </select>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><div id="screen-fields"></div></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='scenarioContent.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
<c:choose>
  <c:when test="${not empty scenario}"><c:url var="screenUrl" value="/screen/get-role-responsibility-screen.html"/></c:when>
  <c:otherwise><c:url var="screenUrl" value="/screen/get-role-responsibility-template-screen.html"/></c:otherwise>
</c:choose>
<script>
  ScenarioContent.screenFragment('screen-code', 'screen-fields', '${screenUrl}', {
    parentId: '<spring:message text="${responsibility.id}" htmlEscape="false" javaScriptEscape="true"/>',
    scenario: '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>'
  }, {
    'roleResponsibility.screen.content': '<spring:message text="${responsibility.screen.content}" htmlEscape="false" javaScriptEscape="true"/>',
    'roleResponsibility.screen.referToId': '<spring:message text="${responsibility.screen.referToId}" htmlEscape="false" javaScriptEscape="true"/>'
  });
</script>

<c:choose>
  <c:when test="${not empty scenario}">
    <c:url var="listUrl" value="/role-responsibility/list.html">
      <c:param name="scenario" value="${scenario.id}"/>
      <c:param name="roleResponsibility.parentId" value="${responsibility.parentId}"/>
    </c:url>
    <p><a href="<c:out value='${listUrl}'/>"><spring:message code="roleResponsibility.backToList" text="Back to the responsibilities"/></a></p>
  </c:when>
  <c:when test="${not empty responsibility.parentId}">
    <c:url var="templateUrl" value="/role-template/edit.html"><c:param name="roleTemplate.id" value="${responsibility.parentId}"/></c:url>
    <p><a href="<c:out value='${templateUrl}'/>"><spring:message code="roleResponsibility.backToTemplate" text="Back to the role template"/></a></p>
  </c:when>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
