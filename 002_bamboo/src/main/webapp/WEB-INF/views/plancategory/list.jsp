<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Plan categories (GET /plan-category/list.html, PlanCategoryController). No model attributes.
     Rows: GET /plan-category/api/list (searchCriteria.searchField). Rename: fromPlanCategoryId +
     planCategory.name; delete: planCategory.id (refused with errors.e5 while plans use it). --%>
<h1><spring:message code="planCategory.list.title" text="Plan categories"/></h1>
<p><a href="<c:url value='/plan-category/new.html'/>"><spring:message code="planCategory.new" text="New plan category"/></a></p>

<form id="search-form">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='grid.search' text='Search'/>">
</form>
<div id="grid-errors" class="errors"></div>
<table class="list" id="grid">
  <thead>
    <tr>
      <th><spring:message code="planCategory.name" text="Name"/></th>
      <th><spring:message code="planCategory.hasScenario" text="Has scenarios"/></th>
      <th><spring:message code="grid.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/plans-grid.js'/>"></script>
<script>
(function () {
  var editUrl = '<c:url value="/plan-category/edit.html"/>';
  var yes = '<spring:message code="grid.yes" text="Yes" htmlEscape="false" javaScriptEscape="true"/>';
  var no = '<spring:message code="grid.no" text="No" htmlEscape="false" javaScriptEscape="true"/>';
  new PlansGrid({
    table: 'grid', errors: 'grid-errors', search: 'search',
    list: '<c:url value="/plan-category/api/list"/>',
    columns: [
      function (item, grid) { return grid.link(item.name, editUrl + '?' + PlansGrid.encode({planCategory: item.id})); },
      function (item) { return item.hasScenario ? yes : no; },
      function (item) { return PlansGrid.date(item.lastModified); }
    ],
    rename: {url: '<c:url value="/plan-category/api/rename.json"/>',
      params: function (item, name) { return {fromPlanCategoryId: item.id, 'planCategory.name': name}; }},
    remove: {url: '<c:url value="/plan-category/api/delete.json"/>',
      params: function (item) { return {'planCategory.id': item.id}; }},
    messages: <%@ include file="/WEB-INF/views/plan/grid_messages.jspf" %>
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
