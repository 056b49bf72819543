<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Screen-type fragment: the emergency contact to call (CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT), loaded into the activity, role responsibility and home screen
     content forms by /screen/get-*-screen.html (ScreenController).
     Model: field ("activity", "roleResponsibility" or "homeScreenContent": the form's entity path),
     screen (the stored screen of this type for the record, or null), emergencyContactList.
     The select binds <field>.screen.referToId. --%>
<label for="screen-refer-to"><spring:message code="admin.screen.emergencyContact" text="Emergency contact" htmlEscape="true"/></label>
<select id="screen-refer-to" name="<c:out value='${field}'/>.screen.referToId">
  <option value=""><spring:message code="scenarioContent.select" text="(choose)" htmlEscape="true"/></option>
  <c:forEach var="item" items="${emergencyContactList}">
    <option value="<c:out value='${item.id}'/>"<c:if test="${not empty screen and item.id == screen.referToId}"> selected</c:if>><c:out value="${item.description}"/></option>
  </c:forEach>
</select>
<c:if test="${empty emergencyContactList}">
  <span><spring:message code="scenarioContent.noChoices" text="There is nothing to choose from yet." htmlEscape="true"/></span>
</c:if>
