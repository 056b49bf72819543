<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Plans (GET /plan/list.html) and plan templates (GET /plan-template/list.html), PlanController.
     Model: planTemplate (true on the template list), planCategoryList, thirdPartyList, dataGroupList.
     Rows: GET /plan/api/list.json or /plan-template/api/list.json (searchCriteria.searchField,
     searchCriteria.template). Copy: fromPlanId + plan.name; rename: fromPlanId + plan.id + plan.name
     (the template rename looks the plan up by plan.id); delete: plan.id. --%>
<c:set var="isTemplate" value="${not empty planTemplate and planTemplate}"/>
<c:set var="base" value="${isTemplate ? '/plan-template' : '/plan'}"/>
<c:choose>
  <c:when test="${isTemplate}">
    <h1><spring:message code="plan.templates.title" text="Plan templates"/></h1>
    <p><a href="<c:url value='/plan-template/new.html'/>"><spring:message code="plan.templates.new" text="New plan template"/></a></p>
  </c:when>
  <c:otherwise>
    <h1><spring:message code="plan.list.title" text="Plans"/></h1>
    <p>
      <a href="<c:url value='/plan/new.html'/>"><spring:message code="plan.list.new" text="New plan"/></a>
      | <a href="<c:url value='/plan/new-from-template.html'/>"><spring:message code="plan.list.newFromTemplate" text="New plan from a template"/></a>
    </p>
  </c:otherwise>
</c:choose>

<form id="search-form">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='grid.search' text='Search'/>">
</form>
<div id="grid-errors" class="errors"></div>
<table class="list" id="grid">
  <thead>
    <tr>
      <th><spring:message code="admin.plan.name" text="Name"/></th>
      <th><spring:message code="admin.plan.category" text="Category"/></th>
      <c:if test="${not isTemplate}"><th><spring:message code="admin.plan.dataGroups" text="Data groups"/></th></c:if>
      <th><spring:message code="grid.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/plans-grid.js'/>"></script>
<script>
(function () {
  var isTemplate = ${isTemplate};
  var editUrl = '<c:url value="${base}/edit.html"/>';
  var exportUrl = '<c:url value="/plan/export.html"/>';
  var exportAll = '&exportShowGeneralContent=true&exportShowEmergencyContacts=true&exportShowRoles=true'
      + '&exportShowRolePositionAssignment=true&exportShowCallTree=true&exportShowTeamMembers=true'
      + '&exportShowActivityCategories=true&exportShowRelocation=true&exportShowInternalKeyContacts=true'
      + '&exportShowThirdPartyContacts=true';
  var columns = [
    function (item, grid) { return grid.link(item.name, editUrl + '?' + PlansGrid.encode({'plan.id': item.id})); },
    function (item) { return item.categoryName || (item.category && item.category.name); }
  ];
  if (!isTemplate) {
    columns.push(function (item) { return PlansGrid.names(item.dataGroups); });
  }
  columns.push(function (item) { return PlansGrid.date(item.lastModified); });
  new PlansGrid({
    table: 'grid', errors: 'grid-errors', search: 'search',
    list: '<c:url value="${base}/api/list.json"/>',
    listParams: {'searchCriteria.template': isTemplate},
    columns: columns,
    links: function (item, grid) {
      return isTemplate ? [] : [grid.link('<spring:message code="plan.export" text="Export PDF" htmlEscape="false" javaScriptEscape="true"/>',
          exportUrl + '?' + PlansGrid.encode({'plan.id': item.id}) + exportAll)];
    },
    copy: {url: '<c:url value="${base}/api/copy.json"/>',
      params: function (item, name) { return {fromPlanId: item.id, 'plan.name': name}; }},
    rename: {url: '<c:url value="${base}/api/rename.json"/>',
      params: function (item, name) { return {fromPlanId: item.id, 'plan.id': item.id, 'plan.name': name}; }},
    remove: {url: '<c:url value="${base}/api/delete.json"/>',
      params: function (item) { return {'plan.id': item.id}; }},
    messages: <%@ include file="/WEB-INF/views/plan/grid_messages.jspf" %>
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
