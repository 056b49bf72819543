<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Titles (GET /title/list.html, TitleController). Model: currentPage, titleForm.
     Rows come from GET /title/api/list (searchCriteria.searchField). A title is created or
     edited on its page (/title/new.html, /title/edit.html?id=) or in a dialog loaded from
     /title/api/new.html and /title/api/edit.html?titleId= and saved through
     /title/api/save.json. Rename posts fromTitleId, title.id and title.name to
     /title/api/rename.json; delete posts title.id to /title/api/delete.json
     (errors.e5 while a person still uses it; 403 outside the user's data groups). --%>
<h1><spring:message code="title.list.title" text="Titles"/></h1>

<p>
  <a href="<c:url value='/title/new.html'/>"><spring:message code="title.new" text="New title"/></a>
  <button type="button" id="title-new-dialog" data-url="<c:url value='/title/api/new.html'/>"><spring:message code="title.newDialog" text="New title (quick)"/></button>
</p>

<form id="titles-search" method="get" action="<c:url value='/title/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="titles-messages"></div>
<table id="titles" class="list"
    data-list-url="<c:url value='/title/api/list'/>"
    data-edit-url="<c:url value='/title/edit.html'/>"
    data-dialog-edit-url="<c:url value='/title/api/edit.html'/>"
    data-rename-url="<c:url value='/title/api/rename.json'/>"
    data-delete-url="<c:url value='/title/api/delete.json'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.title.name"/></th>
      <th><spring:message code="organisation.dataGroups" text="Data groups"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<dialog id="title-dialog"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>></dialog>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
(function () {
  var list;
  var dialog = Organisation.dialog('title-dialog', function () {
    list.show([document.getElementById('titles').dataset.labelSaved], 'success');
    list.reload();
  });
  list = Organisation.list({
    table: 'titles',
    columns: ['name', function (item) { return (item.dataGroups || []).map(function (g) { return g.name; }).join(', '); }],
    editParam: 'id',
    dialog: dialog,
    dialogParam: 'titleId',
    renameParams: function (item, name) { return { fromTitleId: item.id, 'title.id': item.id, 'title.name': name }; },
    deleteParams: function (item) { return { 'title.id': item.id }; }
  });
  document.getElementById('title-new-dialog').addEventListener('click', function () {
    dialog.open(this.dataset.url);
  });
}());
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
