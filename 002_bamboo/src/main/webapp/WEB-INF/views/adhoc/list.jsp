<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Ad hoc downloads (GET /ad-hoc/list.html, AdHocController). No model attributes; the rows come from
     GET /ad-hoc/api/list ({items:[{id, bundleId, downloadUrl, target, sortOrder, enabled}]}).
     Delete: POST /ad-hoc/api/delete.json with adHoc=<id>: "success", or 404 [{errorMessage}] (errors.e5), 403 when
     the user is not a system administrator. Create/edit: /ad-hoc/new.html, /ad-hoc/edit.html?adHoc=<id>. --%>
<h1><spring:message code="adHoc.title" text="Ad hoc downloads"/></h1>

<p><a href="<c:url value='/ad-hoc/new.html'/>"><spring:message code="adHoc.new" text="New ad hoc download"/></a></p>

<div id="errors" class="errors"></div>
<table class="list" id="ad-hoc-list">
  <thead>
    <tr>
      <th><spring:message code="adHoc.bundleId" text="Bundle ID"/></th>
      <th><spring:message code="admin.adHoc.downloadUrl"/></th>
      <th><spring:message code="admin.adHoc.target"/></th>
      <th><spring:message code="admin.sortOrder"/></th>
      <th><spring:message code="adHoc.enabled" text="Enabled"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="ad-hoc-empty" style="display:none"><spring:message code="adHoc.none" text="No ad hoc downloads."/></p>

<script>
(function () {
  var listUrl = '<c:url value="/ad-hoc/api/list"/>';
  var deleteUrl = '<c:url value="/ad-hoc/api/delete.json"/>';
  var editUrl = '<c:url value="/ad-hoc/edit.html"/>';
  var text = {
    edit: '<spring:message code="adHoc.edit" text="Edit" javaScriptEscape="true"/>',
    del: '<spring:message code="adHoc.delete" text="Delete" javaScriptEscape="true"/>',
    confirm: '<spring:message code="adHoc.delete.confirm" text="Delete this ad hoc download?" javaScriptEscape="true"/>',
    yes: '<spring:message code="adHoc.yes" text="yes" javaScriptEscape="true"/>',
    no: '<spring:message code="adHoc.no" text="no" javaScriptEscape="true"/>',
    denied: '<spring:message code="adHoc.denied" text="Only a system administrator can do this." javaScriptEscape="true"/>',
    failed: '<spring:message code="adHoc.failed" text="The request failed." javaScriptEscape="true"/>'
  };
  var tbody = document.querySelector('#ad-hoc-list tbody');
  var errors = document.getElementById('errors');

  function cell(row, value) {
    var td = document.createElement('td');
    td.textContent = value == null ? '' : value;
    row.appendChild(td);
    return td;
  }

  function showErrors(response) {
    if (response.status === 403) {
      errors.textContent = text.denied;
      return;
    }
    response.json().then(function (list) {
      errors.textContent = list.map(function (e) { return e.errorMessage; }).join(' ');
    }, function () { errors.textContent = text.failed; });
  }

  function remove(id) {
    if (!confirm(text.confirm)) {
      return;
    }
    errors.textContent = '';
    fetch(deleteUrl, {
      method: 'POST', credentials: 'same-origin',
      headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
      body: 'adHoc=' + encodeURIComponent(id)
    }).then(function (response) {
      if (response.ok) {
        load();
      } else {
        showErrors(response);
      }
    });
  }

  function load() {
    fetch(listUrl, { credentials: 'same-origin' }).then(function (response) {
      return response.json();
    }).then(function (data) {
      var items = (data && data.items) || [];
      tbody.innerHTML = '';
      document.getElementById('ad-hoc-empty').style.display = items.length ? 'none' : '';
      items.forEach(function (item) {
        var row = document.createElement('tr');
        cell(row, item.bundleId);
        cell(row, item.downloadUrl);
        cell(row, item.target);
        cell(row, item.sortOrder);
        cell(row, item.enabled ? text.yes : text.no);
        var actions = cell(row, '');
        var edit = document.createElement('a');
        edit.href = editUrl + '?adHoc=' + encodeURIComponent(item.id);
        edit.textContent = text.edit;
        actions.appendChild(edit);
        actions.appendChild(document.createTextNode(' '));
        var button = document.createElement('button');
        button.type = 'button';
        button.textContent = text.del;
        button.onclick = function () { remove(item.id); };
        actions.appendChild(button);
        tbody.appendChild(row);
      });
    });
  }

  load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
