<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Department create / edit page (DepartmentController: GET/POST /department/new.html,
     GET /department/edit.html?id=, POST /department/edit.html).
     Model: departmentForm (department: id, name, dataGroups), action (GET only), currentPage,
     departmentList (not used), dataGroupList, success (after a save). --%>
<c:set var="editing" value="${not empty departmentForm.department.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="department.edit" text="Edit department"/></c:when>
    <c:otherwise><spring:message code="department.new" text="New department"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="department.saved" text="The department has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/department/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/department/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="departmentForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <%-- DepartmentEditor loads the stored department before the department.* fields are bound. --%>
    <input type="hidden" name="department" value="<c:out value='${departmentForm.department.id}'/>">
    <form:hidden path="department.id"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="department.name"><spring:message code="admin.department.name"/></form:label></th>
      <td><form:input path="department.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="organisation.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="department.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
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

<p><a href="<c:url value='/department/list.html'/>"><spring:message code="department.back" text="Back to the departments"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
