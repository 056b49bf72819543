<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Positions (GET /position/list.html, PositionController). Model: positionForm (unused here).
     Rows come from GET /position/api/list.json (searchCriteria.searchField); a row whose "action" is
     actionButtonViewOnly cannot be changed by this user. Rename posts fromPositionId + position.name
     to /position/api/rename.json; delete posts position.id to /position/api/delete.json (errors.e5
     while another position reports to it or a plan role uses it). The edit page is
     /position/edit.html?position.id=<id>. --%>
<h1><spring:message code="position.list.title" text="Positions"/></h1>

<p><a href="<c:url value='/position/new.html'/>"><spring:message code="position.new" text="New position"/></a></p>

<form id="positions-search" method="get" action="<c:url value='/position/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="positions-messages"></div>
<table id="positions" class="list"
    data-list-url="<c:url value='/position/api/list.json'/>"
    data-edit-url="<c:url value='/position/edit.html'/>"
    data-rename-url="<c:url value='/position/api/rename.json'/>"
    data-delete-url="<c:url value='/position/api/delete.json'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.position.name"/></th>
      <th><spring:message code="position.reportsTo" text="Reports to"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
Organisation.list({
  table: 'positions',
  columns: ['name', 'reportsToName'],
  editParam: 'position.id',
  canChange: function (item) { return item.action !== 'actionButtonViewOnly'; },
  renameParams: function (item, name) { return { fromPositionId: item.id, 'position.name': name }; },
  deleteParams: function (item) { return { 'position.id': item.id }; }
});
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
