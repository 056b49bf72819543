<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- BlackBerry Enterprise Servers (GET /bes/list.html, BesController; system admins): where BlackBerry
     push notifications are posted. Model: besForm (unused here). Rows come from GET /bes/api/list
     (searchCriteria.searchField). Rename posts fromBesId + bes.name to /bes/api/rename.json; delete
     posts bes.id to /bes/api/delete.json. The edit page is /bes/edit.html?id=<id>. --%>
<h1><spring:message code="bes.list.title" text="BlackBerry Enterprise Servers"/></h1>

<p><a href="<c:url value='/bes/new.html'/>"><spring:message code="bes.new" text="New BES server"/></a></p>

<form id="bess-search" method="get" action="<c:url value='/bes/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="bess-messages"></div>
<table id="bess" class="list"
    data-list-url="<c:url value='/bes/api/list'/>"
    data-edit-url="<c:url value='/bes/edit.html'/>"
    data-rename-url="<c:url value='/bes/api/rename.json'/>"
    data-delete-url="<c:url value='/bes/api/delete.json'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.bes.name"/></th>
      <th><spring:message code="bes.domain" text="Domain"/></th>
      <th><spring:message code="bes.ipAddress" text="IP address"/></th>
      <th><spring:message code="bes.port" text="Port"/></th>
      <th><spring:message code="bes.encrypted" text="Encrypted (HTTPS)"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
Organisation.list({
  table: 'bess',
  columns: ['name', 'domain', 'ipAddress', 'port', 'encrypted'],
  editParam: 'id',
  renameParams: function (item, name) { return { fromBesId: item.id, 'bes.name': name }; },
  deleteParams: function (item) { return { 'bes.id': item.id }; }
});
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
