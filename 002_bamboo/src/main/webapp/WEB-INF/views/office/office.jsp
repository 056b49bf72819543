<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Office create / edit (OfficeController: GET/POST /office/new.html, GET/POST /office/edit.html
     with office=<id>, loaded by OfficeEditor).
     Model: officeForm (office: id, name, address, latitude, longitude, dataGroups), action (GET only:
     create / edit), dataGroupList (the data groups offered), success (after a save), officeList
     (POST, not used). Name, latitude and longitude are required (the address only when all three
     are empty); a user who is not a system admin can only save an office in one of their data groups. --%>
<c:set var="editing" value="${not empty officeForm.office.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="office.edit" text="Edit office"/></c:when>
    <c:otherwise><spring:message code="office.new" text="New office"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="office.saved" text="The office has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/office/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/office/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="officeForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <%-- "office" is bound before "office.*": OfficeEditor loads the stored office, so what this page
         does not show (phone number, other attributes, external id, status) is kept. --%>
    <input type="hidden" name="office" value="<c:out value='${officeForm.office.id}'/>">
    <form:hidden path="office.id"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="office.name"><spring:message code="admin.office.name"/></form:label></th>
      <td><form:input path="office.name" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="office.address"><spring:message code="admin.office.address"/></form:label></th>
      <td><form:textarea path="office.address" rows="3" cols="40"/></td>
    </tr>
    <tr>
      <th><form:label path="office.latitude"><spring:message code="admin.office.latitude"/></form:label></th>
      <td><form:input path="office.latitude" size="20"/></td>
    </tr>
    <tr>
      <th><form:label path="office.longitude"><spring:message code="admin.office.longitude"/></form:label></th>
      <td><form:input path="office.longitude" size="20"/></td>
    </tr>
    <tr>
      <th><spring:message code="organisation.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="office.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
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

<p><a href="<c:url value='/office/list.html'/>"><spring:message code="office.back" text="Back to the offices"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
