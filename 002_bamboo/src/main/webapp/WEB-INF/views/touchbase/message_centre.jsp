<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Touch Base message centre (MessageCentreController).
     GET /touch-base/message-centre.html[?touchBaseId=]. Model, with touchBaseId only: touchBase
     (TouchBase: id, name, message, statusCode, smsSentDatetimeFormatted "millis;text", lastChecked)
     and touchBaseResponses (shown by the fragment touchbase/message_centre_response).
     The list of messages comes from GET /touch-base/api/list.json (TouchBases, newest first;
     templates are left out here). "Check for replies" calls GET
     /touch-base/api/check-responses.json?touchBaseId= (collects every SMS reply waiting and answers
     the time of the check), then reloads the responses from GET
     /touch-base/get-responses.html?touchBaseId=. The export is GET
     /touch-base/api/export.xls?touchBaseId=. --%>
<h1><spring:message code="touchbase.centre.title" text="Touch Base: message centre"/></h1>
<p><a href="<c:url value='/touch-base/new-message.html'/>"><spring:message code="touchbase.centre.new" text="New message"/></a></p>

<c:if test="${not empty touchBase}">
  <h2><spring:message code="touchbase.centre.selected" text="Message"/></h2>
  <table class="details" id="touch-base">
    <c:if test="${not empty touchBase.name}">
      <tr>
        <th><spring:message code="touchBase.name"/></th>
        <td><c:out value="${touchBase.name}"/></td>
      </tr>
    </c:if>
    <tr>
      <th><spring:message code="touchBase.message"/></th>
      <td id="touch-base-message"><c:out value="${touchBase.message}"/></td>
    </tr>
    <tr>
      <th><spring:message code="touchbase.centre.sent" text="Sent"/></th>
      <td><c:out value="${fn:substringAfter(touchBase.smsSentDatetimeFormatted, ';')}"/></td>
    </tr>
    <tr>
      <th><spring:message code="touchBase.status"/></th>
      <td>
        <c:choose>
          <c:when test="${touchBase.statusCode == 'SMS_SEND_COMPLETED'}"><spring:message code="touchbase.status.completed" text="Sent"/></c:when>
          <c:when test="${touchBase.statusCode == 'SMS_SEND_IN_PROGRESS'}"><spring:message code="touchbase.status.inProgress" text="Sending"/></c:when>
          <c:otherwise><c:out value="${touchBase.statusCode}"/></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><spring:message code="touchbase.centre.lastChecked" text="Replies last checked"/></th>
      <td id="last-checked"><c:if test="${not empty touchBase.lastChecked}"><fmt:formatDate value="${touchBase.lastChecked}" type="both"/></c:if></td>
    </tr>
  </table>
  <p>
    <button type="button" id="check-responses"><spring:message code="touchbase.centre.check" text="Check for replies"/></button>
    <c:url var="exportUrl" value="/touch-base/api/export.xls"><c:param name="touchBaseId" value="${touchBase.id}"/></c:url>
    <a id="export" href="${exportUrl}"><spring:message code="touchbase.centre.export" text="Export the responses to Excel"/></a>
  </p>
  <p id="check-messages"></p>
  <h3><spring:message code="touchBase.response"/></h3>
  <div id="responses-container"><jsp:include page="/WEB-INF/views/touchbase/message_centre_response.jsp"/></div>

  <script>
  (function () {
    var touchBaseId = '<spring:escapeBody javaScriptEscape="true">${touchBase.id}</spring:escapeBody>';
    var checkUrl = '<c:url value="/touch-base/api/check-responses.json"/>';
    var responsesUrl = '<c:url value="/touch-base/get-responses.html"/>';
    var failedText = '<spring:message code="touchbase.centre.checkFailed" text="The replies could not be checked." javaScriptEscape="true"/>';
    var messages = document.getElementById('check-messages');

    document.getElementById('check-responses').addEventListener('click', function () {
      messages.textContent = '';
      messages.className = '';
      var query = '?touchBaseId=' + encodeURIComponent(touchBaseId);
      fetch(checkUrl + query, { credentials: 'same-origin' }).then(function (response) {
        if (!response.ok) {
          throw new Error('HTTP ' + response.status);
        }
        return response.text();
      }).then(function (checked) {
        document.getElementById('last-checked').textContent = checked.replace(/^"|"$/g, '');
        return fetch(responsesUrl + query, { credentials: 'same-origin' });
      }).then(function (response) {
        if (!response.ok) {
          throw new Error('HTTP ' + response.status);
        }
        return response.text();
      }).then(function (html) {
        document.getElementById('responses-container').innerHTML = html;
      }).catch(function (error) {
        messages.className = 'errors';
        messages.textContent = failedText + ' ' + error.message;
      });
    });
  })();
  </script>
</c:if>

<h2><spring:message code="touchbase.centre.messages" text="Messages sent"/></h2>
<table class="list" id="touch-bases">
  <thead>
    <tr>
      <th><spring:message code="touchbase.centre.sent" text="Sent"/></th>
      <th><spring:message code="touchBase.name"/></th>
      <th><spring:message code="touchBase.message"/></th>
      <th><spring:message code="touchBase.status"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="list-messages"></p>

<script>
(function () {
  var listUrl = '<c:url value="/touch-base/api/list.json"/>';
  var centreUrl = '<c:url value="/touch-base/message-centre.html"/>';
  var statusTexts = {
    SMS_SEND_COMPLETED: '<spring:message code="touchbase.status.completed" text="Sent" javaScriptEscape="true"/>',
    SMS_SEND_IN_PROGRESS: '<spring:message code="touchbase.status.inProgress" text="Sending" javaScriptEscape="true"/>'
  };
  var responsesText = '<spring:message code="touchBase.response" javaScriptEscape="true"/>';
  var emptyText = '<spring:message code="touchbase.centre.none" text="No message has been sent yet." javaScriptEscape="true"/>';
  var body = document.querySelector('#touch-bases tbody');
  var messages = document.getElementById('list-messages');

  function cell(row, text) {
    var td = document.createElement('td');
    td.textContent = text == null ? '' : text;
    row.appendChild(td);
    return td;
  }

  fetch(listUrl + '?page=1&per_page=100', { credentials: 'same-origin' }).then(function (response) {
    if (!response.ok) {
      throw new Error('HTTP ' + response.status);
    }
    return response.json();
  }).then(function (touchBases) {
    var shown = 0;
    for (var i = 0; i < touchBases.length; i++) {
      var touchBase = touchBases[i];
      if (touchBase.template) {
        continue;
      }
      var row = document.createElement('tr');
      var sent = touchBase.smsSentDatetimeFormatted || '';
      cell(row, sent.indexOf(';') >= 0 ? sent.substring(sent.indexOf(';') + 1) : sent);
      cell(row, touchBase.name);
      cell(row, touchBase.message);
      cell(row, statusTexts[touchBase.statusCode] || touchBase.statusCode);
      var link = document.createElement('a');
      link.href = centreUrl + '?touchBaseId=' + encodeURIComponent(touchBase.id);
      link.textContent = responsesText;
      cell(row, '').appendChild(link);
      body.appendChild(row);
      shown++;
    }
    if (shown === 0) {
      messages.textContent = emptyText;
    }
  }).catch(function (error) {
    messages.className = 'errors';
    messages.textContent = error.message;
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
