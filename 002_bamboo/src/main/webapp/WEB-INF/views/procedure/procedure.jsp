<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- General content (ProcedureController): GET/POST /procedure/new.html,
     GET /procedure/edit.html?procedure.id=, POST /procedure/edit.html.
     Model: action (create/edit on GET), dataGroupList, success.
     Form "procedureForm": procedure.id, procedure.name, procedure.text (HTML allowed),
     procedure.dataGroups (ids; required when a user who is not a system administrator creates one). --%>
<c:set var="procedure" value="${procedureForm.procedure}"/>
<c:set var="isEdit" value="${not empty procedure.id}"/>

<h1>
  <c:choose>
    <c:when test="${isEdit}"><spring:message code="procedure.edit" text="General content"/>: <c:out value="${procedure.name}"/></c:when>
    <c:otherwise><spring:message code="procedure.new" text="New general content"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/procedure/list.html'/>"><spring:message code="procedure.back" text="Back to the general content"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="procedure.saved" text="The general content has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${isEdit}"><c:url var="formUrl" value="/procedure/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/procedure/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="procedureForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${isEdit}">
    <form:hidden path="procedure.id"/>
    <form:hidden path="procedure.sortOrder"/>
    <form:hidden path="procedure.externalId"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="procedure.name"><spring:message code="admin.procedure.name" text="Name"/></form:label></th>
      <td><form:input path="procedure.name" size="50"/></td>
    </tr>
    <tr>
      <th><form:label path="procedure.text"><spring:message code="admin.procedure.text" text="Text"/></form:label></th>
      <td>
        <form:textarea path="procedure.text" rows="14" cols="80"/><br>
        <spring:message code="procedure.text.help" text="The text may hold HTML."/>
      </td>
    </tr>
    <tr>
      <th><spring:message code="admin.procedure.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="procedure.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" delimiter="<br>"/>
          </c:when>
          <c:otherwise><spring:message code="procedure.noDataGroups" text="No data groups."/></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='procedure.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
