<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment loaded into the relocation site form when its contact type is chosen
     (/relocation/get-contact-screen.html?contactTypeCode=&id=&scenario=, RelocationController).
     Model: externalKeyContactList; relocationForm (the relocation being edited, when id was given). The select
     binds relocation.contact.id. --%>
<label for="relocation-contact"><spring:message code="admin.screen.selectExternalKeyContact" text="External key contact" htmlEscape="true"/></label>
<select id="relocation-contact" name="relocation.contact.id">
  <option value=""><spring:message code="scenarioContent.select" text="(choose)" htmlEscape="true"/></option>
  <c:forEach var="contact" items="${externalKeyContactList}">
    <option value="<c:out value='${contact.id}'/>"<c:if test="${contact.id == relocationForm.relocation.contact.id}"> selected</c:if>><c:out value="${contact.name}"/></option>
  </c:forEach>
</select>
<c:if test="${empty externalKeyContactList}">
  <span><spring:message code="scenarioContent.noChoices" text="There is nothing to choose from yet." htmlEscape="true"/></span>
</c:if>
