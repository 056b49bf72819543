<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A plan or plan template: create, create from a template, edit (PlanController).
     GET/POST /plan/new.html, /plan-template/new.html, /plan/new-from-template.html;
     GET /plan/edit.html?plan.id=, /plan-template/edit.html?plan.id=; POST edit.html (both).
     Model: action (create/edit on GET), planTemplate (template pages), useTemplate (from a template),
     planTemplateList (from a template), planCategoryList, thirdPartyList, dataGroupList, success.
     Form "planForm": plan.id, plan.name, plan.category [PlanCategoryEditor: id], plan.dataGroups
     [ids], plan.template, planTemplateId, internalScenario [ScenarioEditor: id] and
     internalScenario.thirdParties [ids] (a plan whose category has no scenarios keeps its content
     in one internal scenario).
     The scenarios of a plan come from /scenario/api/list.json?searchCriteria.dependentId=<plan id>;
     the PDF comes from GET /plan/export.html?plan.id=&exportShow...=true. --%>
<c:set var="thePlan" value="${planForm.plan}"/>
<c:set var="isTemplate" value="${(not empty planTemplate and planTemplate) or thePlan.template}"/>
<c:set var="fromTemplate" value="${not empty useTemplate and useTemplate}"/>
<c:set var="isEdit" value="${not empty thePlan.id}"/>
<c:set var="base" value="${isTemplate ? '/plan-template' : '/plan'}"/>
<c:set var="noScenarios" value="${isEdit and not empty thePlan.category and not thePlan.category.hasScenario}"/>

<h1>
  <c:choose>
    <c:when test="${isEdit and isTemplate}"><spring:message code="plan.template.edit" text="Plan template"/>: <c:out value="${thePlan.name}"/></c:when>
    <c:when test="${isEdit}"><spring:message code="plan.edit" text="Plan"/>: <c:out value="${thePlan.name}"/></c:when>
    <c:when test="${isTemplate}"><spring:message code="plan.template.new" text="New plan template"/></c:when>
    <c:when test="${fromTemplate}"><spring:message code="plan.newFromTemplate" text="New plan from a template"/></c:when>
    <c:otherwise><spring:message code="plan.new" text="New plan"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='${base}/list.html'/>">
  <c:choose>
    <c:when test="${isTemplate}"><spring:message code="plan.templates.back" text="Back to the plan templates"/></c:when>
    <c:otherwise><spring:message code="plan.list.back" text="Back to the plans"/></c:otherwise>
  </c:choose>
