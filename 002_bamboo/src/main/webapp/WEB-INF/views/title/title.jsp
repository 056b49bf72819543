<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Title create / edit page (TitleController: GET/POST /title/new.html,
     GET /title/edit.html?id=, POST /title/edit.html).
     Model: titleForm (title: id, name, dataGroups), action (GET only), currentPage,
     titleList (not used), dataGroupList, success (after a save). --%>
<c:set var="editing" value="${not empty titleForm.title.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="title.edit" text="Edit title"/></c:when>
    <c:otherwise><spring:message code="title.new" text="New title"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="title.saved" text="The title has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/title/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/title/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="titleForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <%-- TitleEditor loads the stored title before the title.* fields are bound. --%>
    <input type="hidden" name="title" value="<c:out value='${titleForm.title.id}'/>">
    <form:hidden path="title.id"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="title.name"><spring:message code="admin.title.name"/></form:label></th>
      <td><form:input path="title.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="organisation.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="title.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
          </c:when>
          <c:otherwise><spring:message code="organisation.dataGroups.none" text="No data groups available."/></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='form.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<p><a href="<c:url value='/title/list.html'/>"><spring:message code="title.back" text="Back to the titles"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
