<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Activities of an activity category (GET /activity/list.html?scenario=<id>&activityCategory=<id>,
     ActivityController.list). Model: activityForm (scenario, activityCategory from the
     ActivityCategoryEditor), plan, selectedDataGroups, screenList.
     The category is chosen from the scenario's categories (GET /activity-category/api/list.json).
     Rows: GET /activity/api/list.json?searchCriteria.dependentId=<category id> (Activities.items:
     id, name, screenName, lastModified).
     Actions: POST /activity/api/rename.json and copy.json (fromActivityId, activity.name),
     delete.json (activity.id; a referenced activity gives errors.e5). --%>
<c:set var="scenario" value="${activityForm.scenario}"/>
<c:set var="category" value="${activityForm.activityCategory}"/>
<h1>
  <spring:message code="activity.list.title" text="Activities"/><c:if test="${not empty category}">: <c:out value="${category.name}"/></c:if>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:url var="listPageUrl" value="/activity/list.html"/>
<form method="get" action="${listPageUrl}">
  <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  <label for="activityCategory"><spring:message code="activity.category" text="Activity category"/></label>
  <select id="activityCategory" name="activityCategory" onchange="this.form.submit()">
    <option value=""></option>
    <c:if test="${not empty category}">
      <option value="<c:out value='${category.id}'/>" selected><c:out value="${category.name}"/></option>
    </c:if>
  </select>
  <noscript><input type="submit" value="<spring:message code='scenarioContent.show' text='Show'/>"></noscript>
  <c:url var="newCategoryUrl" value="/activity-category/new.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
  <a href="<c:out value='${newCategoryUrl}'/>"><spring:message code="activityCategory.new" text="New activity category"/></a>
</form>

<c:choose>
  <c:when test="${not empty category}">
    <c:url var="newUrl" value="/activity/new.html">
      <c:param name="scenario" value="${scenario.id}"/>
      <c:param name="activityCategory" value="${category.id}"/>
    </c:url>
    <p><a href="<c:out value='${newUrl}'/>"><spring:message code="activity.new" text="New activity"/></a></p>

    <form class="search">
      <input type="text" id="search" size="30">
      <input type="submit" value="<spring:message code='scenarioContent.search' text='Search'/>">
    </form>
    <div id="list-errors" class="errors"></div>
    <table class="list">
      <thead>
        <tr>
          <th><spring:message code="admin.activity.name" text="Name"/></th>
          <th><spring:message code="admin.screen.screen" text="Screen"/></th>
          <th><spring:message code="scenarioContent.lastModified" text="Last modified"/></th>
          <th></th>
        </tr>
      </thead>
      <tbody id="rows"></tbody>
    </table>
  </c:when>
  <c:otherwise>
    <p><spring:message code="activity.chooseCategory" text="Choose an activity category to see its activities."/></p>
  </c:otherwise>
</c:choose>

<c:url var="categoriesUrl" value="/activity-category/api/list.json"/>
<c:url var="listUrl" value="/activity/api/list.json"/>
<c:url var="editUrl" value="/activity/edit.html"/>
<c:url var="apiUrl" value="/activity/api/"/>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    var categoryId = '<spring:message text="${category.id}" htmlEscape="false" javaScriptEscape="true"/>';
    ScenarioContent.request('GET', '${categoriesUrl}', { 'searchCriteria.dependentId': scenarioId }, function (status, data) {
      if (status !== 200 || !data) {
        return;
      }
      var select = document.getElementById('activityCategory');
      (data.items || []).forEach(function (item) {
        if (item.id === categoryId) {
          return;
        }
        var option = document.createElement('option');
        option.value = item.id;
        option.textContent = item.name;
        select.appendChild(option);
      });
    });
    if (!categoryId) {
      return;
    }
    ScenarioContent.list({
      tbody: 'rows', errors: 'list-errors', search: 'search',
      url: '${listUrl}', params: { 'searchCriteria.dependentId': categoryId },
      columns: [function (item) { return item.screenName; }],
      editUrl: function (item) {
        return '${editUrl}?scenario=' + encodeURIComponent(scenarioId) + '&activityCategory=' + encodeURIComponent(categoryId)
            + '&activity.id=' + encodeURIComponent(item.id);
      },
      entity: 'activity', fromParam: 'fromActivityId', extra: { scenario: scenarioId },
      renameUrl: '${apiUrl}rename.json', copyUrl: '${apiUrl}copy.json', deleteUrl: '${apiUrl}delete.json'
    });
  })();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
