<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- Department dialog fragment (DepartmentController: GET /department/api/new.* and
     /department/api/edit.*?departmentId=), loaded into the <dialog> of department/list by
     static/js/organisation.js, which posts the form to /department/api/save.json (answer: {id, name},
     or a list of {errorMessage} with 404 / 403).
     Model: departmentForm (department: id, name, dataGroups), currentPage, dataGroupList. --%>
<spring:htmlEscape defaultHtmlEscape="true"/>
<c:url var="saveUrl" value="/department/api/save.json"/>
<form:form modelAttribute="departmentForm" method="post" action="${saveUrl}" id="department-dialog-form" cssClass="dialog-form">
  <h2>
    <c:choose>
      <c:when test="${not empty departmentForm.department.id}"><spring:message code="department.edit" text="Edit department"/></c:when>
      <c:otherwise><spring:message code="department.new" text="New department"/></c:otherwise>
    </c:choose>
  </h2>
  <div class="dialog-errors"></div>
  <c:if test="${not empty departmentForm.department.id}">
    <%-- DepartmentEditor loads the stored department before the department.* fields are bound. --%>
    <input type="hidden" name="department" value="<c:out value='${departmentForm.department.id}'/>">
  </c:if>
  <form:hidden path="department.id"/>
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
      <td>
        <input type="submit" value="<spring:message code='form.save' text='Save'/>">
        <button type="button" class="dialog-cancel"><spring:message code="form.cancel" text="Cancel"/></button>
      </td>
    </tr>
  </table>
</form:form>
