<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Reference data (GET /referencedata/list.html, ReferenceDataController; system admins): the code
     lists (screens, contact types, client types, IDD prefixes, bulk-send types, ...).
     Model: referenceDataForm (unused here). Rows come from GET /referencedata/api/list.json
     (searchCriteria.searchField); delete posts referenceData.id to /referencedata/api/delete.json
     (answers the deleted record). The edit page is /referencedata/edit.html?id=<id>. --%>
<h1><spring:message code="referenceData.list.title" text="Reference data"/></h1>

<p><a href="<c:url value='/referencedata/new.html'/>"><spring:message code="referenceData.new" text="New reference data"/></a></p>

<form id="referenceData-search" method="get" action="<c:url value='/referencedata/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="referenceData-messages"></div>
<table id="referenceData" class="list"
    data-list-url="<c:url value='/referencedata/api/list.json'/>"
    data-edit-url="<c:url value='/referencedata/edit.html'/>"
    data-delete-url="<c:url value='/referencedata/api/delete.json'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.referenceData.displayName"/></th>
      <th><spring:message code="admin.referenceData.categoryCode"/></th>
      <th><spring:message code="referenceData.code" text="Code"/></th>
      <th><spring:message code="referenceData.value" text="Value"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
Organisation.list({
  table: 'referenceData',
  columns: ['displayName', 'categoryCode', 'code', 'value'],
  editParam: 'id',
  deleteParams: function (item) { return { 'referenceData.id': item.id }; }
});
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
