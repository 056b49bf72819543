<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Touch Base, step 2: choose the audience (NewMessageController).
     POST /touch-base/new-message-audience.html with a valid message. Model: dataGroups (the data
     groups the signed-in user may use), offices, departments, titles (id, name).
     Form "newMessageForm": the message of step 1 goes on as hidden fields (touchBase.message,
     touchBase.name, touchBaseResponses[i]); the audience is a list of filter rows,
     searchCriteria.dataGroupIds[i], .locationIds[i] (office), .departmentIds[i], .titleIds[i], read
     together by index: a person matching any row is sent the message, and a row left empty in all
     four means everybody. POST /touch-base/send-message.html sends and redirects to the message
     centre; the message is sent in the background. --%>
<h1><spring:message code="touchbase.audience.title" text="Touch Base: choose the audience"/></h1>

<c:url var="sendUrl" value="/touch-base/send-message.html"/>
<c:url var="backUrl" value="/touch-base/new-message.html"/>
<form:form modelAttribute="newMessageForm" method="post" action="${sendUrl}" id="audience-form">
  <form:errors path="*" element="div" cssClass="errors"/>
  <form:hidden path="touchBase.message"/>
  <form:hidden path="touchBase.name"/>
  <c:forEach var="response" items="${newMessageForm.touchBaseResponses}" varStatus="s">
    <input type="hidden" name="touchBaseResponses[${s.index}]" value="<c:out value='${response}'/>">
  </c:forEach>

  <h2><spring:message code="touchbase.audience.message" text="Message"/></h2>
  <table class="details">
    <tr>
      <th><spring:message code="touchBase.message"/></th>
      <td id="message"><c:out value="${newMessageForm.touchBase.message}"/></td>
    </tr>
    <tr>
      <th><spring:message code="touchBase.response"/></th>
      <td id="message-responses">
        <c:forEach var="response" items="${newMessageForm.touchBaseResponses}" varStatus="s">
          <c:if test="${not empty response}"><c:out value="${response}"/><c:if test="${not s.last}">, </c:if></c:if>
        </c:forEach>
        <spring:message code="touchbase.audience.fixedResponses" text="(and Other, Not Responded)"/>
      </td>
    </tr>
  </table>

  <h2><spring:message code="touchbase.audience.filters" text="Audience"/></h2>
  <p><spring:message code="touchbase.audience.help" text="People matching any row below are sent the message by SMS, to each of their mobile numbers. A row left at Any in every column sends to everybody."/></p>
  <table class="list" id="filters">
    <thead>
      <tr>
        <th><spring:message code="touchbase.audience.dataGroup" text="Data group"/></th>
        <th><spring:message code="touchbase.audience.location" text="Location"/></th>
        <th><spring:message code="touchbase.audience.department" text="Department"/></th>
        <th><spring:message code="touchbase.audience.title" text="Title"/></th>
        <th></th>
      </tr>
    </thead>
    <tbody>
      <tr class="filter">
        <td>
          <select name="searchCriteria.dataGroupIds[0]" data-list="dataGroupIds">
            <option value=""><spring:message code="touchbase.audience.any" text="Any"/></option>
            <c:forEach var="item" items="${dataGroups}">
              <option value="<c:out value='${item.id}'/>"><c:out value="${item.name}"/></option>
            </c:forEach>
          </select>
        </td>
        <td>
          <select name="searchCriteria.locationIds[0]" data-list="locationIds">
            <option value=""><spring:message code="touchbase.audience.any" text="Any"/></option>
            <c:forEach var="item" items="${offices}">
              <option value="<c:out value='${item.id}'/>"><c:out value="${item.name}"/></option>
            </c:forEach>
          </select>
        </td>
        <td>
          <select name="searchCriteria.departmentIds[0]" data-list="departmentIds">
            <option value=""><spring:message code="touchbase.audience.any" text="Any"/></option>
            <c:forEach var="item" items="${departments}">
              <option value="<c:out value='${item.id}'/>"><c:out value="${item.name}"/></option>
            </c:forEach>
          </select>
        </td>
        <td>
          <select name="searchCriteria.titleIds[0]" data-list="titleIds">
            <option value=""><spring:message code="touchbase.audience.any" text="Any"/></option>
            <c:forEach var="item" items="${titles}">
              <option value="<c:out value='${item.id}'/>"><c:out value="${item.name}"/></option>
            </c:forEach>
          </select>
        </td>
        <td><button type="button" class="remove-filter"><spring:message code="touchbase.remove" text="Remove"/></button></td>
      </tr>
    </tbody>
  </table>
  <p><button type="button" id="add-filter"><spring:message code="touchbase.audience.addFilter" text="Add a row"/></button></p>

  <p>
    <input type="submit" id="back" formaction="${backUrl}" value="<spring:message code='touchbase.audience.back' text='Back to the message'/>">
    <input type="submit" id="send" value="<spring:message code='touchbase.audience.send' text='Send the message'/>">
  </p>
</form:form>

<script>
(function () {
  var body = document.querySelector('#filters tbody');

  // The four lists are read by index, so each row's selects carry the row's number, from 0 on.
  function renumber() {
    var rows = body.querySelectorAll('tr.filter');
    for (var i = 0; i < rows.length; i++) {
      var selects = rows[i].querySelectorAll('select');
      for (var j = 0; j < selects.length; j++) {
        selects[j].name = 'searchCriteria.' + selects[j].getAttribute('data-list') + '[' + i + ']';
      }
    }
  }

  document.getElementById('add-filter').addEventListener('click', function () {
    var row = body.querySelector('tr.filter').cloneNode(true);
    var selects = row.querySelectorAll('select');
    for (var i = 0; i < selects.length; i++) {
      selects[i].value = '';
    }
    body.appendChild(row);
    renumber();
  });

  body.addEventListener('click', function (event) {
    if (event.target.className === 'remove-filter' && body.querySelectorAll('tr.filter').length > 1) {
      body.removeChild(event.target.parentNode.parentNode);
      renumber();
    }
  });

  // Going back to the message drops the audience, which the message page does not use.
  document.getElementById('back').addEventListener('click', function () {
    var selects = body.querySelectorAll('select');
    for (var i = 0; i < selects.length; i++) {
      selects[i].disabled = true;
    }
  });
  window.addEventListener('pageshow', function () {
    var selects = body.querySelectorAll('select');
    for (var i = 0; i < selects.length; i++) {
      selects[i].disabled = false;
    }
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
