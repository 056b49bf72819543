<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Home screen category, new or edit (GET/POST /home-screen-category/new.html,
     GET /home-screen-category/edit.html?homeScreenCategory.id=<id>, POST /home-screen-category/edit.html;
     HomeScreenCategoryController).
     Model: action ("create"/"edit" on GET), dataGroupList, homeScreenContent (the category's content, once it
     has an id), success.
     Form "homeScreenCategoryForm": homeScreenCategory.id, homeScreenCategory.name (errors.e3; errors.e47 when
     creating past the maximum), homeScreenCategory.dataGroups (data group ids).
     The content below is handled through /home-screen-content/*: rows from api/list.json?searchCriteria.dependentId=<id>,
     rename (fromHomeScreenContentId, homeScreenContent.name), copy (the same), delete (homeScreenContent.id). --%>
<c:set var="categoryId" value="${homeScreenCategoryForm.homeScreenCategory.id}"/>
<h1>
  <c:choose>
    <c:when test="${not empty categoryId}"><spring:message code="homeScreenCategory.edit" text="Edit home screen category"/></c:when>
    <c:otherwise><spring:message code="homeScreenCategory.new" text="New category"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="homeScreenCategory.saved" text="The category has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${not empty categoryId}"><c:url var="categoryUrl" value="/home-screen-category/edit.html"/></c:when>
  <c:otherwise><c:url var="categoryUrl" value="/home-screen-category/new.html"/></c:otherwise>
</c:choose>
<c:if test="${empty homeScreenCategoryForm.homeScreenCategory}">
  <p class="errors"><spring:message code="homeScreenCategory.notFound" text="This category does not exist (any more)."/></p>
</c:if>
<c:if test="${not empty homeScreenCategoryForm.homeScreenCategory}">
<form:form modelAttribute="homeScreenCategoryForm" method="post" action="${categoryUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <form:hidden path="homeScreenCategory.id"/>
  <table class="form">
    <tr>
      <th><form:label path="homeScreenCategory.name"><spring:message code="homeScreenCategory.name" text="Category name"/></form:label></th>
      <td><form:input path="homeScreenCategory.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="homeScreenCategory.dataGroups" text="Data groups"/></th>
      <td>
        <c:if test="${not empty dataGroupList}">
          <form:checkboxes path="homeScreenCategory.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
        </c:if>
        <c:if test="${empty dataGroupList}"><spring:message code="dataGroups.none" text="No data groups."/></c:if>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='homeScreenCategory.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
</c:if>

<c:if test="${not empty categoryId}">
  <h2><spring:message code="homeScreenContent.list.title" text="Content"/></h2>
  <c:url var="newContentUrl" value="/home-screen-content/new.html">
    <c:param name="homeScreenCategory" value="${categoryId}"/>
    <c:param name="homeScreenContent.homeScreenCategoryId" value="${categoryId}"/>
  </c:url>
  <p><a href="${newContentUrl}"><spring:message code="homeScreenContent.new" text="New content"/></a></p>
  <div id="messages" class="errors"></div>
  <table class="list" id="contents">
    <thead>
      <tr>
        <th><spring:message code="homeScreenContent.name" text="Name"/></th>
        <th><spring:message code="admin.screen.screen" text="Screen"/></th>
        <th></th>
      </tr>
    </thead>
    <tbody>
      <%-- Filled from the model first; the script below redraws it from the list API. --%>
      <c:forEach var="content" items="${homeScreenContent}">
        <tr>
          <td><a href="<c:url value='/home-screen-content/edit.html'><c:param name='homeScreenContent.id' value='${content.id}'/></c:url>"><c:out value="${content.name}"/></a></td>
          <td><c:out value="${content.screenName}"/></td>
          <td></td>
        </tr>
      </c:forEach>
    </tbody>
  </table>
  <p id="empty" <c:if test="${not empty homeScreenContent}">style="display:none"</c:if>><spring:message code="homeScreenContent.none" text="This category has no content yet."/></p>

  <script>
  (function () {
    var categoryId = '<spring:message text="${categoryId}" javaScriptEscape="true"/>';
    var base = '<c:url value="/home-screen-content/"/>';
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
      send('GET', base + 'api/list.json?searchCriteria.dependentId=' + encodeURIComponent(categoryId), null, function (data) {
        var body = document.querySelector('#contents tbody');
        body.innerHTML = '';
        document.getElementById('empty').style.display = data.items.length ? 'none' : '';
        data.items.forEach(function (content) {
          var row = body.insertRow();
          var link = document.createElement('a');
          link.href = base + 'edit.html?homeScreenContent.id=' + encodeURIComponent(content.id);
          link.textContent = content.name;
          row.insertCell().appendChild(link);
          row.insertCell().textContent = content.screenName || '';
          var actions = row.insertCell();
          actions.appendChild(button('<spring:message code="list.copy" text="Copy" javaScriptEscape="true"/>', function () {
            var name = prompt('<spring:message code="list.copyName" text="Name of the copy" javaScriptEscape="true"/>', content.name);
            if (name === null) { return; }
            send('POST', base + 'api/copy.json', 'fromHomeScreenContentId=' + encodeURIComponent(content.id)
                + '&homeScreenContent.name=' + encodeURIComponent(name), load);
          }));
          actions.appendChild(document.createTextNode(' '));
          actions.appendChild(button('<spring:message code="list.rename" text="Rename" javaScriptEscape="true"/>', function () {
            var name = prompt('<spring:message code="list.newName" text="New name" javaScriptEscape="true"/>', content.name);
            if (name === null) { return; }
            send('POST', base + 'api/rename.json', 'fromHomeScreenContentId=' + encodeURIComponent(content.id)
                + '&homeScreenContent.name=' + encodeURIComponent(name), load);
          }));
          actions.appendChild(document.createTextNode(' '));
          actions.appendChild(button('<spring:message code="list.delete" text="Delete" javaScriptEscape="true"/>', function () {
            if (!confirm('<spring:message code="list.confirmDelete" text="Delete this record?" javaScriptEscape="true"/>')) { return; }
            send('POST', base + 'api/delete.json', 'homeScreenContent.id=' + encodeURIComponent(content.id), load);
          }));
        });
      });
    }
    load();
  })();
  </script>
</c:if>
<p><a href="<c:url value='/home-screen-category/list.html'/>"><spring:message code="homeScreenCategory.back" text="Back to the home screen categories"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
