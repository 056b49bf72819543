<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Data group create / edit (DataGroupController: GET/POST /data-group/new.html,
     GET /data-group/edit.html?dataGroup.id=, POST /data-group/edit.html).
     Model: dataGroupForm (dataGroup: id, externalId, name, read, write, assignTo), action (GET only),
     dataGroupList (create GET, not used), success (after a save), notAssigned (POST, when no one is
     assigned). The name must be unique (errors.e45). --%>
<c:set var="editing" value="${not empty dataGroupForm.dataGroup.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="dataGroup.edit" text="Edit data group"/></c:when>
    <c:otherwise><spring:message code="dataGroup.new" text="New data group"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="dataGroup.saved" text="The data group has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/data-group/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/data-group/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="dataGroupForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <form:hidden path="dataGroup.id"/>
    <%-- No editor loads the stored group, so the external id is carried through the page. --%>
    <form:hidden path="dataGroup.externalId"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="dataGroup.name"><spring:message code="admin.dataGroup.name"/></form:label></th>
      <td><form:input path="dataGroup.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="dataGroup.access" text="Access"/></th>
      <td>
        <label><form:checkbox path="dataGroup.read"/> <spring:message code="dataGroup.read" text="Read"/></label>
        <label><form:checkbox path="dataGroup.write"/> <spring:message code="dataGroup.write" text="Write"/></label>
      </td>
    </tr>
    <tr>
      <th><spring:message code="organisation.assignTo" text="People assigned"/></th>
      <td>
        <c:set var="assignPath" value="dataGroup.assignTo"/>
        <c:set var="assignedPeople" value="${dataGroupForm.dataGroup.assignTo}"/>
        <%@ include file="/WEB-INF/views/common/organisation_people.jspf" %>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='form.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<p><a href="<c:url value='/data-group/list.html'/>"><spring:message code="dataGroup.back" text="Back to the data groups"/></a></p>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>Organisation.people('assign-to');</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
