<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment loaded into the relocation site form: the places the geocoder found for an address
     (/relocation/get-geocode-results.html?address=, RelocationController.getGecodeResults).
     Model: geocodeResponse (GeocodeResponse; only when the geocoder answered "OK"): results[] with
     formattedAddress and geometry.location.lat/lng. Each place has a button carrying its values in
     data-address, data-lat and data-lng, which the page copies into the form. --%>
<c:choose>
  <c:when test="${not empty geocodeResponse and not empty geocodeResponse.results}">
    <ul class="geocode-results">
      <c:forEach var="result" items="${geocodeResponse.results}">
        <li>
          <c:out value="${result.formattedAddress}"/>
          (<c:out value="${result.geometry.location.lat}"/>, <c:out value="${result.geometry.location.lng}"/>)
          <button type="button" data-address="<c:out value='${result.formattedAddress}'/>"
              data-lat="<c:out value='${result.geometry.location.lat}'/>"
              data-lng="<c:out value='${result.geometry.location.lng}'/>"><spring:message code="relocation.useAddress" text="Use this address" htmlEscape="true"/></button>
        </li>
      </c:forEach>
    </ul>
  </c:when>
  <c:otherwise>
    <p class="errors"><spring:message code="relocation.addressNotFound" text="No place was found for this address." htmlEscape="true"/></p>
  </c:otherwise>
</c:choose>
