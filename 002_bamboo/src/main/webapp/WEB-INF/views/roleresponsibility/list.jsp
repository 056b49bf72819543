<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Responsibilities of a role (GET /role-responsibility/list.html?scenario=<id>&roleResponsibility.parentId=<role id>,
     RoleResponsibilityController.list), or of a role template (no scenario, the parent is the template).
     Model: roleResponsibilityForm (scenario, roleResponsibility.parentId), screenList, plan, selectedDataGroups,
     role (the role or template, when parentId is given).
     The role is chosen from the scenario's roles (GET /role/api/list).
     Rows: GET /role-responsibility/api/list.json?searchCriteria.dependentId=<role id>
     (RoleResponsibilities.items: id, name, screenType, lastModified).
     Actions: POST /role-responsibility/api/rename.json and copy.json (fromRoleResponsibilityId,
     roleResponsibility.name), delete.json (roleResponsibility.id; a referenced one gives errors.e5). --%>
<c:set var="scenario" value="${roleResponsibilityForm.scenario}"/>
<h1>
  <spring:message code="roleResponsibility.list.title" text="Role responsibilities"/><c:if test="${not empty role}">: <c:out value="${role.name}"/></c:if>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:url var="listPageUrl" value="/role-responsibility/list.html"/>
<form method="get" action="${listPageUrl}">
  <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  <label for="role"><spring:message code="roleResponsibility.role" text="Role"/></label>
  <select id="role" name="roleResponsibility.parentId" onchange="this.form.submit()">
    <option value=""></option>
    <c:if test="${not empty role}">
      <option value="<c:out value='${role.id}'/>" selected><c:out value="${role.name}"/></option>
    </c:if>
  </select>
  <noscript><input type="submit" value="<spring:message code='scenarioContent.show' text='Show'/>"></noscript>
</form>

<c:choose>
  <c:when test="${not empty role}">
    <c:url var="newUrl" value="/role-responsibility/new.html">
      <c:param name="scenario" value="${scenario.id}"/>
      <c:param name="roleResponsibility.parentId" value="${role.id}"/>
    </c:url>
    <p><a href="<c:out value='${newUrl}'/>"><spring:message code="roleResponsibility.new" text="New responsibility"/></a></p>

    <div id="list-errors" class="errors"></div>
    <table class="list">
      <thead>
        <tr>
          <th><spring:message code="admin.roleResponsibility.name" text="Name"/></th>
          <th><spring:message code="admin.roleResponsibility.screen" text="Screen"/></th>
          <th><spring:message code="scenarioContent.lastModified" text="Last modified"/></th>
          <th></th>
        </tr>
      </thead>
      <tbody id="rows"></tbody>
    </table>
  </c:when>
  <c:otherwise>
    <p><spring:message code="roleResponsibility.chooseRole" text="Choose a role to see its responsibilities."/></p>
  </c:otherwise>
</c:choose>

<c:url var="rolesUrl" value="/role/api/list"/>
<c:url var="listUrl" value="/role-responsibility/api/list.json"/>
<c:url var="editUrl" value="/role-responsibility/edit.html"/>
<c:url var="apiUrl" value="/role-responsibility/api/"/>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    var roleId = '<spring:message text="${role.id}" htmlEscape="false" javaScriptEscape="true"/>';
    // a role template (no scenario) is its own only choice
    ScenarioContent.request('GET', '${rolesUrl}', { 'searchCriteria.dependentId': scenarioId }, function (status, data) {
      if (status !== 200 || !data || !scenarioId) {
        return;
      }
      var select = document.getElementById('role');
      (data.items || []).forEach(function (item) {
        if (item.id === roleId) {
          return;
        }
        var option = document.createElement('option');
        option.value = item.id;
        option.textContent = item.name;
        select.appendChild(option);
      });
    });
    if (!roleId) {
      return;
    }
    ScenarioContent.list({
      tbody: 'rows', errors: 'list-errors',
      url: '${listUrl}', params: { 'searchCriteria.dependentId': roleId },
      columns: [function (item) { return item.screenType; }],
      editUrl: function (item) {
        return '${editUrl}?scenario=' + encodeURIComponent(scenarioId) + '&roleResponsibility.id=' + encodeURIComponent(item.id)
            + '&roleResponsibility.parentId=' + encodeURIComponent(roleId);
      },
      entity: 'roleResponsibility', fromParam: 'fromRoleResponsibilityId', extra: { scenario: scenarioId },
      renameUrl: '${apiUrl}rename.json', copyUrl: '${apiUrl}copy.json', deleteUrl: '${apiUrl}delete.json'
    });
  })();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
