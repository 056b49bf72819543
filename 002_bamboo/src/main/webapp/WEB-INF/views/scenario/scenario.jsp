<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A scenario of a plan (ScenarioController): GET/POST /scenario/new.html (needs scenario.planId),
     GET /scenario/edit.html?scenario.id=, POST /scenario/edit.html.
     Model: action (create/edit on GET), plan, thirdPartyList (third parties in the plan's data
     groups), selectedDataGroups (not on the create GET), success.
     Form "scenarioForm": scenario [ScenarioEditor: id, loads the stored scenario], scenario.planId,
     scenario.name, scenario.hide... flags, scenario.thirdParties, scenario.externalKeyContacts and
     scenario.internalKeyContacts (ids). A third party outside the plan's data groups gives errors.e36.
     The scenario list is on the plan page; copy, rename and delete are there. More external key
     contacts come from /external-key-contact/api/list.json, people from POST /person/api/search.json. --%>
<c:set var="theScenario" value="${scenarioForm.scenario}"/>
<c:set var="isEdit" value="${not empty theScenario.id}"/>

<h1>
  <c:choose>
    <c:when test="${isEdit}"><spring:message code="scenario.edit" text="Scenario"/>: <c:out value="${theScenario.name}"/></c:when>
    <c:otherwise><spring:message code="scenario.new" text="New scenario"/></c:otherwise>
  </c:choose>
</h1>
<c:if test="${not empty plan}">
  <p>
    <spring:message code="scenario.plan" text="Plan"/>:
    <a href="<c:url value='${plan.template ? "/plan-template" : "/plan"}/edit.html'><c:param name='plan.id' value='${plan.id}'/></c:url>"><c:out value="${plan.name}"/></a>
  </p>
</c:if>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="scenario.saved" text="The scenario has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${isEdit}"><c:url var="formUrl" value="/scenario/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/scenario/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="scenarioForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${isEdit}"><input type="hidden" name="scenario" value="<c:out value='${theScenario.id}'/>"></c:if>
  <form:hidden path="scenario.planId"/>
  <table class="form">
    <tr>
      <th><form:label path="scenario.name"><spring:message code="admin.scenario.name" text="Name"/></form:label></th>
      <td><form:input path="scenario.name" size="50"/></td>
    </tr>
    <tr>
      <th><spring:message code="scenario.display" text="On the phones"/></th>
      <td>
        <label><form:checkbox path="scenario.hidePlanScenarioContacts"/> <spring:message code="scenario.hidePlanScenarioContacts" text="Hide the plan and scenario contacts"/></label><br>
        <label><form:checkbox path="scenario.hideOtherInternalContacts"/> <spring:message code="scenario.hideOtherInternalContacts" text="Hide the other internal contacts"/></label><br>
        <label><form:checkbox path="scenario.hideThirdPartyContacts"/> <spring:message code="scenario.hideThirdPartyContacts" text="Hide the third-party contacts"/></label>
      </td>
    </tr>
    <tr>
      <th><spring:message code="scenario.thirdParties" text="Third-party contacts"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty thirdPartyList}">
            <form:checkboxes path="scenario.thirdParties" items="${thirdPartyList}" itemValue="id" itemLabel="name" delimiter="<br>"/>
          </c:when>
          <c:otherwise>
            <spring:message code="scenario.noThirdParties" text="No third-party contacts in the plan's data groups."/>
          </c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><spring:message code="scenario.externalKeyContacts" text="External key contacts"/></th>
      <td id="external-key-contacts">
        <input type="hidden" name="_scenario.externalKeyContacts" value="on">
        <c:forEach var="contact" items="${theScenario.externalKeyContacts}">
          <c:if test="${not empty contact}">
            <label><input type="checkbox" name="scenario.externalKeyContacts" value="<c:out value='${contact.id}'/>" checked> <c:out value="${contact.name}"/></label><br>
          </c:if>
        </c:forEach>
        <button type="button" id="more-external"><spring:message code="scenario.moreExternal" text="Show all external key contacts"/></button>
      </td>
    </tr>
    <tr>
      <th><spring:message code="scenario.internalKeyContacts" text="Internal key contacts"/></th>
      <td id="internal-key-contacts">
        <input type="hidden" name="_scenario.internalKeyContacts" value="on">
        <c:forEach var="person" items="${theScenario.internalKeyContacts}">
          <c:if test="${not empty person}">
            <label><input type="checkbox" name="scenario.internalKeyContacts" value="<c:out value='${person.id}'/>" checked> <c:out value="${person.name}"/></label><br>
          </c:if>
        </c:forEach>
        <input type="text" id="person-search" size="20" placeholder="<spring:message code='scenario.personSearch' text='Find people by name'/>">
        <button type="button" id="person-search-button"><spring:message code="grid.search" text="Search"/></button>
        <div id="person-results"></div>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='scenario.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
