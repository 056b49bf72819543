<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- General content (GET /procedure/list.html, ProcedureController). No model attributes.
     Rows: GET /procedure/api/list.json (searchCriteria.searchField). Copy and rename: fromProcedureId +
     procedure.name; delete: procedure.id. Records outside the user's data groups answer 403. --%>
<h1><spring:message code="procedure.list.title" text="General content"/></h1>
<p><a href="<c:url value='/procedure/new.html'/>"><spring:message code="procedure.new" text="New general content"/></a></p>

<form id="search-form">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='grid.search' text='Search'/>">
</form>
<div id="grid-errors" class="errors"></div>
<table class="list" id="grid">
  <thead>
    <tr>
      <th><spring:message code="admin.procedure.name" text="Name"/></th>
      <th><spring:message code="admin.procedure.dataGroups" text="Data groups"/></th>
      <th><spring:message code="grid.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/plans-grid.js'/>"></script>
<script>
(function () {
  var editUrl = '<c:url value="/procedure/edit.html"/>';
  new PlansGrid({
    table: 'grid', errors: 'grid-errors', search: 'search',
    list: '<c:url value="/procedure/api/list.json"/>',
    columns: [
      function (item, grid) { return grid.link(item.name, editUrl + '?' + PlansGrid.encode({'procedure.id': item.id})); },
      function (item) { return PlansGrid.names(item.dataGroups); },
      function (item) { return PlansGrid.date(item.lastModified); }
    ],
    copy: {url: '<c:url value="/procedure/api/copy.json"/>',
      params: function (item, name) { return {fromProcedureId: item.id, 'procedure.name': name}; }},
    rename: {url: '<c:url value="/procedure/api/rename.json"/>',
      params: function (item, name) { return {fromProcedureId: item.id, 'procedure.name': name}; }},
    remove: {url: '<c:url value="/procedure/api/delete.json"/>',
      params: function (item) { return {'procedure.id': item.id}; }},
    messages: <%@ include file="/WEB-INF/views/plan/grid_messages.jspf" %>
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
