<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Offices (GET /office/list.html, OfficeController). Model: officeForm (unused here).
     Rows come from GET /office/api/list (searchCriteria.searchField searches name and address);
     rename posts fromOfficeId + office.name to /office/api/rename.json, delete posts office.id to
     /office/api/delete.json (errors.e5 while a person still uses the office; 403 outside the
     user's data groups). The edit page is /office/edit.html?office=<id>. --%>
<h1><spring:message code="office.list.title" text="Offices"/></h1>

<p><a href="<c:url value='/office/new.html'/>"><spring:message code="office.new" text="New office"/></a></p>

<form id="offices-search" method="get" action="<c:url value='/office/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="offices-messages"></div>
<table id="offices" class="list"
    data-list-url="<c:url value='/office/api/list'/>"
    data-edit-url="<c:url value='/office/edit.html'/>"
    data-rename-url="<c:url value='/office/api/rename.json'/>"
    data-delete-url="<c:url value='/office/api/delete.json'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.office.name"/></th>
      <th><spring:message code="admin.office.address"/></th>
      <th><spring:message code="admin.office.latitude"/></th>
      <th><spring:message code="admin.office.longitude"/></th>
      <th><spring:message code="office.status" text="Status"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
Organisation.list({
  table: 'offices',
  columns: ['name', 'address', 'latitude', 'longitude', 'statusCode'],
  editParam: 'office',
  renameParams: function (item, name) { return { fromOfficeId: item.id, 'office.name': name }; },
  deleteParams: function (item) { return { 'office.id': item.id }; }
});
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
