<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Touch Base analysis of one response of a message (AnalysisController).
     GET /touch-base/analysis.html?response.id=. Model: touchBaseResponse (id, responseText,
     responseCount, touchBaseId), touchBase (id, message). Forms: responseReplyStatusForm,
     sendReponseReplySMSForm (sic), bulkActionForm.
     Replies: GET /touch-base/api/replies/list.json?response.id= (TouchBaseResponseReply: id,
     personId, personName, personEmail, mobileNumbers, activatedDatetimeFormatted "millis;text",
     status, replyText).
     Per reply: POST /touch-base/api/response-reply/status.json (responseReplyId, status, at most 12
     characters) and POST /touch-base/api/response-reply/send-sms.json (personId, message); both answer
     "success" or 404 with [{errorMessage}].
     Bulk: POST /touch-base/api/bulk-action.json (bulkActionList = reply ids, action = updateStatus |
     newSMSMessage | resendOriginalSMS, value = the status or the SMS text).
     Export: GET /touch-base/api/response-reply/export.xls?touchBaseResponseId=. --%>
<h1><spring:message code="touchbase.analysis.title" text="Touch Base: replies"/></h1>
<c:if test="${not empty touchBase}">
  <c:url var="centreUrl" value="/touch-base/message-centre.html"><c:param name="touchBaseId" value="${touchBase.id}"/></c:url>
  <p><a href="${centreUrl}"><spring:message code="touchbase.analysis.back" text="Back to the message centre"/></a></p>
</c:if>

<table class="details">
  <c:if test="${not empty touchBase}">
    <tr>
      <th><spring:message code="touchBase.message"/></th>
      <td id="touch-base-message"><c:out value="${touchBase.message}"/></td>
    </tr>
  </c:if>
  <tr>
    <th><spring:message code="touchbase.centre.response" text="Response"/></th>
    <td id="response-text"><c:out value="${touchBaseResponse.responseText}"/></td>
  </tr>
  <tr>
    <th><spring:message code="touchbase.centre.count" text="People"/></th>
    <td><c:out value="${touchBaseResponse.responseCount}"/></td>
  </tr>
</table>
<c:url var="exportUrl" value="/touch-base/api/response-reply/export.xls"><c:param name="touchBaseResponseId" value="${touchBaseResponse.id}"/></c:url>
<p><a id="export" href="${exportUrl}"><spring:message code="touchbase.analysis.export" text="Export the replies to Excel"/></a></p>

<h2><spring:message code="touchbase.analysis.replies" text="Replies"/></h2>
<div id="messages"></div>
<table class="list" id="replies">
  <thead>
    <tr>
      <th><input type="checkbox" id="select-all" title="<spring:message code='touchbase.analysis.selectAll' text='Select all'/>"></th>
      <th><spring:message code="touchbase.analysis.person" text="Person"/></th>
      <th><spring:message code="touchbase.analysis.email" text="Email"/></th>
      <th><spring:message code="touchbase.analysis.mobile" text="Mobile"/></th>
      <th><spring:message code="touchbase.analysis.date" text="Sent or received"/></th>
      <th><spring:message code="touchbase.analysis.reply" text="Reply"/></th>
      <th><spring:message code="touchBase.status"/></th>
      <th><spring:message code="touchbase.analysis.setStatus" text="Set the status"/></th>
      <th><spring:message code="touchbase.analysis.answer" text="Answer by SMS"/></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<h2><spring:message code="touchbase.analysis.bulk" text="With the selected replies"/></h2>
<c:url var="bulkUrl" value="/touch-base/api/bulk-action.json"/>
<form:form modelAttribute="bulkActionForm" method="post" action="${bulkUrl}" id="bulk-form">
  <table class="form">
    <tr>
      <th><form:label path="action"><spring:message code="touchbase.analysis.action" text="Action"/></form:label></th>
      <td>
        <form:select path="action">
          <spring:message var="updateStatusText" code="touchbase.analysis.updateStatus" text="Set the status"/>
          <spring:message var="newSmsText" code="touchbase.analysis.newSms" text="Send a new SMS"/>
          <spring:message var="resendText" code="touchbase.analysis.resend" text="Resend the original SMS"/>
          <form:option value="updateStatus" label="${updateStatusText}"/>
          <form:option value="newSMSMessage" label="${newSmsText}"/>
          <form:option value="resendOriginalSMS" label="${resendText}"/>
        </form:select>
      </td>
    </tr>
    <tr>
      <th><form:label path="value"><spring:message code="touchbase.analysis.value" text="Status or SMS text"/></form:label></th>
      <td><form:input path="value" size="50"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" id="bulk-submit" value="<spring:message code='touchbase.analysis.apply' text='Apply'/>"></td>
    </tr>
  </table>
</form:form>

