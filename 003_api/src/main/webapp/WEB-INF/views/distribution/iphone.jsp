<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The iPhone app's install page, GET /api/mobile/ios/index.html[?bundleId=] (AppDistributionController).
     Model: appTitle, appIconFilename, bgColour, downloadPageTitle (a message key) and appDownloadUrl,
     which is absent until an .ipa of the bundle has been uploaded in the admin. The install link
     opens the app's manifest (AppDistributionController.downloadManifest) through itms-services. --%>
<spring:htmlEscape defaultHtmlEscape="true"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><spring:message code="${downloadPageTitle}" text="${appTitle}"/></title>
</head>
<body style="background-color: <c:out value='${bgColour}'/>; color: #ffffff; font-family: sans-serif; text-align: center;">
<h1><spring:message code="${downloadPageTitle}" text="${appTitle}"/></h1>
<c:choose>
  <c:when test="${not empty appDownloadUrl}">
    <c:set var="manifestUrl" value="${appDownloadUrl}manifest.plist"/>
    <c:if test="${not empty param.bundleId}">
      <c:set var="manifestUrl" value="${manifestUrl}/${param.bundleId}"/>
    </c:if>
    <c:url var="installUrl" value="itms-services://">
      <c:param name="action" value="download-manifest"/>
      <c:param name="url" value="${manifestUrl}"/>
    </c:url>
    <p><a id="install" style="color: #ffffff;" href="<c:out value='${installUrl}'/>"><spring:message code="api.download.install" text="Tap here to install"/> <c:out value="${appTitle}"/></a></p>
    <p><spring:message code="api.download.hint" text="Open this page in Safari on your iPhone or iPad, then confirm the installation."/></p>
  </c:when>
  <c:otherwise>
    <p id="unavailable"><c:out value="${appTitle}"/> <spring:message code="api.download.unavailable" text="is not available for download yet."/></p>
  </c:otherwise>
</c:choose>
</body>
</html>
