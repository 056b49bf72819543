<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Home screen content, new or edit (GET/POST /home-screen-content/new.html?homeScreenCategory=<categoryId>&homeScreenContent.homeScreenCategoryId=<categoryId>,
     GET /home-screen-content/edit.html?homeScreenContent.id=<id>, POST /home-screen-content/edit.html;
     HomeScreenContentController).
     Model: action, screenList (ReferenceData: code, displayName), success. The controller's @ModelAttribute is named
     "homeScreenCategoryForm", but the handlers bind their own HomeScreenContentForm, which the model holds as
     "homeScreenContentForm": that is the one this form uses, so submitted values and errors show again.
     Binding: homeScreenCategory (HomeScreenCategoryEditor: the category id), homeScreenContent.id,
     homeScreenContent.homeScreenCategoryId (where new content goes), homeScreenContent.name, homeScreenContent.screen.code,
     and the screen fragment's fields (homeScreenContent.screen.content / homeScreenContent.screen.referToId).
     The fragment for the chosen screen comes from /screen/get-home-screen-content-screen.html
     (screen.code, parentId = this content's id, homeScreenCategoryId). --%>
<c:set var="contentForm" value="${homeScreenContentForm}"/>
<c:set var="contentId" value="${contentForm.homeScreenContent.id}"/>
<c:set var="categoryId" value="${contentForm.homeScreenCategory.id}"/>
<c:if test="${empty categoryId}"><c:set var="categoryId" value="${contentForm.homeScreenContent.homeScreenCategoryId}"/></c:if>
<h1>
  <c:choose>
    <c:when test="${not empty contentId}"><spring:message code="homeScreenContent.edit" text="Edit home screen content"/></c:when>
    <c:otherwise><spring:message code="homeScreenContent.new" text="New content"/></c:otherwise>
  </c:choose><%--
  --%><c:if test="${not empty contentForm.homeScreenCategory}">: <c:out value="${contentForm.homeScreenCategory.name}"/></c:if>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="homeScreenContent.saved" text="The content has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${not empty contentId}"><c:url var="contentUrl" value="/home-screen-content/edit.html"/></c:when>
  <c:otherwise><c:url var="contentUrl" value="/home-screen-content/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="homeScreenContentForm" method="post" action="${contentUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="homeScreenCategory" value="<c:out value='${categoryId}'/>">
  <input type="hidden" name="homeScreenContent.homeScreenCategoryId" value="<c:out value='${categoryId}'/>">
  <c:if test="${not empty contentId}">
    <input type="hidden" name="homeScreenContent.id" value="<c:out value='${contentId}'/>">
    <form:hidden path="homeScreenContent.sortOrder"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="homeScreenContent.name"><spring:message code="homeScreenContent.name" text="Name"/></form:label></th>
      <td><form:input path="homeScreenContent.name" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="homeScreenContent.screen.code"><spring:message code="admin.screen.screen" text="Screen"/></form:label></th>
      <td>
        <form:select path="homeScreenContent.screen.code" id="screen-code">
          <form:option value=""><spring:message code="homeScreenContent.chooseScreen" text="Choose a screen"/></form:option>
          <c:if test="${not empty screenList}">
            <form:options items="${screenList}" itemValue="code" itemLabel="displayName"/>
          </c:if>
        </form:select>
      </td>
    </tr>
  </table>
  <%-- The chosen screen's own fields (another view, loaded by URL). --%>
  <div id="screen-fields"></div>
  <p><input type="submit" value="<spring:message code='homeScreenContent.save' text='Save'/>"></p>
</form:form>
<c:if test="${not empty categoryId}">
  <p><a href="<c:url value='/home-screen-category/edit.html'><c:param name='homeScreenCategory.id' value='${categoryId}'/></c:url>"><spring:message code="homeScreenContent.back" text="Back to the category"/></a></p>
</c:if>

<script>
(function () {
  var fragmentUrl = '<c:url value="/screen/get-home-screen-content-screen.html"/>';
  var parentId = '<c:out value="${contentId}"/>';
  var categoryId = '<c:out value="${categoryId}"/>';
  var select = document.getElementById('screen-code');
  var target = document.getElementById('screen-fields');

  function loadFragment() {
    target.innerHTML = '';
    if (!select.value) { return; }
    var xhr = new XMLHttpRequest();
    xhr.open('GET', fragmentUrl + '?screen.code=' + encodeURIComponent(select.value)
        + '&parentId=' + encodeURIComponent(parentId) + '&homeScreenCategoryId=' + encodeURIComponent(categoryId));
    xhr.onload = function () {
      if (xhr.status !== 200) {
        target.textContent = '<spring:message code="homeScreenContent.fragmentError" text="The fields of this screen could not be loaded." javaScriptEscape="true"/>';
        return;
      }
      target.innerHTML = xhr.responseText;
      // Scripts put in through innerHTML do not run: run the fragment's own ones.
      Array.prototype.forEach.call(target.querySelectorAll('script'), function (old) {
        var script = document.createElement('script');
        script.text = old.text;
        old.parentNode.replaceChild(script, old);
      });
    };
    xhr.send();
  }
  select.onchange = loadFragment;
  loadFragment();
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
