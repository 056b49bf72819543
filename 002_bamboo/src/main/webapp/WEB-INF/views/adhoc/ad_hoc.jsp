<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Ad hoc download (AdHocController, saving is for system administrators only):
     GET/POST /ad-hoc/new.html, GET/POST /ad-hoc/edit.html?adHoc=<id>.
     Model: action ("create"/"edit" on GET; absent after a POST), iphoneDist (List<IphoneDist> of the global
     configuration, for the bundle ids), adHocList and success after a POST.
     Form "adHocForm": adHoc [E AdHocEditor: id], adHoc.bundleId, adHoc.downloadUrl (required), adHoc.target
     (required), adHoc.sortOrder (digits, errors.e2), adHoc.enabled. --%>
<c:set var="adHoc" value="${adHocForm.adHoc}"/>
<c:set var="editing" value="${not empty adHoc and not empty adHoc.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="adHoc.editTitle" text="Edit ad hoc download"/></c:when>
    <c:otherwise><spring:message code="adHoc.newTitle" text="New ad hoc download"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/ad-hoc/list.html'/>"><spring:message code="adHoc.backToList" text="Back to the list"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="adHoc.saved" text="The ad hoc download has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/ad-hoc/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/ad-hoc/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="adHocForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <input type="hidden" name="adHoc" value="<c:out value='${adHoc.id}'/>">
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="adHoc.bundleId"><spring:message code="adHoc.bundleId" text="Bundle ID"/></form:label></th>
      <td>
        <form:input path="adHoc.bundleId" size="40" list="bundle-ids"/>
        <datalist id="bundle-ids">
          <c:forEach var="dist" items="${iphoneDist}">
            <option value="<c:out value='${dist.bundleId}'/>"></option>
          </c:forEach>
        </datalist>
      </td>
    </tr>
    <tr>
      <th><form:label path="adHoc.downloadUrl"><spring:message code="admin.adHoc.downloadUrl"/></form:label></th>
      <td><form:input path="adHoc.downloadUrl" size="60"/></td>
    </tr>
    <tr>
      <th><form:label path="adHoc.target"><spring:message code="admin.adHoc.target"/></form:label></th>
      <td><form:input path="adHoc.target" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="adHoc.sortOrder"><spring:message code="admin.sortOrder"/></form:label></th>
      <td><form:input path="adHoc.sortOrder" size="4"/></td>
    </tr>
    <tr>
      <th><form:label path="adHoc.enabled"><spring:message code="adHoc.enabled" text="Enabled"/></form:label></th>
      <td><form:checkbox path="adHoc.enabled" id="adHoc.enabled"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='adHoc.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