<script>
(function () {
  var responseId = '<spring:escapeBody javaScriptEscape="true">${touchBaseResponse.id}</spring:escapeBody>';
  var listUrl = '<c:url value="/touch-base/api/replies/list.json"/>';
  var statusUrl = '<c:url value="/touch-base/api/response-reply/status.json"/>';
  var smsUrl = '<c:url value="/touch-base/api/response-reply/send-sms.json"/>';
  var bulkUrl = '<c:url value="/touch-base/api/bulk-action.json"/>';
  var texts = {
    setStatus: '<spring:message code="touchbase.analysis.set" text="Set" javaScriptEscape="true"/>',
    send: '<spring:message code="touchbase.analysis.send" text="Send" javaScriptEscape="true"/>',
    statusSaved: '<spring:message code="touchbase.analysis.statusSaved" text="The status has been set." javaScriptEscape="true"/>',
    smsSent: '<spring:message code="touchbase.analysis.smsSent" text="The SMS has been sent." javaScriptEscape="true"/>',
    bulkDone: '<spring:message code="touchbase.analysis.bulkDone" text="Done." javaScriptEscape="true"/>',
    none: '<spring:message code="touchbase.analysis.none" text="No replies." javaScriptEscape="true"/>',
    denied: '<spring:message code="touchbase.analysis.denied" text="You may not do this." javaScriptEscape="true"/>'
  };
  var body = document.querySelector('#replies tbody');
  var messages = document.getElementById('messages');

  function show(lines, cssClass) {
    messages.innerHTML = '';
    for (var i = 0; i < lines.length; i++) {
      var p = document.createElement('p');
      p.className = cssClass;
      p.textContent = lines[i];
      messages.appendChild(p);
    }
  }

  // Answers "success", or 404 with a list of {errorMessage}; 403 when the role is missing.
  function post(url, params, doneText) {
    return fetch(url, { method: 'POST', body: params, credentials: 'same-origin' }).then(function (response) {
      if (response.ok) {
        show([doneText], 'success');
        return true;
      }
      return response.text().then(function (text) {
        var lines = [];
        try {
          var errors = JSON.parse(text);
          for (var i = 0; i < errors.length; i++) {
            lines.push(errors[i].errorMessage);
          }
        } catch (e) {
          lines.push(response.status === 403 ? texts.denied : 'HTTP ' + response.status);
        }
        show(lines, 'errors');
        return false;
      });
    });
  }

  function cell(row, text) {
    var td = document.createElement('td');
    td.textContent = text == null ? '' : text;
    row.appendChild(td);
    return td;
  }

  function load() {
    fetch(listUrl + '?response.id=' + encodeURIComponent(responseId), { credentials: 'same-origin' }).then(function (response) {
      if (!response.ok) {
        throw new Error('HTTP ' + response.status);
      }
      return response.json();
    }).then(function (replies) {
      body.innerHTML = '';
      if (replies.length === 0) {
        var empty = document.createElement('tr');
        cell(empty, texts.none).colSpan = 9;
        body.appendChild(empty);
      }
      replies.forEach(function (reply) {
        var row = document.createElement('tr');
        row.className = 'reply';
        var box = document.createElement('input');
        box.type = 'checkbox';
        box.name = 'bulkActionList';
        box.value = reply.id;
        cell(row, '').appendChild(box);
        cell(row, reply.personName);
        cell(row, reply.personEmail);
        cell(row, reply.mobileNumbers);
        var date = reply.activatedDatetimeFormatted || '';
        cell(row, date.indexOf(';') >= 0 ? date.substring(date.indexOf(';') + 1) : date);
        cell(row, reply.replyText);
        cell(row, reply.status);

        var status = document.createElement('input');
        status.type = 'text';
        status.size = 10;
        status.value = reply.status || '';
        var setStatus = document.createElement('button');
        setStatus.type = 'button';
        setStatus.textContent = texts.setStatus;
        setStatus.addEventListener('click', function () {
          var params = new URLSearchParams();
          params.append('responseReplyId', reply.id);
          params.append('status', status.value);
          post(statusUrl, params, texts.statusSaved).then(function (ok) { if (ok) { load(); } });
        });
        var statusCell = cell(row, '');
        statusCell.appendChild(status);
        statusCell.appendChild(setStatus);

        var sms = document.createElement('input');
        sms.type = 'text';
        sms.size = 20;
        var send = document.createElement('button');
        send.type = 'button';
        send.textContent = texts.send;
        send.addEventListener('click', function () {
          var params = new URLSearchParams();
          params.append('personId', reply.personId);
          params.append('message', sms.value);
          post(smsUrl, params, texts.smsSent).then(function (ok) { if (ok) { sms.value = ''; } });
        });
        var smsCell = cell(row, '');
        smsCell.appendChild(sms);
        smsCell.appendChild(send);

        body.appendChild(row);
      });
    }).catch(function (error) {
      show([error.message], 'errors');
    });
  }

  document.getElementById('select-all').addEventListener('change', function (event) {
    var boxes = body.querySelectorAll('input[name="bulkActionList"]');
    for (var i = 0; i < boxes.length; i++) {
      boxes[i].checked = event.target.checked;
    }
  });

  document.getElementById('bulk-form').addEventListener('submit', function (event) {
    event.preventDefault();
    var params = new URLSearchParams();
    params.append('action', document.getElementById('action').value);
    params.append('value', document.getElementById('value').value);
    var boxes = body.querySelectorAll('input[name="bulkActionList"]:checked');
    for (var i = 0; i < boxes.length; i++) {
      params.append('bulkActionList', boxes[i].value);
    }
    post(bulkUrl, params, texts.bulkDone).then(function (ok) {
      if (ok) {
        document.getElementById('select-all').checked = false;
        load();
      }
    });
  });

  load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
