<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Optional alert, new or edit (GET/POST /optional-alert/new.html, GET /optional-alert/edit.html?optionalAlert=<id>,
     POST /optional-alert/edit.html, OptionalAlertController). A successful edit shows optionalalert/list instead.
     Model: action ("create" or "edit" on GET; none after a POST), dataGroupList, success.
     Form "optionalAlertForm": optionalAlert (OptionalAlertEditor: the id loads the stored alert),
     optionalAlert.name, optionalAlert.dataGroups (data group ids), optionalAlert.assignTo (person ids).
     Errors: errors.e3 (name), errors.e1 (data groups, not for system admins), errors.e51 (a person outside
     the alert's data groups). --%>
<c:set var="optionalAlertId" value="${optionalAlertForm.optionalAlert.id}"/>
<h1>
  <c:choose>
    <c:when test="${not empty optionalAlertId}"><spring:message code="optionalAlert.edit" text="Edit optional alert"/></c:when>
    <c:otherwise><spring:message code="optionalAlert.new" text="New optional alert"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="optionalAlert.saved" text="The optional alert has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${not empty optionalAlertId}"><c:url var="optionalAlertUrl" value="/optional-alert/edit.html"/></c:when>
  <c:otherwise><c:url var="optionalAlertUrl" value="/optional-alert/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="optionalAlertForm" method="post" action="${optionalAlertUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${not empty optionalAlertId}">
    <input type="hidden" name="optionalAlert" value="<c:out value='${optionalAlertId}'/>">
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="optionalAlert.name"><spring:message code="optionalAlert.name" text="Name"/></form:label></th>
      <td><form:input path="optionalAlert.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="optionalAlert.dataGroups" text="Data groups"/></th>
      <td>
        <c:if test="${not empty dataGroupList}">
          <form:checkboxes path="optionalAlert.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
        </c:if>
        <c:if test="${empty dataGroupList}"><spring:message code="dataGroups.none" text="No data groups."/></c:if>
      </td>
    </tr>
    <tr>
      <th><spring:message code="optionalAlert.assignTo" text="Alert these people"/></th>
      <td>
        <c:set var="pickerName" value="optionalAlert.assignTo"/>
        <c:set var="pickerPeople" value="${optionalAlertForm.optionalAlert.assignTo}"/>
        <%@ include file="/WEB-INF/views/mandatoryalert/person_picker.jspf" %>
        <%-- With every box unticked, this marker makes Spring bind an empty list. --%>
        <input type="hidden" name="_optionalAlert.assignTo" value="on">
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='optionalAlert.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
<p><a href="<c:url value='/optional-alert/list.html'/>"><spring:message code="optionalAlert.back" text="Back to the optional alerts"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