</a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="plan.saved" text="The plan has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${isEdit}"><c:url var="formUrl" value="${base}/edit.html"/></c:when>
  <c:when test="${fromTemplate}"><c:url var="formUrl" value="/plan/new-from-template.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="${base}/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="planForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${isEdit}">
    <form:hidden path="plan.id"/>
    <form:hidden path="plan.sortOrder"/>
    <form:hidden path="plan.externalId"/>
  </c:if>
  <c:if test="${isTemplate}"><input type="hidden" name="plan.template" value="true"></c:if>
  <table class="form">
    <tr>
      <th><form:label path="plan.name"><spring:message code="${isTemplate ? 'admin.planTemplate.name' : 'admin.plan.name'}" text="Name"/></form:label></th>
      <td><form:input path="plan.name" size="50"/></td>
    </tr>
    <c:choose>
      <c:when test="${fromTemplate and not isEdit}">
        <tr>
          <th><form:label path="planTemplateId"><spring:message code="admin.planTemplate.planTemplate" text="Plan template"/></form:label></th>
          <td>
            <form:select path="planTemplateId">
              <form:option value=""><spring:message code="plan.chooseTemplate" text="-- choose a template --"/></form:option>
              <c:if test="${not empty planTemplateList}">
                <form:options items="${planTemplateList}" itemValue="id" itemLabel="name"/>
              </c:if>
            </form:select>
          </td>
        </tr>
      </c:when>
      <c:otherwise>
        <tr>
          <th><form:label path="plan.category"><spring:message code="admin.plan.category" text="Category"/></form:label></th>
          <td>
            <form:select path="plan.category">
              <form:option value=""><spring:message code="plan.chooseCategory" text="-- choose a category --"/></form:option>
              <c:if test="${not empty planCategoryList}">
                <form:options items="${planCategoryList}" itemValue="id" itemLabel="name"/>
              </c:if>
            </form:select>
          </td>
        </tr>
      </c:otherwise>
    </c:choose>
    <c:if test="${not isTemplate}">
      <tr>
        <th><spring:message code="admin.plan.dataGroups" text="Data groups"/></th>
        <td>
          <c:choose>
            <c:when test="${not empty dataGroupList}">
              <form:checkboxes path="plan.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" delimiter="<br>"/>
            </c:when>
            <c:otherwise><spring:message code="plan.noDataGroups" text="No data groups."/></c:otherwise>
          </c:choose>
        </td>
      </tr>
    </c:if>
    <c:if test="${noScenarios}">
      <%-- The category has no scenarios: the plan's content lives in its internal scenario. --%>
      <c:if test="${not empty planForm.internalScenario}"><form:hidden path="internalScenario"/></c:if>
      <tr>
        <th><spring:message code="plan.thirdParties" text="Third-party contacts"/></th>
        <td>
          <c:choose>
            <c:when test="${not empty thirdPartyList}">
              <form:checkboxes path="internalScenario.thirdParties" items="${thirdPartyList}" itemValue="id" itemLabel="name" delimiter="<br>"/>
            </c:when>
            <c:otherwise><spring:message code="plan.noThirdParties" text="No third-party contacts in the plan's data groups."/></c:otherwise>
          </c:choose>
        </td>
      </tr>
    </c:if>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='plan.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:if test="${isEdit}">
  <c:choose>
    <c:when test="${noScenarios}">
      <c:if test="${not empty planForm.internalScenario}">
        <c:set var="scenarioId" value="${planForm.internalScenario.id}"/>
        <h2><spring:message code="plan.content" text="Plan content"/></h2>
        <ul>
          <li><a href="<c:url value='/role/list.html'><c:param name='scenario' value='${scenarioId}'/></c:url>"><spring:message code="scenario.roles" text="Roles"/></a></li>
          <li><a href="<c:url value='/role-position/list.html'><c:param name='scenario' value='${scenarioId}'/></c:url>"><spring:message code="scenario.rolePositions" text="Role positions"/></a></li>
          <li><a href="<c:url value='/team/list.html'><c:param name='scenario' value='${scenarioId}'/></c:url>"><spring:message code="scenario.teams" text="Teams"/></a></li>
          <li><a href="<c:url value='/activity-category/list.html'><c:param name='scenario' value='${scenarioId}'/></c:url>"><spring:message code="scenario.activityCategories" text="Activity categories"/></a></li>
          <li><a href="<c:url value='/activity/list.html'><c:param name='scenario' value='${scenarioId}'/></c:url>"><spring:message code="scenario.activities" text="Activities"/></a></li>
          <li><a href="<c:url value='/relocation/list.html'><c:param name='scenario' value='${scenarioId}'/></c:url>"><spring:message code="scenario.relocations" text="Relocation sites"/></a></li>
        </ul>
      </c:if>
    </c:when>
    <c:otherwise>
      <h2><spring:message code="plan.scenarios" text="Scenarios"/></h2>
      <p><a href="<c:url value='/scenario/new.html'><c:param name='scenario.planId' value='${thePlan.id}'/></c:url>"><spring:message code="scenario.new" text="New scenario"/></a></p>
      <div id="scenario-errors" class="errors"></div>
      <table class="list" id="scenarios">
        <thead>
          <tr>
            <th><spring:message code="admin.scenario.name" text="Name"/></th>
            <th><spring:message code="grid.lastModified" text="Last modified"/></th>
            <th></th>
          </tr>
        </thead>
        <tbody></tbody>
      </table>
      <script src="<c:url value='/static/js/plans-grid.js'/>"></script>
      <script>
      (function () {
        var planId = '<spring:escapeBody javaScriptEscape="true" htmlEscape="false">${thePlan.id}</spring:escapeBody>';
        var editUrl = '<c:url value="/scenario/edit.html"/>';
        new PlansGrid({
          table: 'scenarios', errors: 'scenario-errors',
          list: '<c:url value="/scenario/api/list.json"/>',
          listParams: {'searchCriteria.dependentId': planId},
          columns: [
            function (item, grid) { return grid.link(item.name, editUrl + '?' + PlansGrid.encode({'scenario.id': item.id})); },
            function (item) { return PlansGrid.date(item.lastModified); }
          ],
          copy: {url: '<c:url value="/scenario/api/copy.json"/>',
            params: function (item, name) { return {fromScenarioId: item.id, 'scenario.name': name, 'scenario.planId': planId}; }},
          rename: {url: '<c:url value="/scenario/api/rename.json"/>',
            params: function (item, name) { return {fromScenarioId: item.id, 'scenario.name': name, 'scenario.planId': planId}; }},
          remove: {url: '<c:url value="/scenario/api/delete.json"/>',
            params: function (item) { return {'scenario.id': item.id}; }},
          messages: <%@ include file="/WEB-INF/views/plan/grid_messages.jspf" %>
        });
      })();
      </script>
    </c:otherwise>
  </c:choose>

  <c:if test="${not isTemplate}">
    <h2 id="export"><spring:message code="plan.export" text="Export PDF"/></h2>
    <%-- PlanController.exportPlan: each exportShow... flag shows one part of the plan. The PDF front
         page carries the export settings' company name, text and logo. --%>
    <form method="get" action="<c:url value='/plan/export.html'/>">
      <input type="hidden" name="plan.id" value="<c:out value='${thePlan.id}'/>">
      <label><input type="checkbox" name="exportShowGeneralContent" value="true" checked> <spring:message code="plan.export.generalContent" text="General content"/></label><br>
      <label><input type="checkbox" name="exportShowEmergencyContacts" value="true" checked> <spring:message code="plan.export.emergencyContacts" text="Emergency contacts"/></label><br>
      <label><input type="checkbox" name="exportShowRoles" value="true" checked> <spring:message code="plan.export.roles" text="Roles and responsibilities"/></label><br>
      <label><input type="checkbox" name="exportShowRolePositionAssignment" value="true" checked> <spring:message code="plan.export.rolePositions" text="Role and position assignment"/></label><br>
      <label><input type="checkbox" name="exportShowCallTree" value="true" checked> <spring:message code="plan.export.callTree" text="Call tree"/></label><br>
      <label><input type="checkbox" name="exportShowTeamMembers" value="true" checked> <spring:message code="plan.export.teamMembers" text="Team members"/></label><br>
      <label><input type="checkbox" name="exportShowActivityCategories" value="true" checked> <spring:message code="plan.export.activities" text="Activity categories and activities"/></label><br>
      <label><input type="checkbox" name="exportShowRelocation" value="true" checked> <spring:message code="plan.export.relocation" text="Relocation sites"/></label><br>
      <label><input type="checkbox" name="exportShowInternalKeyContacts" value="true" checked> <spring:message code="plan.export.internalKeyContacts" text="Internal key contacts"/></label><br>
      <label><input type="checkbox" name="exportShowThirdPartyContacts" value="true" checked> <spring:message code="plan.export.thirdParties" text="Third-party contacts"/></label><br>
      <input type="submit" value="<spring:message code='plan.export.submit' text='Export PDF'/>">
    </form>
  </c:if>
</c:if>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
