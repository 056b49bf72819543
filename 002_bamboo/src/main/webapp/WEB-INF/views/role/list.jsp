<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Roles of a scenario (GET /role/list.html?scenario=<id>, RoleController.list).
     Model: roleForm (scenario from the ScenarioEditor), plan, selectedDataGroups.
     Rows: GET /role/api/list?searchCriteria.dependentId=<scenario id> (Roles.items: id, name, lastModified).
     Actions: POST /role/api/rename.json and copy.json (fromRoleId, role.name), delete.json (role.id);
     errors come back as 404 with [{errorMessage}] (a role still used elsewhere gives errors.e5). --%>
<c:set var="scenario" value="${roleForm.scenario}"/>
<h1><spring:message code="role.list.title" text="Roles"/></h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:url var="newUrl" value="/role/new.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${newUrl}'/>"><spring:message code="role.new" text="New role"/></a></p>

<form class="search">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='scenarioContent.search' text='Search'/>">
</form>
<div id="list-errors" class="errors"></div>
<table class="list">
  <thead>
    <tr>
      <th><spring:message code="admin.role.name" text="Name"/></th>
      <th><spring:message code="scenarioContent.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody id="rows"></tbody>
</table>

<c:url var="listUrl" value="/role/api/list"/>
<c:url var="editUrl" value="/role/edit.html"/>
<c:url var="responsibilitiesUrl" value="/role-responsibility/list.html"/>
<c:url var="apiUrl" value="/role/api/"/>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    ScenarioContent.list({
      tbody: 'rows', errors: 'list-errors', search: 'search',
      url: '${listUrl}', params: { 'searchCriteria.dependentId': scenarioId },
      editUrl: function (item) {
        return '${editUrl}?scenario=' + encodeURIComponent(scenarioId) + '&role.id=' + encodeURIComponent(item.id);
      },
      links: [function (item) {
        return { label: '<spring:message code="role.responsibilities" text="Responsibilities" htmlEscape="false" javaScriptEscape="true"/>',
          href: '${responsibilitiesUrl}?scenario=' + encodeURIComponent(scenarioId) + '&roleResponsibility.parentId=' + encodeURIComponent(item.id) };
      }],
      entity: 'role', fromParam: 'fromRoleId', extra: { scenario: scenarioId },
      renameUrl: '${apiUrl}rename.json', copyUrl: '${apiUrl}copy.json', deleteUrl: '${apiUrl}delete.json'
    });
  })();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
