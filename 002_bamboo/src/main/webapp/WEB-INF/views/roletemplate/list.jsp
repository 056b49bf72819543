<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Role templates (GET /role-template/list.html, RoleTemplateController). No model attributes.
     Rows: GET /role-template/api/list (searchCriteria.searchField). Copy and rename:
     fromRoleTemplateId + roleTemplate.name; delete: roleTemplate.id. --%>
<h1><spring:message code="roleTemplate.list.title" text="Role templates"/></h1>
<p><a href="<c:url value='/role-template/new.html'/>"><spring:message code="roleTemplate.new" text="New role template"/></a></p>

<form id="search-form">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='grid.search' text='Search'/>">
</form>
<div id="grid-errors" class="errors"></div>
<table class="list" id="grid">
  <thead>
    <tr>
      <th><spring:message code="admin.roleTemplate.name" text="Name"/></th>
      <th><spring:message code="grid.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/plans-grid.js'/>"></script>
<script>
(function () {
  var editUrl = '<c:url value="/role-template/edit.html"/>';
  new PlansGrid({
    table: 'grid', errors: 'grid-errors', search: 'search',
    list: '<c:url value="/role-template/api/list"/>',
    columns: [
      function (item, grid) { return grid.link(item.name, editUrl + '?' + PlansGrid.encode({'roleTemplate.id': item.id})); },
      function (item) { return PlansGrid.date(item.lastModified); }
    ],
    copy: {url: '<c:url value="/role-template/api/copy.json"/>',
      params: function (item, name) { return {fromRoleTemplateId: item.id, 'roleTemplate.name': name}; }},
    rename: {url: '<c:url value="/role-template/api/rename.json"/>',
      params: function (item, name) { return {fromRoleTemplateId: item.id, 'roleTemplate.name': name}; }},
    remove: {url: '<c:url value="/role-template/api/delete.json"/>',
      params: function (item) { return {'roleTemplate.id': item.id}; }},
    messages: <%@ include file="/WEB-INF/views/plan/grid_messages.jspf" %>
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
