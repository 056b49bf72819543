<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Edit an iPhone app (GET/POST /distribution/edit.html?iphoneDist=<bundleId>, DistributionController, [SA]).
     Model: iphoneIpa (bundleId, ipaFilename, authenticateDownload, username), iphoneCert (bundleId, certFilename),
     success after a save. Form "uploadForm" (multipart): iphoneDist [E DistributionEditor: bundle id of the global
     configuration], an optional new fileData (.ipa whose Info.plist CFBundleIdentifier must equal the bundle id,
     errors.e22), an optional new certFile (checked with the password, errors.e24),
     iphoneDist.notificationApnsCertPassword, iphoneDist.notificationTestMode, iphoneDist.authenticateDownload,
     iphoneDist.username (required when set), iphoneDist.password (empty keeps the stored one). --%>
<h1><spring:message code="distribution.edit" text="Edit iPhone app"/></h1>
<p><a href="<c:url value='/distribution/list.html'/>"><spring:message code="distribution.backToList" text="Back to the app list"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="distribution.saved" text="The app has been saved."/></p>
</c:if>

<c:choose>
<c:when test="${empty uploadForm.iphoneDist}">
  <p class="errors"><spring:message code="distribution.notFound" text="This app was not found."/></p>
</c:when>
<c:otherwise>
<c:set var="dist" value="${uploadForm.iphoneDist}"/>
<table class="details">
  <tr>
    <th><spring:message code="distribution.bundleId" text="Bundle ID"/></th>
    <td id="bundle-id"><c:out value="${dist.bundleId}"/></td>
  </tr>
  <tr>
    <th><spring:message code="distribution.version" text="Version"/></th>
    <td><c:out value="${dist.version}"/></td>
  </tr>
  <tr>
    <th><spring:message code="distribution.published" text="Published"/></th>
    <td><c:if test="${not empty dist.published}"><fmt:formatDate value="${dist.published}" pattern="yyyy-MM-dd HH:mm"/></c:if></td>
  </tr>
  <tr>
    <th><spring:message code="distribution.ipaFile" text="Application file"/></th>
    <td><c:if test="${not empty iphoneIpa}"><c:out value="${iphoneIpa.ipaFilename}"/></c:if></td>
  </tr>
  <tr>
    <th><spring:message code="distribution.certFile" text="Push certificate"/></th>
    <td><c:if test="${not empty iphoneCert}"><c:out value="${iphoneCert.certFilename}"/></c:if></td>
  </tr>
</table>

<c:url var="editUrl" value="/distribution/edit.html"/>
<form:form modelAttribute="uploadForm" method="post" action="${editUrl}" enctype="multipart/form-data">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="iphoneDist" value="<c:out value='${dist.bundleId}'/>">
  <table class="form">
    <tr>
      <th><label for="fileData"><spring:message code="distribution.newIpa" text="New application file (.ipa, optional)"/></label></th>
      <td><input type="file" id="fileData" name="fileData" accept=".ipa"></td>
    </tr>
    <tr>
      <th><label for="certFile"><spring:message code="distribution.newCert" text="New push certificate (optional)"/></label></th>
      <td><input type="file" id="certFile" name="certFile" accept=".p12,.pfx"></td>
    </tr>
    <tr>
      <th><form:label path="iphoneDist.notificationApnsCertPassword"><spring:message code="admin.distribution.notificationApnsCertPassword"/></form:label></th>
      <td><form:password path="iphoneDist.notificationApnsCertPassword"/> <spring:message code="distribution.passwordKept" text="(leave empty to keep the stored one)"/></td>
    </tr>
    <tr>
      <th><form:label path="iphoneDist.notificationTestMode"><spring:message code="distribution.notificationTestMode" text="Push gateway"/></form:label></th>
      <td>
        <form:select path="iphoneDist.notificationTestMode">
          <form:option value="false"><spring:message code="distribution.production" text="Production"/></form:option>
          <form:option value="true"><spring:message code="distribution.sandbox" text="Sandbox (test)"/></form:option>
        </form:select>
      </td>
    </tr>
    <tr>
      <th><form:label path="iphoneDist.authenticateDownload"><spring:message code="distribution.authenticateDownload" text="Download needs a password"/></form:label></th>
      <td><form:checkbox path="iphoneDist.authenticateDownload" id="iphoneDist.authenticateDownload"/></td>
    </tr>
    <tr>
      <th><form:label path="iphoneDist.username"><spring:message code="admin.distribution.username"/></form:label></th>
      <td><form:input path="iphoneDist.username"/></td>
    </tr>
    <tr>
      <th><form:label path="iphoneDist.password"><spring:message code="admin.distribution.password"/></form:label></th>
      <td><form:password path="iphoneDist.password"/> <spring:message code="distribution.passwordKept" text="(leave empty to keep the stored one)"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='distribution.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
