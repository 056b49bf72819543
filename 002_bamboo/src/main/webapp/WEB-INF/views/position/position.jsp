<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Position create / edit (PositionController: GET/POST /position/new.html,
     GET /position/edit.html?position.id=, POST /position/edit.html).
     Model: positionForm (position: id, externalId, name, reportsTo, assignTo, dataGroups), action (GET
     only), positionList (the positions it can report to: all but this one), dataGroupList,
     success (after a save), notAssigned (POST, when no one is assigned).
     Each assigned person must share a data group with the position when it has any (errors.e35). --%>
<c:set var="editing" value="${not empty positionForm.position.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="position.edit" text="Edit position"/></c:when>
    <c:otherwise><spring:message code="position.new" text="New position"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="position.saved" text="The position has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/position/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/position/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="positionForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <form:hidden path="position.id"/>
    <%-- No editor loads the stored position, so the external id is carried through the page. --%>
    <form:hidden path="position.externalId"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="position.name"><spring:message code="admin.position.name"/></form:label></th>
      <td><form:input path="position.name" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="position.reportsTo"><spring:message code="position.reportsTo" text="Reports to"/></form:label></th>
      <td>
        <form:select path="position.reportsTo">
          <form:option value=""><spring:message code="position.reportsTo.none" text="(nobody)"/></form:option>
          <c:if test="${not empty positionList}">
            <form:options items="${positionList}" itemValue="id" itemLabel="name"/>
          </c:if>
        </form:select>
      </td>
    </tr>
    <tr>
      <th><spring:message code="organisation.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="position.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
          </c:when>
          <c:otherwise><spring:message code="organisation.dataGroups.none" text="No data groups available."/></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><spring:message code="organisation.assignTo" text="People assigned"/></th>
      <td>
        <c:set var="assignPath" value="position.assignTo"/>
        <c:set var="assignedPeople" value="${positionForm.position.assignTo}"/>
        <%@ include file="/WEB-INF/views/common/organisation_people.jspf" %>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='form.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<p><a href="<c:url value='/position/list.html'/>"><spring:message code="position.back" text="Back to the positions"/></a></p>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>Organisation.people('assign-to');</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
