<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Audit trail (GET /audit/list.html, AuditController, [SA,REP]). Model: today (yyyy-MM-dd).
     Rows: GET /audit/api/list.json?searchField=&page=&per_page=&sortBy=&sortDir= answers a JSON list of AuditTrail
     (id, personName, actionTypeCode, action, timestampFormatted, ...) and the header Content-Range: items=start-end/total.
     Without a search the API lists today's entries; the search takes words: a date yyyy-MM-dd, part of a person's
     name, or any other text. Sorting: actionTypeCode or timestampFormatted (the default is newest first).
     Detail: /audit/view.html?auditId=<id>. Excel: GET /audit/api/export.xls?searchField=&showHidden=true. --%>
<h1><spring:message code="audit.title" text="Audit trail"/></h1>

<form id="audit-search" onsubmit="return false;">
  <label for="searchField"><spring:message code="audit.search" text="Search"/></label>
  <input type="text" id="searchField" name="searchField" size="40"
         placeholder="<spring:message code='audit.search.hint' text='name, text or date such as {0}' arguments='${today}'/>">
  <button type="submit" id="search-button"><spring:message code="audit.search.submit" text="Search"/></button>
  <c:if test="${not empty today}">
    <button type="button" id="today-button" data-today="<c:out value='${today}'/>"><spring:message code="audit.today" text="Today"/></button>
  </c:if>
</form>

<p>
  <a id="export-link" href="<c:url value='/audit/api/export.xls'/>"><spring:message code="audit.export" text="Export to Excel"/></a>
  <label><input type="checkbox" id="showHidden"> <spring:message code="audit.showHidden" text="with location"/></label>
</p>

<table class="list" id="audit-list">
  <thead>
    <tr>
      <th><spring:message code="audit.person" text="Person"/></th>
      <th><a href="#" data-sort="actionTypeCode"><spring:message code="audit.actionType" text="Action type"/></a></th>
      <th><spring:message code="audit.action" text="Action"/></th>
      <th><a href="#" data-sort="timestampFormatted"><spring:message code="audit.timestamp" text="Time"/></a></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="audit-empty" style="display:none"><spring:message code="audit.none" text="No audit entries found."/></p>
<p id="audit-paging">
  <button type="button" id="previous-page"><spring:message code="audit.previous" text="Previous"/></button>
  <span id="page-info"></span>
  <button type="button" id="next-page"><spring:message code="audit.next" text="Next"/></button>
</p>

<script>
(function () {
  var listUrl = '<c:url value="/audit/api/list.json"/>';
  var exportUrl = '<c:url value="/audit/api/export.xls"/>';
  var viewUrl = '<c:url value="/audit/view.html"/>';
  var perPage = 20;
  var state = { page: 1, search: '', sortBy: '', sortDir: '' };
  var tbody = document.querySelector('#audit-list tbody');
  var field = document.getElementById('searchField');

  function cell(row, value) {
    var td = document.createElement('td');
    td.textContent = value == null ? '' : value;
    row.appendChild(td);
    return td;
  }

  function updateExportLink() {
    var params = [];
    if (state.search) {
      params.push('searchField=' + encodeURIComponent(state.search));
    }
    if (document.getElementById('showHidden').checked) {
      params.push('showHidden=true');
    }
    document.getElementById('export-link').href = exportUrl + (params.length ? '?' + params.join('&') : '');
  }

  function load() {
    var params = ['page=' + state.page, 'per_page=' + perPage];
    if (state.search) {
      // a search carries its page in its own value, as the controller reads it: "name.json?page=2"
      params.push('searchField=' + encodeURIComponent(state.search + '.json?page=' + state.page));
    }
    if (state.sortBy) {
      params.push('sortBy=' + encodeURIComponent(state.sortBy), 'sortDir=' + state.sortDir);
    }
    fetch(listUrl + '?' + params.join('&'), { credentials: 'same-origin' }).then(function (response) {
      // Content-Range: items=<start>-<end>/<total>
      var range = /\/(\d+)$/.exec(response.headers.get('Content-Range') || '');
      var total = range ? parseInt(range[1], 10) : 0;
      return response.json().then(function (items) { return { items: items || [], total: total }; });
    }).then(function (result) {
      tbody.innerHTML = '';
      document.getElementById('audit-empty').style.display = result.items.length ? 'none' : '';
      result.items.forEach(function (audit) {
        var row = document.createElement('tr');
        var person = cell(row, '');
        var link = document.createElement('a');
        link.href = viewUrl + '?auditId=' + encodeURIComponent(audit.id);
        link.textContent = audit.personName || audit.personId || audit.id;
        person.appendChild(link);
        cell(row, audit.actionTypeCode);
        cell(row, audit.action);
        cell(row, audit.timestampFormatted);
        tbody.appendChild(row);
      });
      var pages = Math.max(1, Math.ceil(result.total / perPage));
      document.getElementById('page-info').textContent = state.page + ' / ' + pages + ' (' + result.total + ')';
      document.getElementById('previous-page').disabled = state.page <= 1;
      document.getElementById('next-page').disabled = state.page >= pages;
      updateExportLink();
    });
  }

  document.getElementById('audit-search').onsubmit = function () {
    state.search = field.value.trim();
    state.page = 1;
    load();
    return false;
  };
  var todayButton = document.getElementById('today-button');
  if (todayButton) {
    todayButton.onclick = function () {
      field.value = todayButton.getAttribute('data-today');
      document.getElementById('audit-search').onsubmit();
    };
  }
  document.getElementById('showHidden').onchange = updateExportLink;
  document.getElementById('previous-page').onclick = function () { state.page--; load(); };
  document.getElementById('next-page').onclick = function () { state.page++; load(); };
  Array.prototype.forEach.call(document.querySelectorAll('#audit-list a[data-sort]'), function (a) {
    a.onclick = function () {
      var sortBy = a.getAttribute('data-sort');
      state.sortDir = state.sortBy === sortBy && state.sortDir === 'asc' ? 'desc' : 'asc';
      state.sortBy = sortBy;
      state.page = 1;
      load();
      return false;
    };
  });

  load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
