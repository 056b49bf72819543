<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Role-to-position assignments of a scenario: GET /role-position/list.html?scenario=<id>, and
     POST /role-position/edit.html (RolePositionController), which saves the primary position of each
     role from primaryRolePositionMap[<role id>] = <role position id> and refuses (errors.e50) while
     an assigned position shares no data group with the plan.
     Model: rolePositionForm (scenario), rolePositionList (RolePosition: id, role, position, primary),
     roleList (the scenario's roles), positionList (positions in the plan's data groups), plan,
     selectedDataGroups, success (after the primary positions are saved).
     The rows come from rolePositionList, which this handler puts in for the primary form. Adding and
     removing go through the JSON endpoints: POST /role-position/api/save.json (rolePosition.role,
     rolePosition.position, rolePosition.primary, rolePosition.scenarioId; errors.e3 when one is
     missing) and /role-position/api/delete.json (rolePosition = the id; a primary assignment of a role
     that has others gives errors.e6). --%>
<c:set var="scenario" value="${rolePositionForm.scenario}"/>
<h1><spring:message code="rolePosition.list.title" text="Role assignments"/></h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="rolePosition.saved" text="The primary positions have been saved."/></p>
</c:if>

<h2><spring:message code="rolePosition.assign" text="Assign a position to a role"/></h2>
<form id="assign" method="post" action="#">
  <div id="assign-errors" class="errors"></div>
  <table class="form">
    <tr>
      <th><label for="assign-role"><spring:message code="admin.roleposition.roleName" text="Role"/></label></th>
      <td>
        <select id="assign-role" name="rolePosition.role">
          <option value=""><spring:message code="scenarioContent.select" text="(choose)"/></option>
          <c:forEach var="role" items="${roleList}">
            <option value="<c:out value='${role.id}'/>"><c:out value="${role.name}"/></option>
          </c:forEach>
        </select>
      </td>
    </tr>
    <tr>
      <th><label for="assign-position"><spring:message code="admin.roleposition.companyPosition" text="Company position"/></label></th>
      <td>
        <select id="assign-position" name="rolePosition.position">
          <option value=""><spring:message code="scenarioContent.select" text="(choose)"/></option>
          <c:forEach var="position" items="${positionList}">
            <option value="<c:out value='${position.id}'/>"><c:out value="${position.name}"/></option>
          </c:forEach>
        </select>
        <c:if test="${empty positionList}">
          <spring:message code="rolePosition.noPositions" text="No position shares a data group with this plan."/>
        </c:if>
      </td>
    </tr>
    <tr>
      <th><label for="assign-primary"><spring:message code="rolePosition.primary" text="Primary"/></label></th>
      <td><input type="checkbox" id="assign-primary"></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='rolePosition.add' text='Assign'/>"></td>
    </tr>
  </table>
</form>

<h2><spring:message code="rolePosition.assignments" text="Assignments"/></h2>
<c:url var="editUrl" value="/role-position/edit.html"/>
<form:form modelAttribute="rolePositionForm" method="post" action="${editUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <div id="list-errors" class="errors"></div>
  <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  <table class="list">
    <thead>
      <tr>
        <th><spring:message code="admin.roleposition.roleName" text="Role"/></th>
        <th><spring:message code="admin.roleposition.companyPosition" text="Company position"/></th>
        <th><spring:message code="rolePosition.primary" text="Primary"/></th>
        <th></th>
      </tr>
    </thead>
    <tbody>
      <c:forEach var="rolePosition" items="${rolePositionList}">
        <tr data-id="<c:out value='${rolePosition.id}'/>">
          <td><c:out value="${rolePosition.role.name}"/></td>
          <td><c:out value="${rolePosition.position.name}"/></td>
          <td>
            <input type="radio" name="primaryRolePositionMap[<c:out value='${rolePosition.role.id}'/>]"
                value="<c:out value='${rolePosition.id}'/>"<c:if test="${rolePosition.primary}"> checked</c:if>>
          </td>
          <td>
            <button type="button" class="remove" data-id="<c:out value='${rolePosition.id}'/>"><spring:message code="scenarioContent.delete" text="Delete"/></button>
          </td>
        </tr>
      </c:forEach>
      <c:if test="${empty rolePositionList}">
        <tr><td colspan="4"><spring:message code="scenarioContent.empty" text="No records."/></td></tr>
      </c:if>
    </tbody>
  </table>
  <c:if test="${not empty rolePositionList}">
    <p><input type="submit" value="<spring:message code='rolePosition.savePrimary' text='Save primary positions'/>"></p>
  </c:if>
</form:form>

<c:url var="saveUrl" value="/role-position/api/save.json"/>
<c:url var="deleteUrl" value="/role-position/api/delete.json"/>
<c:url var="reloadUrl" value="/role-position/list.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    var reloadUrl = '<spring:message text="${reloadUrl}" htmlEscape="false" javaScriptEscape="true"/>';
    document.getElementById('assign').onsubmit = function () {
      ScenarioContent.request('POST', '${saveUrl}', {
        scenario: scenarioId,
        'rolePosition.scenarioId': scenarioId,
        'rolePosition.role': document.getElementById('assign-role').value,
        'rolePosition.position': document.getElementById('assign-position').value,
        'rolePosition.primary': document.getElementById('assign-primary').checked ? 'true' : 'false'
      }, function (status, data) {
        if (status === 200) {
          window.location = reloadUrl;
        } else {
          ScenarioContent.showMessages('assign-errors', ScenarioContent.errorMessages(status, data));
        }
      });
      return false;
    };
    var buttons = document.querySelectorAll('button.remove');
    for (var i = 0; i < buttons.length; i++) {
      buttons[i].onclick = function () {
        if (!window.confirm(ScenarioContent.texts.confirmDelete)) {
          return;
        }
        ScenarioContent.request('POST', '${deleteUrl}', { scenario: scenarioId, rolePosition: this.getAttribute('data-id') },
            function (status, data) {
          if (status === 200) {
            window.location = reloadUrl;
          } else {
            ScenarioContent.showMessages('list-errors', ScenarioContent.errorMessages(status, data));
          }
        });
      };
    }
  })();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
