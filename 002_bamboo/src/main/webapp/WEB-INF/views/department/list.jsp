<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Departments (GET /department/list.html, DepartmentController). Model: currentPage, departmentForm.
     Rows come from GET /department/api/list (searchCriteria.searchField). A department is created or
     edited on its page (/department/new.html, /department/edit.html?id=) or in a dialog loaded from
     /department/api/new.html and /department/api/edit.html?departmentId= and saved through
     /department/api/save.json. Rename posts fromDepartmentId, department.id and department.name to
     /department/api/rename.json; delete posts department.id to /department/api/delete.json
     (errors.e5 while a person still uses it; 403 outside the user's data groups). --%>
<h1><spring:message code="department.list.title" text="Departments"/></h1>

<p>
  <a href="<c:url value='/department/new.html'/>"><spring:message code="department.new" text="New department"/></a>
  <button type="button" id="department-new-dialog" data-url="<c:url value='/department/api/new.html'/>"><spring:message code="department.newDialog" text="New department (quick)"/></button>
</p>

<form id="departments-search" method="get" action="<c:url value='/department/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="departments-messages"></div>
<table id="departments" class="list"
    data-list-url="<c:url value='/department/api/list'/>"
    data-edit-url="<c:url value='/department/edit.html'/>"
    data-dialog-edit-url="<c:url value='/department/api/edit.html'/>"
    data-rename-url="<c:url value='/department/api/rename.json'/>"
    data-delete-url="<c:url value='/department/api/delete.json'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.department.name"/></th>
      <th><spring:message code="organisation.dataGroups" text="Data groups"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<dialog id="department-dialog"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>></dialog>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
(function () {
  var list;
  var dialog = Organisation.dialog('department-dialog', function () {
    list.show([document.getElementById('departments').dataset.labelSaved], 'success');
    list.reload();
  });
  list = Organisation.list({
    table: 'departments',
    columns: ['name', function (item) { return (item.dataGroups || []).map(function (g) { return g.name; }).join(', '); }],
    editParam: 'id',
    dialog: dialog,
    dialogParam: 'departmentId',
    renameParams: function (item, name) { return { fromDepartmentId: item.id, 'department.id': item.id, 'department.name': name }; },
    deleteParams: function (item) { return { 'department.id': item.id }; }
  });
  document.getElementById('department-new-dialog').addEventListener('click', function () {
    dialog.open(this.dataset.url);
  });
}());
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
