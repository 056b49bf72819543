<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment: the responses of one message (MessageCentreController).
     GET /touch-base/get-responses.html?touchBaseId= (the message centre reloads it after checking
     for replies); the message centre page also includes it. Model: touchBaseResponses
     (TouchBaseResponse: id, responseText, responseCount, responseLastUpdatedFormatted). --%>
<spring:htmlEscape defaultHtmlEscape="true"/>
<c:choose>
  <c:when test="${not empty touchBaseResponses}">
    <table class="list" id="responses">
      <tr>
        <th><spring:message code="touchbase.centre.response" text="Response"/></th>
        <th><spring:message code="touchbase.centre.count" text="People"/></th>
        <th><spring:message code="touchbase.centre.lastUpdated" text="Last updated"/></th>
        <th></th>
      </tr>
      <c:forEach var="response" items="${touchBaseResponses}">
        <tr class="response">
          <td class="response-text"><c:out value="${response.responseText}"/></td>
          <td class="response-count"><c:out value="${response.responseCount}"/></td>
          <td><c:out value="${response.responseLastUpdatedFormatted}"/></td>
          <td>
            <c:url var="analysisUrl" value="/touch-base/analysis.html"><c:param name="response.id" value="${response.id}"/></c:url>
            <a href="${analysisUrl}"><spring:message code="touchbase.centre.analysis" text="Replies"/></a>
          </td>
        </tr>
      </c:forEach>
    </table>
  </c:when>
  <c:otherwise>
    <p id="responses"><spring:message code="touchbase.centre.noResponses" text="No responses."/></p>
  </c:otherwise>
</c:choose>
