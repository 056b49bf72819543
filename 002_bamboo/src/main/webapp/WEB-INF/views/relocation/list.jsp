<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Relocation sites of a scenario (GET /relocation/list.html?scenario=<id>, RelocationController.list).
     Model: relocationForm (scenario), contactTypeList, plan, selectedDataGroups.
     Rows: GET /relocation/api/list?searchCriteria.dependentId=<scenario id> (Relocations.items: id,
     name, address, lastModified).
     Actions: POST /relocation/api/rename.json and copy.json (fromRelocationId, relocation.name),
     delete.json (relocation.id; a site still referenced gives errors.e5; the delete does not look at
     screens that name the site by id). --%>
<c:set var="scenario" value="${relocationForm.scenario}"/>
<h1><spring:message code="relocation.list.title" text="Relocation sites"/></h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:url var="newUrl" value="/relocation/new.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${newUrl}'/>"><spring:message code="relocation.new" text="New relocation site"/></a></p>

<form class="search">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='scenarioContent.search' text='Search'/>">
</form>
<div id="list-errors" class="errors"></div>
<table class="list">
  <thead>
    <tr>
      <th><spring:message code="admin.relocation.name" text="Name"/></th>
      <th><spring:message code="admin.relocation.address" text="Address"/></th>
      <th><spring:message code="scenarioContent.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody id="rows"></tbody>
</table>

<c:url var="listUrl" value="/relocation/api/list"/>
<c:url var="editUrl" value="/relocation/edit.html"/>
<c:url var="apiUrl" value="/relocation/api/"/>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    ScenarioContent.list({
      tbody: 'rows', errors: 'list-errors', search: 'search',
      url: '${listUrl}', params: { 'searchCriteria.dependentId': scenarioId },
      columns: [function (item) { return item.address; }],
      editUrl: function (item) {
        return '${editUrl}?scenario=' + encodeURIComponent(scenarioId) + '&relocation.id=' + encodeURIComponent(item.id);
      },
      entity: 'relocation', fromParam: 'fromRelocationId', extra: { scenario: scenarioId },
      renameUrl: '${apiUrl}rename.json', copyUrl: '${apiUrl}copy.json', deleteUrl: '${apiUrl}delete.json'
    });
  })();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