<div id="contact-errors" class="errors"></div>

<c:if test="${isEdit}">
  <h2><spring:message code="scenario.content" text="Scenario content"/></h2>
  <ul>
    <li><a href="<c:url value='/role/list.html'><c:param name='scenario' value='${theScenario.id}'/></c:url>"><spring:message code="scenario.roles" text="Roles"/></a></li>
    <li><a href="<c:url value='/role-position/list.html'><c:param name='scenario' value='${theScenario.id}'/></c:url>"><spring:message code="scenario.rolePositions" text="Role positions"/></a></li>
    <li><a href="<c:url value='/team/list.html'><c:param name='scenario' value='${theScenario.id}'/></c:url>"><spring:message code="scenario.teams" text="Teams"/></a></li>
    <li><a href="<c:url value='/activity-category/list.html'><c:param name='scenario' value='${theScenario.id}'/></c:url>"><spring:message code="scenario.activityCategories" text="Activity categories"/></a></li>
    <li><a href="<c:url value='/activity/list.html'><c:param name='scenario' value='${theScenario.id}'/></c:url>"><spring:message code="scenario.activities" text="Activities"/></a></li>
    <li><a href="<c:url value='/relocation/list.html'><c:param name='scenario' value='${theScenario.id}'/></c:url>"><spring:message code="scenario.relocations" text="Relocation sites"/></a></li>
  </ul>
</c:if>

<script>
(function () {
  var failed = '<spring:message code="grid.failed" text="The request failed." htmlEscape="false" javaScriptEscape="true"/>';
  var noneFound = '<spring:message code="scenario.noneFound" text="Nobody found." htmlEscape="false" javaScriptEscape="true"/>';

  /* Adds an unticked checkbox for a record not already listed in the cell. */
  function addChoice(cellId, name, id, label, before) {
    var cell = document.getElementById(cellId);
    var boxes = cell.querySelectorAll('input[type=checkbox]');
    for (var i = 0; i < boxes.length; i++) {
      if (boxes[i].value === id) {
        return;
      }
    }
    var box = document.createElement('input');
    box.type = 'checkbox';
    box.name = name;
    box.value = id;
    var text = document.createElement('label');
    text.appendChild(box);
    text.appendChild(document.createTextNode(' ' + label));
    cell.insertBefore(text, before);
    cell.insertBefore(document.createElement('br'), before);
  }

  function request(method, url, body, onOk) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, url);
    xhr.setRequestHeader('Accept', 'application/json');
    if (body !== null) {
      xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
    }
    xhr.onload = function () {
      if (xhr.status === 200) {
        onOk(JSON.parse(xhr.responseText));
      } else {
        document.getElementById('contact-errors').textContent = failed + ' (' + xhr.status + ')';
      }
    };
    xhr.send(body);
  }

  document.getElementById('more-external').onclick = function () {
    var button = this;
    request('GET', '<c:url value="/external-key-contact/api/list.json"/>', null, function (data) {
      var items = (data && data.items) || [];
      for (var i = 0; i < items.length; i++) {
        var label = items[i].name || ((items[i].firstName || '') + ' ' + (items[i].lastName || ''));
        addChoice('external-key-contacts', 'scenario.externalKeyContacts', items[i].id, label, button);
      }
      button.style.display = 'none';
    });
  };

  function searchPeople() {
    var keyword = document.getElementById('person-search').value;
    var results = document.getElementById('person-results');
    request('POST', '<c:url value="/person/api/search.json"/>',
        'searchCriteria.searchField=' + encodeURIComponent(keyword), function (people) {
      results.innerHTML = '';
      for (var i = 0; people && i < people.length; i++) {
        addChoice('internal-key-contacts', 'scenario.internalKeyContacts', people[i].id, people[i].label, results);
      }
      if (!people || !people.length) {
        results.textContent = noneFound;
      }
    });
  }
  document.getElementById('person-search-button').onclick = searchPeople;
  document.getElementById('person-search').onkeydown = function (event) {
    if (event.keyCode === 13) {
      searchPeople();
      return false;
    }
  };
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
