<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A role template (RoleTemplateController): GET/POST /role-template/new.html,
     GET /role-template/edit.html?roleTemplate.id=, POST /role-template/edit.html.
     Model: action (create/edit on GET), roleTemplateList (create), success.
     Form "roleTemplateForm": roleTemplate.id, roleTemplate.name. A template's responsibilities are
     role responsibilities whose parent is the template (role-responsibility screens). --%>
<c:set var="template" value="${roleTemplateForm.roleTemplate}"/>
<c:set var="isEdit" value="${not empty template.id}"/>

<h1>
  <c:choose>
    <c:when test="${isEdit}"><spring:message code="roleTemplate.edit" text="Role template"/>: <c:out value="${template.name}"/></c:when>
    <c:otherwise><spring:message code="roleTemplate.new" text="New role template"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/role-template/list.html'/>"><spring:message code="roleTemplate.back" text="Back to the role templates"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="roleTemplate.saved" text="The role template has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${isEdit}"><c:url var="formUrl" value="/role-template/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/role-template/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="roleTemplateForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${isEdit}"><form:hidden path="roleTemplate.id"/></c:if>
  <table class="form">
    <tr>
      <th><form:label path="roleTemplate.name"><spring:message code="admin.roleTemplate.name" text="Name"/></form:label></th>
      <td><form:input path="roleTemplate.name" size="50"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='roleTemplate.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:if test="${isEdit}">
  <h2><spring:message code="roleTemplate.responsibilities" text="Responsibilities"/></h2>
  <p>
    <a href="<c:url value='/role-responsibility/list.html'><c:param name='roleResponsibility.parentId' value='${template.id}'/><c:param name='searchCriteria.dependentId' value='${template.id}'/></c:url>"><spring:message code="roleTemplate.editResponsibilities" text="Edit the responsibilities of this template"/></a>
  </p>
</c:if>

<c:if test="${not isEdit and not empty roleTemplateList}">
  <h2><spring:message code="roleTemplate.existing" text="Existing role templates"/></h2>
  <ul>
    <c:forEach var="existing" items="${roleTemplateList}">
      <li><a href="<c:url value='/role-template/edit.html'><c:param name='roleTemplate.id' value='${existing.id}'/></c:url>"><c:out value="${existing.name}"/></a></li>
    </c:forEach>
  </ul>
</c:if>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
