<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Touch Base, step 1: compose a message (NewMessageController).
     GET/POST /touch-base/new-message.html, and POST /touch-base/new-message-audience.html when the
     message does not validate. Model: action ("create" on GET), touchBaseTemplates (TouchBase
     templates: id, name), success (POST new-message.html without errors).
     Form "newMessageForm": touchBase.message (at most touchbase.message.length characters),
     touchBase.name (templates only), touchBaseResponses[i] (List<String>, duplicates errors.e43).
     Templates: POST /touch-base/api/save-message-template.json (touchBase.name, touchBase.message,
     touchBase.templateResponses, one response a line) answers {id, name}, or 404 with
     [{errorMessage}]; GET /touch-base/api/find-by-id.json?id= answers {id, message,
     templateResponses}. --%>
<spring:message var="maxLength" code="touchbase.message.length"/>
<h1><spring:message code="touchbase.newMessage.title" text="Touch Base: new message"/></h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="touchbase.newMessage.valid" text="The message is ready. Choose its audience next."/></p>
</c:if>

<h2><spring:message code="touchbase.templates" text="Templates"/></h2>
<p>
  <label for="template-select"><spring:message code="touchbase.template" text="Template"/></label>
  <select id="template-select">
    <option value=""><spring:message code="touchbase.template.choose" text="-- choose a template --"/></option>
    <c:forEach var="template" items="${touchBaseTemplates}">
      <option value="<c:out value='${template.id}'/>"><c:out value="${template.name}"/></option>
    </c:forEach>
  </select>
  <button type="button" id="template-load"><spring:message code="touchbase.template.load" text="Load template"/></button>
</p>
<div id="template-messages"></div>

<h2><spring:message code="touchbase.newMessage.compose" text="Message"/></h2>
<c:url var="audienceUrl" value="/touch-base/new-message-audience.html"/>
<c:url var="checkUrl" value="/touch-base/new-message.html"/>
<form:form modelAttribute="newMessageForm" method="post" action="${audienceUrl}" id="message-form">
  <form:errors path="*" element="div" cssClass="errors"/>
  <table class="form">
    <tr>
      <th><form:label path="touchBase.message"><spring:message code="touchBase.message"/></form:label></th>
      <td>
        <form:textarea path="touchBase.message" rows="4" cols="60"/><br>
        <span id="message-count">0</span> / <c:out value="${maxLength}"/>
        <spring:message code="touchbase.characters" text="characters"/>
      </td>
    </tr>
    <tr>
      <th><spring:message code="touchBase.response"/></th>
      <td>
        <p><spring:message code="touchbase.responses.help" text="The first word of each reply is matched against these responses, ignoring case. Other replies are filed under Other."/></p>
        <ol id="responses">
          <c:choose>
            <c:when test="${not empty newMessageForm.touchBaseResponses}">
              <c:forEach var="response" items="${newMessageForm.touchBaseResponses}" varStatus="s">
                <li><input type="text" name="touchBaseResponses[${s.index}]" value="<c:out value='${response}'/>" size="20">
                  <button type="button" class="remove-response"><spring:message code="touchbase.remove" text="Remove"/></button></li>
              </c:forEach>
            </c:when>
            <c:otherwise>
              <c:forEach begin="0" end="1" varStatus="s">
                <li><input type="text" name="touchBaseResponses[${s.index}]" value="" size="20">
                  <button type="button" class="remove-response"><spring:message code="touchbase.remove" text="Remove"/></button></li>
              </c:forEach>
            </c:otherwise>
          </c:choose>
        </ol>
        <button type="button" id="add-response"><spring:message code="touchbase.responses.add" text="Add response"/></button>
      </td>
    </tr>
    <tr>
      <th></th>
      <td>
        <input type="submit" id="next" value="<spring:message code='touchbase.newMessage.next' text='Next: choose the audience'/>">
        <input type="submit" id="check" formaction="${checkUrl}" value="<spring:message code='touchbase.newMessage.check' text='Check message'/>">
      </td>
    </tr>
  </table>

  <h2><spring:message code="touchbase.template.save" text="Save as template"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="touchBase.name"><spring:message code="touchBase.name"/></form:label></th>
      <td>
        <form:input path="touchBase.name" size="40"/>
        <button type="button" id="template-save"><spring:message code="touchbase.template.save" text="Save as template"/></button>
      </td>
    </tr>
  </table>
</form:form>

