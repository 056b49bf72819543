<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- BES server create / edit (BesController: GET/POST /bes/new.html, GET /bes/edit.html?id=,
     POST /bes/edit.html; system admins).
     Model: besForm (bes: id, name, domain, ipAddress, port, encrypted), action (GET only), besList
     (not used), success (after a save). The name is required (errors.e3); a port that is not a
     number is a binding error (typeMismatch). --%>
<c:set var="editing" value="${not empty besForm.bes.id}"/>
<h1>
  <c:choose>
    <c:when test="${editing}"><spring:message code="bes.edit" text="Edit BES server"/></c:when>
    <c:otherwise><spring:message code="bes.new" text="New BES server"/></c:otherwise>
  </c:choose>
</h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="bes.saved" text="The BES server has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${editing}"><c:url var="formUrl" value="/bes/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/bes/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="besForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${editing}">
    <%-- BesEditor loads the stored server before the bes.* fields are bound. --%>
    <input type="hidden" name="bes" value="<c:out value='${besForm.bes.id}'/>">
    <form:hidden path="bes.id"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="bes.name"><spring:message code="admin.bes.name"/></form:label></th>
      <td><form:input path="bes.name" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="bes.domain"><spring:message code="bes.domain" text="Domain"/></form:label></th>
      <td><form:input path="bes.domain" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="bes.ipAddress"><spring:message code="bes.ipAddress" text="IP address"/></form:label></th>
      <td><form:input path="bes.ipAddress" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="bes.port"><spring:message code="bes.port" text="Port"/></form:label></th>
      <td><form:input path="bes.port" size="8"/></td>
    </tr>
    <tr>
      <th><spring:message code="bes.encrypted" text="Encrypted (HTTPS)"/></th>
      <td><form:checkbox path="bes.encrypted"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='form.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<p><a href="<c:url value='/bes/list.html'/>"><spring:message code="bes.back" text="Back to the BES servers"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
