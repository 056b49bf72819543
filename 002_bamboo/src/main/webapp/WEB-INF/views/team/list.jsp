<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Teams of a scenario (GET /team/list.html?scenario=<id>, TeamController.list).
     Model: teamForm (scenario), roleList, plan, selectedDataGroups.
     Rows: GET /team/api/list?searchCriteria.dependentId=<scenario id> (Teams.items: id, name, lastModified).
     Actions: POST /team/api/rename.json and copy.json (fromTeamId, team.name), delete.json (team.id);
     a team still named by a screen (or otherwise referenced) is not deleted (errors.e5). --%>
<c:set var="scenario" value="${teamForm.scenario}"/>
<h1><spring:message code="team.list.title" text="Teams"/></h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:url var="newUrl" value="/team/new.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${newUrl}'/>"><spring:message code="team.new" text="New team"/></a></p>

<form class="search">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='scenarioContent.search' text='Search'/>">
</form>
<div id="list-errors" class="errors"></div>
<table class="list">
  <thead>
    <tr>
      <th><spring:message code="admin.team.name" text="Name"/></th>
      <th><spring:message code="scenarioContent.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody id="rows"></tbody>
</table>

<c:url var="listUrl" value="/team/api/list"/>
<c:url var="editUrl" value="/team/edit.html"/>
<c:url var="apiUrl" value="/team/api/"/>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    ScenarioContent.list({
      tbody: 'rows', errors: 'list-errors', search: 'search',
      url: '${listUrl}', params: { 'searchCriteria.dependentId': scenarioId },
      editUrl: function (item) {
        return '${editUrl}?scenario=' + encodeURIComponent(scenarioId) + '&team.id=' + encodeURIComponent(item.id);
      },
      entity: 'team', fromParam: 'fromTeamId', extra: { scenario: scenarioId },
      renameUrl: '${apiUrl}rename.json', copyUrl: '${apiUrl}copy.json', deleteUrl: '${apiUrl}delete.json'
    });
  })();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
