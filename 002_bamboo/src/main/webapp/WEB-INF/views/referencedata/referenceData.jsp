<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Reference data create / edit (ReferenceDataController: GET/POST /referencedata/new.html,
     GET /referencedata/edit.html?id=, POST /referencedata/edit.html; system admins).
     Model: referenceDataForm (referenceData: id, code, categoryCode, displayName, value;
     categoryCodeList: the CategoryCode names), action (GET only), referenceDataList (not used),
     success (after a save). Category (errors.e1) and display name (errors.e3) are required; a new
     record without a code gets the code DEFAULT. --%>
<c:set var="editing" value="${not empty referenceDataForm.referenceData.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="referenceData.edit" text="Edit reference data"/></c:when>
    <c:otherwise><spring:message code="referenceData.new" text="New reference data"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="referenceData.saved" text="The reference data has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/referencedata/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/referencedata/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="referenceDataForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <%-- ReferenceDataEditor loads the stored record before the referenceData.* fields are bound. --%>
    <input type="hidden" name="referenceData" value="<c:out value='${referenceDataForm.referenceData.id}'/>">
    <form:hidden path="referenceData.id"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="referenceData.categoryCode"><spring:message code="admin.referenceData.categoryCode"/></form:label></th>
      <td>
        <form:select path="referenceData.categoryCode">
          <form:option value=""><spring:message code="form.select" text="(select)"/></form:option>
          <form:options items="${referenceDataForm.categoryCodeList}"/>
        </form:select>
      </td>
    </tr>
    <tr>
      <th><form:label path="referenceData.code"><spring:message code="referenceData.code" text="Code"/></form:label></th>
      <td><form:input path="referenceData.code" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="referenceData.displayName"><spring:message code="admin.referenceData.displayName"/></form:label></th>
      <td><form:input path="referenceData.displayName" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="referenceData.value"><spring:message code="referenceData.value" text="Value"/></form:label></th>
      <td><form:input path="referenceData.value" size="40"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='form.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<p><a href="<c:url value='/referencedata/list.html'/>"><spring:message code="referenceData.back" text="Back to the reference data"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