<script>
(function () {
  var saveUrl = '<c:url value="/touch-base/api/save-message-template.json"/>';
  var findUrl = '<c:url value="/touch-base/api/find-by-id.json"/>';
  var removeText = '<spring:message code="touchbase.remove" text="Remove" javaScriptEscape="true"/>';
  var savedText = '<spring:message code="touchbase.template.saved" text="The template has been saved." javaScriptEscape="true"/>';
  var form = document.getElementById('message-form');
  var message = document.getElementById('touchBase.message');
  var list = document.getElementById('responses');
  var messages = document.getElementById('template-messages');

  function count() {
    document.getElementById('message-count').textContent = message.value.length;
  }
  message.addEventListener('input', count);
  count();

  function addResponse(value) {
    var li = document.createElement('li');
    var input = document.createElement('input');
    input.type = 'text';
    input.size = 20;
    input.value = value || '';
    var remove = document.createElement('button');
    remove.type = 'button';
    remove.className = 'remove-response';
    remove.textContent = removeText;
    li.appendChild(input);
    li.appendChild(document.createTextNode(' '));
    li.appendChild(remove);
    list.appendChild(li);
    renumber();
  }

  // Responses bind by index (touchBaseResponses[0], [1], ...), so they are numbered in order.
  function renumber() {
    var inputs = list.querySelectorAll('input');
    for (var i = 0; i < inputs.length; i++) {
      inputs[i].name = 'touchBaseResponses[' + i + ']';
    }
  }

  function responses() {
    var values = [];
    var inputs = list.querySelectorAll('input');
    for (var i = 0; i < inputs.length; i++) {
      if (inputs[i].value.trim() !== '') {
        values.push(inputs[i].value.trim());
      }
    }
    return values;
  }

  list.addEventListener('click', function (event) {
    if (event.target.className === 'remove-response') {
      list.removeChild(event.target.parentNode);
      renumber();
    }
  });
  document.getElementById('add-response').addEventListener('click', function () {
    addResponse('');
  });

  // Empty response boxes are left out, or two of them would count as duplicates.
  form.addEventListener('submit', function () {
    var inputs = list.querySelectorAll('input');
    var index = 0;
    for (var i = 0; i < inputs.length; i++) {
      if (inputs[i].value.trim() === '') {
        inputs[i].disabled = true;
      } else {
        inputs[i].name = 'touchBaseResponses[' + index++ + ']';
      }
    }
  });
  // Coming back to the page from the browser history re-enables the boxes.
  window.addEventListener('pageshow', function () {
    var inputs = list.querySelectorAll('input');
    for (var i = 0; i < inputs.length; i++) {
      inputs[i].disabled = false;
    }
    renumber();
  });

  function show(lines, cssClass) {
    messages.innerHTML = '';
    for (var i = 0; i < lines.length; i++) {
      var p = document.createElement('p');
      p.className = cssClass;
      p.textContent = lines[i];
      messages.appendChild(p);
    }
  }

  function showErrors(response) {
    return response.text().then(function (text) {
      var lines = [];
      try {
        var errors = JSON.parse(text);
        for (var i = 0; i < errors.length; i++) {
          lines.push(errors[i].errorMessage);
        }
      } catch (e) {
        lines.push('HTTP ' + response.status);
      }
      show(lines, 'errors');
    });
  }

  document.getElementById('template-save').addEventListener('click', function () {
    var body = new URLSearchParams();
    body.append('touchBase.name', document.getElementById('touchBase.name').value);
    body.append('touchBase.message', message.value);
    body.append('touchBase.templateResponses', responses().join('\n'));
    fetch(saveUrl, { method: 'POST', body: body, credentials: 'same-origin' }).then(function (response) {
      if (!response.ok) {
        return showErrors(response);
      }
      return response.json().then(function (saved) {
        var select = document.getElementById('template-select');
        var option = document.createElement('option');
        option.value = saved.id;
        option.textContent = saved.name;
        select.appendChild(option);
        select.value = saved.id;
        show([savedText], 'success');
      });
    });
  });

  document.getElementById('template-load').addEventListener('click', function () {
    var select = document.getElementById('template-select');
    if (!select.value) {
      return;
    }
    var name = select.options[select.selectedIndex].textContent;
    fetch(findUrl + '?id=' + encodeURIComponent(select.value), { credentials: 'same-origin' }).then(function (response) {
      if (!response.ok) {
        return showErrors(response);
      }
      return response.json().then(function (template) {
        message.value = template.message || '';
        count();
        document.getElementById('touchBase.name').value = name;
        list.innerHTML = '';
        var values = (template.templateResponses || '').split('\n');
        for (var i = 0; i < values.length; i++) {
          if (values[i].trim() !== '') {
            addResponse(values[i]);
          }
        }
        if (list.children.length === 0) {
          addResponse('');
        }
        show([], '');
      });
    });
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
