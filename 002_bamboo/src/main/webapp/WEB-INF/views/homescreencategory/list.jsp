<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Home screen categories (GET /home-screen-category/list.html, HomeScreenCategoryController). No model attributes.
     Rows: GET /home-screen-category/api/list.json ({items: [{id, name, dataGroups}]}).
     Copy:   POST /home-screen-category/api/copy.json   fromHomeScreenCategoryId, homeScreenCategory.name
     Rename: POST /home-screen-category/api/rename.json fromHomeScreenCategoryId, homeScreenCategory.id, homeScreenCategory.name
     Delete: POST /home-screen-category/api/delete.json homeScreenCategory.id (its content goes with it)
     Errors come back as 404 with [{errorMessage}] (errors.e3 empty name, errors.e47 at most five categories). --%>
<h1><spring:message code="homeScreenCategory.list.title" text="Home screen categories"/></h1>
<p><spring:message code="homeScreenCategory.list.intro" text="The categories and content shown on the phones' home screen (at most five categories)."/></p>
<p><a href="<c:url value='/home-screen-category/new.html'/>"><spring:message code="homeScreenCategory.new" text="New category"/></a></p>
<div id="messages" class="errors"></div>
<table class="list" id="categories">
  <thead>
    <tr>
      <th><spring:message code="homeScreenCategory.name" text="Category name"/></th>
      <th><spring:message code="homeScreenCategory.dataGroups" text="Data groups"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>
<p id="empty" style="display:none"><spring:message code="homeScreenCategory.none" text="There are no home screen categories yet."/></p>

<script>
(function () {
  var base = '<c:url value="/home-screen-category/"/>';
  var messages = document.getElementById('messages');

  function send(method, url, body, done) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, url);
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onload = function () {
      messages.textContent = '';
      if (xhr.status === 200) { done(xhr.responseText ? JSON.parse(xhr.responseText) : null); return; }
      if (xhr.status === 403) { messages.textContent = '<spring:message code="list.denied" text="You may not change this record." javaScriptEscape="true"/>'; return; }
      try {
        messages.textContent = JSON.parse(xhr.responseText).map(function (e) { return e.errorMessage; }).join(' ');
      } catch (e) {
        messages.textContent = 'Error ' + xhr.status;
      }
    };
    xhr.send(body);
  }

  function button(text, action) {
    var b = document.createElement('button');
    b.type = 'button';
    b.textContent = text;
    b.onclick = action;
    return b;
  }

  function load() {
    send('GET', base + 'api/list.json', null, function (data) {
      var body = document.querySelector('#categories tbody');
      body.innerHTML = '';
      document.getElementById('empty').style.display = data.items.length ? 'none' : '';
      data.items.forEach(function (category) {
        var row = body.insertRow();
        var link = document.createElement('a');
        link.href = base + 'edit.html?homeScreenCategory.id=' + encodeURIComponent(category.id);
        link.textContent = category.name;
        row.insertCell().appendChild(link);
        row.insertCell().textContent = (category.dataGroups || []).map(function (g) { return g.name; }).join(', ');
        var actions = row.insertCell();
        actions.appendChild(button('<spring:message code="list.copy" text="Copy" javaScriptEscape="true"/>', function () {
          var name = prompt('<spring:message code="list.copyName" text="Name of the copy" javaScriptEscape="true"/>', category.name);
          if (name === null) { return; }
          send('POST', base + 'api/copy.json', 'fromHomeScreenCategoryId=' + encodeURIComponent(category.id)
              + '&homeScreenCategory.name=' + encodeURIComponent(name), load);
        }));
        actions.appendChild(document.createTextNode(' '));
        actions.appendChild(button('<spring:message code="list.rename" text="Rename" javaScriptEscape="true"/>', function () {
          var name = prompt('<spring:message code="list.newName" text="New name" javaScriptEscape="true"/>', category.name);
          if (name === null) { return; }
          send('POST', base + 'api/rename.json', 'fromHomeScreenCategoryId=' + encodeURIComponent(category.id)
              + '&homeScreenCategory.id=' + encodeURIComponent(category.id)
              + '&homeScreenCategory.name=' + encodeURIComponent(name), load);
        }));
        actions.appendChild(document.createTextNode(' '));
        actions.appendChild(button('<spring:message code="list.delete" text="Delete" javaScriptEscape="true"/>', function () {
          if (!confirm('<spring:message code="homeScreenCategory.confirmDelete" text="Delete this category and its content?" javaScriptEscape="true"/>')) { return; }
          send('POST', base + 'api/delete.json', 'homeScreenCategory.id=' + encodeURIComponent(category.id), load);
        }));
      });
    });
  }
  load();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
