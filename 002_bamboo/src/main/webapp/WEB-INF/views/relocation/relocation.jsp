<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A relocation site of a scenario: GET/POST /relocation/new.html?scenario=<id>,
     GET /relocation/edit.html?scenario=<id>&relocation.id=<id>, POST edit.html (RelocationController).
     Model: relocationForm (scenario, relocation), action (GET only), locationsList (offices, new GET
     only), contactTypeList (ReferenceData: THIRD_PARTY_CONTACT, INTERNAL_KEY_CONTACT,
     EXTERNAL_KEY_CONTACT), plan, selectedDataGroups, success (after a save).
     The address is looked up with /relocation/get-geocode-results.html?address= (a fragment whose
     results fill address, latitude and longitude); the contact list of the chosen contact type comes
     from /relocation/get-contact-screen.html?contactTypeCode=&id=<relocation id>&scenario=. --%>
<c:set var="scenario" value="${relocationForm.scenario}"/>
<c:set var="relocation" value="${relocationForm.relocation}"/>
<c:set var="creating" value="${empty relocation.id}"/>
<h1>
  <c:choose>
    <c:when test="${creating}"><spring:message code="relocation.new" text="New relocation site"/></c:when>
    <c:otherwise><spring:message code="relocation.edit" text="Relocation site"/>: <c:out value="${relocation.name}"/></c:otherwise>
  </c:choose>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="relocation.saved" text="The relocation site has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${creating}"><c:url var="formUrl" value="/relocation/new.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/relocation/edit.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="relocationForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  <form:hidden path="relocation.id"/>
  <input type="hidden" name="relocation.scenarioId" value="<c:out value='${empty relocation.scenarioId ? scenario.id : relocation.scenarioId}'/>">
  <table class="form">
    <tr>
      <th><form:label path="relocation.name"><spring:message code="admin.relocation.name" text="Name"/></form:label></th>
      <td><form:input path="relocation.name" size="50"/></td>
    </tr>
    <c:if test="${not empty locationsList}">
      <tr>
        <th><label for="office"><spring:message code="relocation.office" text="Use an office"/></label></th>
        <td>
          <select id="office">
            <option value=""></option>
            <c:forEach var="office" items="${locationsList}">
              <option value="<c:out value='${office.id}'/>" data-address="<c:out value='${office.address}'/>"
                  data-lat="<c:out value='${office.latitude}'/>" data-lng="<c:out value='${office.longitude}'/>"><c:out value="${office.name}"/></option>
            </c:forEach>
          </select>
        </td>
      </tr>
    </c:if>
    <tr>
      <th><form:label path="relocation.address"><spring:message code="admin.relocation.address" text="Address"/></form:label></th>
      <td>
        <form:input path="relocation.address" id="address" size="60"/>
        <button type="button" id="geocode"><spring:message code="relocation.lookUp" text="Look up"/></button>
        <div id="geocode-results"></div>
      </td>
    </tr>
    <tr>
      <th><form:label path="relocation.latitude"><spring:message code="admin.relocation.latitude" text="Latitude"/></form:label></th>
      <td><form:input path="relocation.latitude" id="latitude" size="20"/></td>
    </tr>
    <tr>
      <th><form:label path="relocation.longitude"><spring:message code="admin.relocation.longitude" text="Longitude"/></form:label></th>
      <td><form:input path="relocation.longitude" id="longitude" size="20"/></td>
    </tr>
    <tr>
      <th><form:label path="relocation.contactTypeCode"><spring:message code="admin.relocation.contact" text="Contact"/></form:label></th>
      <td>
        <form:select path="relocation.contactTypeCode" id="contact-type">
          <form:option value=""><spring:message code="relocation.noContact" text="(no contact)"/></form:option>
          <c:if test="${not empty contactTypeList}">
            <form:options items="${contactTypeList}" itemValue="code" itemLabel="displayName"/>
          </c:if>
        </form:select>
        <div id="contact-fields"></div>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='scenarioContent.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:url var="geocodeUrl" value="/relocation/get-geocode-results.html"/>
<c:url var="contactUrl" value="/relocation/get-contact-screen.html"/>
<script>
  (function () {
    var scenarioId = '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>';
    var relocationId = '<spring:message text="${relocation.id}" htmlEscape="false" javaScriptEscape="true"/>';
    var kept = {
      'relocation.contact.id': '<spring:message text="${relocation.contact.id}" htmlEscape="false" javaScriptEscape="true"/>',
      'relocation.person.id': '<spring:message text="${relocation.person.id}" htmlEscape="false" javaScriptEscape="true"/>'
    };
    function place(address, lat, lng) {
      document.getElementById('address').value = address;
      document.getElementById('latitude').value = lat;
      document.getElementById('longitude').value = lng;
    }
    var office = document.getElementById('office');
    if (office) {
      office.onchange = function () {
        var option = office.options[office.selectedIndex];
        if (option.value) {
          place(option.getAttribute('data-address'), option.getAttribute('data-lat'), option.getAttribute('data-lng'));
        }
      };
    }
    document.getElementById('geocode').onclick = function () {
      ScenarioContent.load('geocode-results', '${geocodeUrl}',
          { address: document.getElementById('address').value, scenario: scenarioId });
    };
    document.getElementById('geocode-results').onclick = function (event) {
      var target = event.target;
      if (target && target.getAttribute('data-address') !== null) {
        place(target.getAttribute('data-address'), target.getAttribute('data-lat'), target.getAttribute('data-lng'));
        document.getElementById('geocode-results').innerHTML = '';
      }
    };
    var contactType = document.getElementById('contact-type');
    var first = true;
    function showContacts() {
      ScenarioContent.load('contact-fields', '${contactUrl}',
          { contactTypeCode: contactType.value, id: relocationId, scenario: scenarioId }, function (element) {
        if (!first) {
          return;
        }
        first = false;
        for (var name in kept) {
          var field = element.querySelector('[name="' + name + '"]');
          if (field && kept[name]) {
            field.value = kept[name];
          }
        }
      });
    }
    contactType.onchange = function () {
      first = false;
      showContacts();
    };
    showContacts();
  })();
</script>

<c:url var="listUrl" value="/relocation/list.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${listUrl}'/>"><spring:message code="relocation.backToList" text="Back to the relocation sites"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
