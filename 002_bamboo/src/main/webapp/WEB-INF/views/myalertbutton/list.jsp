<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- My Alert Button incidents (GET /my-alert-button/list.html, MyAlertButtonController).
     Model: myAlertRecords (every incident the user may see), enablePushMessaging (Boolean).
     Forms in the model: myAlertButtonForm, myAlertNoteForm, myAlertNoteStatusForm (not bound here).
     The grid pages through GET /my-alert-button/api/list.json (searchField, page, per_page, sortBy, sortDir;
     a Content-Range header "items=a-b/total"). Per incident:
       notes  GET  /my-alert-button/api/notes.json?myalertbutton.id=<id>          -> [{note, formattedDate, lastModifiedBy}]
       note   POST /my-alert-button/api/notes.json  myAlertButtonId, myAlertNote.note
       status POST /my-alert-button/api/status.json myAlertButtonId, status (at most 12 characters)
       send   POST /my-alert-button/api/send-message.json personId, message (push to the person's devices)
     Errors come back as 404 with [{errorMessage}]. Export: GET /my-alert-button/api/export.xls. --%>
<h1><spring:message code="myAlertButton.title" text="My Alert Button incidents"/></h1>

<p>
  <spring:message code="myAlertButton.count" text="Incidents"/>: <strong id="incident-count"><c:out value="${fn:length(myAlertRecords)}"/></strong>
  | <a id="export" href="<c:url value='/my-alert-button/api/export.xls'/>"><spring:message code="myAlertButton.export" text="Export to Excel"/></a>
</p>

<form id="search-form">
  <label for="search"><spring:message code="myAlertButton.search" text="Search"/></label>
  <input type="text" id="search" size="24">
  <input type="submit" value="<spring:message code='myAlertButton.searchButton' text='Search'/>">
</form>

<div id="messages" class="errors"></div>
<div id="done" class="success"></div>

<table class="list" id="incidents">
  <thead>
    <tr>
      <th><a href="#" data-sort="personName"><spring:message code="myAlertButton.personName" text="Person"/></a></th>
      <th><a href="#" data-sort="email"><spring:message code="myAlertButton.email" text="Email"/></a></th>
      <th><a href="#" data-sort="timestampFormatted"><spring:message code="myAlertButton.raised" text="Raised"/></a></th>
      <th><a href="#" data-sort="status"><spring:message code="myAlertButton.status" text="Status"/></a></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="empty" style="display:none"><spring:message code="myAlertButton.none" text="No incidents."/></p>
<p id="pager">
  <button type="button" id="previous"><spring:message code="list.previous" text="Previous"/></button>
  <span id="page-info"></span>
  <button type="button" id="next"><spring:message code="list.next" text="Next"/></button>
</p>

<div id="incident" style="display:none">
  <h2><spring:message code="myAlertButton.incident" text="Incident"/>: <span id="incident-person"></span></h2>
  <h3><spring:message code="myAlertButton.notes" text="Notes"/></h3>
  <table class="list" id="notes">
    <thead>
      <tr>
        <th><spring:message code="myAlertButton.noteDate" text="When"/></th>
        <th><spring:message code="myAlertButton.noteBy" text="By"/></th>
        <th><spring:message code="myAlertButton.note" text="Note"/></th>
      </tr>
    </thead>
    <tbody></tbody>
  </table>
  <form id="note-form">
    <label for="note"><spring:message code="myAlertButton.addNote" text="Add a note"/></label><br>
    <textarea id="note" rows="3" cols="60"></textarea><br>
    <input type="submit" value="<spring:message code='myAlertButton.saveNote' text='Add note'/>">
  </form>
  <form id="status-form">
    <label for="status"><spring:message code="myAlertButton.status" text="Status"/></label>
    <input type="text" id="status" size="14" maxlength="12">
    <input type="submit" value="<spring:message code='myAlertButton.saveStatus' text='Set status'/>">
  </form>
  <c:if test="${not empty enablePushMessaging and enablePushMessaging}">
    <form id="message-form">
      <label for="message"><spring:message code="myAlertButton.sendMessage" text="Send a message to this person's devices"/></label><br>
      <input type="text" id="message" size="60">
      <input type="submit" value="<spring:message code='myAlertButton.send' text='Send'/>">
    </form>
  </c:if>
  <c:if test="${empty enablePushMessaging or not enablePushMessaging}">
    <p><spring:message code="myAlertButton.pushOff" text="Push messaging is turned off in the configuration."/></p>
  </c:if>
</div>

<script>
(function () {
  var base = '<c:url value="/my-alert-button/api/"/>';
  var perPage = 20;
  var state = { page: 1, total: 0, sortBy: '', sortDir: 'desc', search: '', incident: null };
  var messages = document.getElementById('messages');
  var done = document.getElementById('done');

  function send(method, url, body, ok) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, url);
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onload = function () {
      messages.textContent = '';
      if (xhr.status === 200) { ok(xhr.responseText ? JSON.parse(xhr.responseText) : null, xhr); return; }
      if (xhr.status === 403) { messages.textContent = '<spring:message code="list.denied" text="You may not change this record." javaScriptEscape="true"/>'; return; }
      try {
        messages.textContent = JSON.parse(xhr.responseText).map(function (e) { return e.errorMessage; }).join(' ');
      } catch (e) {
        messages.textContent = 'Error ' + xhr.status;
      }
    };
    xhr.send(body);
  }

  function load() {
    var query = 'page=' + state.page + '&per_page=' + perPage;
    if (state.search) { query += '&searchField=' + encodeURIComponent(state.search); }
    if (state.sortBy) { query += '&sortBy=' + state.sortBy + '&sortDir=' + state.sortDir; }
    send('GET', base + 'list.json?' + query, null, function (rows, xhr) {
      // The total comes from Content-Range; when the server answers every row at once, the
      // page is cut here.
      var range = /\/(\d+)$/.exec(xhr.getResponseHeader('Content-Range') || '');
      state.total = Math.max(range ? parseInt(range[1], 10) : 0, rows.length);
      if (rows.length > perPage) { rows = rows.slice((state.page - 1) * perPage, state.page * perPage); }
      var body = document.querySelector('#incidents tbody');
      body.innerHTML = '';
      document.getElementById('empty').style.display = rows.length ? 'none' : '';
      rows.forEach(function (incident) {
        var row = body.insertRow();
        row.insertCell().textContent = incident.personName;
        row.insertCell().textContent = incident.email;
        row.insertCell().textContent = incident.timestampFormatted;
        row.insertCell().textContent = incident.status;
        var open = document.createElement('button');
        open.type = 'button';
        open.textContent = '<spring:message code="myAlertButton.open" text="Notes and actions" javaScriptEscape="true"/>';
        open.onclick = function () { show(incident); };
        row.insertCell().appendChild(open);
      });
      var pages = Math.max(1, Math.ceil(state.total / perPage));
      document.getElementById('page-info').textContent = state.page + ' / ' + pages;
      document.getElementById('previous').disabled = state.page <= 1;
      document.getElementById('next').disabled = state.page >= pages;
      document.getElementById('export').href = base + 'export.xls' + (state.search ? '?searchField=' + encodeURIComponent(state.search) : '');
    });
  }

  function loadNotes() {
    send('GET', base + 'notes.json?myalertbutton.id=' + encodeURIComponent(state.incident.id), null, function (notes) {
      var body = document.querySelector('#notes tbody');
      body.innerHTML = '';
      (notes || []).forEach(function (note) {
        var row = body.insertRow();
        row.insertCell().textContent = note.formattedDate;
        row.insertCell().textContent = note.lastModifiedBy || '';
        row.insertCell().textContent = note.note;
      });
    });
  }

  function show(incident) {
    state.incident = incident;
    done.textContent = '';
    document.getElementById('incident').style.display = '';
    document.getElementById('incident-person').textContent = incident.personName + ' (' + incident.timestampFormatted + ')';
    document.getElementById('status').value = incident.status || '';
    loadNotes();
  }

  document.getElementById('search-form').onsubmit = function (e) {
    e.preventDefault();
    state.search = document.getElementById('search').value;
    state.page = 1;
    load();
  };
  document.getElementById('previous').onclick = function () { state.page--; load(); };
  document.getElementById('next').onclick = function () { state.page++; load(); };
  Array.prototype.forEach.call(document.querySelectorAll('#incidents a[data-sort]'), function (link) {
    link.onclick = function (e) {
      e.preventDefault();
      var field = link.getAttribute('data-sort');
      state.sortDir = state.sortBy === field && state.sortDir === 'asc' ? 'desc' : 'asc';
      state.sortBy = field;
      load();
    };
  });
  document.getElementById('note-form').onsubmit = function (e) {
    e.preventDefault();
    send('POST', base + 'notes.json', 'myAlertButtonId=' + encodeURIComponent(state.incident.id)
        + '&myAlertNote.note=' + encodeURIComponent(document.getElementById('note').value), function () {
      document.getElementById('note').value = '';
      done.textContent = '<spring:message code="myAlertButton.noteSaved" text="The note has been added." javaScriptEscape="true"/>';
      loadNotes();
    });
  };
  document.getElementById('status-form').onsubmit = function (e) {
    e.preventDefault();
    send('POST', base + 'status.json', 'myAlertButtonId=' + encodeURIComponent(state.incident.id)
        + '&status=' + encodeURIComponent(document.getElementById('status').value), function () {
      done.textContent = '<spring:message code="myAlertButton.statusSaved" text="The status has been changed." javaScriptEscape="true"/>';
      load();
    });
  };
  var messageForm = document.getElementById('message-form');
  if (messageForm) {
    messageForm.onsubmit = function (e) {
      e.preventDefault();
      send('POST', base + 'send-message.json', 'personId=' + encodeURIComponent(state.incident.personId)
          + '&message=' + encodeURIComponent(document.getElementById('message').value), function () {
        document.getElementById('message').value = '';
        done.textContent = '<spring:message code="myAlertButton.messageSent" text="The message has been sent." javaScriptEscape="true"/>';
      });
    };
  }
  load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
