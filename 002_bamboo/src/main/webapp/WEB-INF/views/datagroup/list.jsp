<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Data groups (GET /data-group/list.html, DataGroupController; system admins and data group
     managers). Model: dataGroupForm (unused here). Rows come from GET /data-group/api/list.json
     (searchCriteria.searchField). Rename posts fromDataGroupId + dataGroup.name to
     /data-group/api/rename.json (errors.e45 for a name in use); delete posts dataGroup.id to
     /data-group/api/delete.json (errors.e5 while a record is still in the group). The edit page is
     /data-group/edit.html?dataGroup.id=<id>. --%>
<h1><spring:message code="dataGroup.list.title" text="Data groups"/></h1>

<p><a href="<c:url value='/data-group/new.html'/>"><spring:message code="dataGroup.new" text="New data group"/></a></p>

<form id="dataGroups-search" method="get" action="<c:url value='/data-group/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="dataGroups-messages"></div>
<table id="dataGroups" class="list"
    data-list-url="<c:url value='/data-group/api/list.json'/>"
    data-edit-url="<c:url value='/data-group/edit.html'/>"
    data-rename-url="<c:url value='/data-group/api/rename.json'/>"
    data-delete-url="<c:url value='/data-group/api/delete.json'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.dataGroup.name"/></th>
      <th><spring:message code="dataGroup.read" text="Read"/></th>
      <th><spring:message code="dataGroup.write" text="Write"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
Organisation.list({
  table: 'dataGroups',
  columns: ['name', 'read', 'write'],
  editParam: 'dataGroup.id',
  renameParams: function (item, name) { return { fromDataGroupId: item.id, 'dataGroup.name': name }; },
  deleteParams: function (item) { return { 'dataGroup.id': item.id }; }
});
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
