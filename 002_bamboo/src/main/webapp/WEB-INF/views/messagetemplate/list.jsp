<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Message templates (GET /message-template/list.html, MessageTemplateController). No model
     attributes. Rows: GET /message-template/api/list.json (searchCriteria.searchField). Copy and
     rename: fromMessageTemplateId + messageTemplate.name; delete: messageTemplate.id. --%>
<h1><spring:message code="messageTemplate.list.title" text="Message templates"/></h1>
<p><a href="<c:url value='/message-template/new.html'/>"><spring:message code="messageTemplate.new" text="New message template"/></a></p>

<form id="search-form">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='grid.search' text='Search'/>">
</form>
<div id="grid-errors" class="errors"></div>
<table class="list" id="grid">
  <thead>
    <tr>
      <th><spring:message code="admin.messageTemplate.name" text="Name"/></th>
      <th><spring:message code="admin.messageTemplate.type" text="Type"/></th>
      <th><spring:message code="messageTemplate.dataGroups" text="Data groups"/></th>
      <th><spring:message code="grid.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/plans-grid.js'/>"></script>
<script>
(function () {
  var editUrl = '<c:url value="/message-template/edit.html"/>';
  new PlansGrid({
    table: 'grid', errors: 'grid-errors', search: 'search',
    list: '<c:url value="/message-template/api/list.json"/>',
    columns: [
      function (item, grid) { return grid.link(item.name, editUrl + '?' + PlansGrid.encode({'messageTemplate.id': item.id})); },
      function (item) { return item.type; },
      function (item) { return PlansGrid.names(item.dataGroups); },
      function (item) { return PlansGrid.date(item.lastModified); }
    ],
    copy: {url: '<c:url value="/message-template/api/copy.json"/>',
      params: function (item, name) { return {fromMessageTemplateId: item.id, 'messageTemplate.name': name}; }},
    rename: {url: '<c:url value="/message-template/api/rename.json"/>',
      params: function (item, name) { return {fromMessageTemplateId: item.id, 'messageTemplate.name': name}; }},
    remove: {url: '<c:url value="/message-template/api/delete.json"/>',
      params: function (item) { return {'messageTemplate.id': item.id}; }},
    messages: <%@ include file="/WEB-INF/views/plan/grid_messages.jspf" %>
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
