<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Activity categories of a scenario (GET /activity-category/list.html?scenario=<id>,
     ActivityCategoryController.list). Model: activityCategoryForm (scenario), plan, selectedDataGroups.
     Rows: GET /activity-category/api/list.json?searchCriteria.dependentId=<scenario id>
     (ActivityCategories.items: id, name, lastModified); each category links to its activities.
     Actions: POST /activity-category/api/rename.json and copy.json (fromActivityCategoryId,
     activityCategory.name), delete.json (activityCategory.id). --%>
<c:set var="scenario" value="${activityCategoryForm.scenario}"/>
<h1><spring:message code="activityCategory.list.title" text="Activity categories"/></h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:url var="newUrl" value="/activity-category/new.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${newUrl}'/>"><spring:message code="activityCategory.new" text="New activity category"/></a></p>

<form class="search">
  <input type="text" id="search" size="30">
  <input type="submit" value="<spring:message code='scenarioContent.search' text='Search'/>">
</form>
<div id="list-errors" class="errors"></div>
<table class="list">
  <thead>
    <tr>
      <th><spring:message code="admin.activityCategory.name" text="Name"/></th>
      <th><spring:message code="scenarioContent.lastModified" text="Last modified"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody id="rows"></tbody>
</table>

<c:url var="listUrl" value="/activity-category/api/list.json"/>
<c:url var="editUrl" value="/activity-category/edit.html"/>
<c:url var="activitiesUrl" value="/activity/list.html"/>
<c:url var="apiUrl" value="/activity-category/api/"/>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    ScenarioContent.list({
      tbody: 'rows', errors: 'list-errors', search: 'search',
      url: '${listUrl}', params: { 'searchCriteria.dependentId': scenarioId },
      editUrl: function (item) {
        return '${editUrl}?scenario=' + encodeURIComponent(scenarioId) + '&activityCategory.id=' + encodeURIComponent(item.id);
      },
      links: [function (item) {
        return { label: '<spring:message code="activityCategory.activities" text="Activities" htmlEscape="false" javaScriptEscape="true"/>',
          href: '${activitiesUrl}?scenario=' + encodeURIComponent(scenarioId) + '&activityCategory=' + encodeURIComponent(item.id) };
      }],
      entity: 'activityCategory', fromParam: 'fromActivityCategoryId', extra: { scenario: scenarioId },
      renameUrl: '${apiUrl}rename.json', copyUrl: '${apiUrl}copy.json', deleteUrl: '${apiUrl}delete.json'
    });
  })();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
