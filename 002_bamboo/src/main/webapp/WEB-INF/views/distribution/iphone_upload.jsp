<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Upload an iPhone app (GET/POST /distribution/iphone-upload.html, DistributionController, [SA]).
     Model: success after an upload. Form "uploadForm" (multipart): fileData (.ipa: a zip holding
     Payload/<App>.app/Info.plist, whose CFBundleIdentifier and CFBundleVersion become the bundle id and version),
     certFile (the APNS push certificate, a PKCS#12 file), iphoneDist.notificationApnsCertPassword (the certificate
     must open with it, errors.e24), iphoneDist.notificationTestMode ("true" = sandbox), iphoneDist.authenticateDownload
     with iphoneDist.username and iphoneDist.password (both required when it is set). --%>
<h1><spring:message code="distribution.upload" text="Upload an iPhone app"/></h1>
<p><a href="<c:url value='/distribution/list.html'/>"><spring:message code="distribution.backToList" text="Back to the app list"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="distribution.uploaded" text="The app has been uploaded."/>
    <c:if test="${not empty uploadForm.iphoneDist and not empty uploadForm.iphoneDist.bundleId}">
      <c:url var="editUrl" value="/distribution/edit.html"><c:param name="iphoneDist" value="${uploadForm.iphoneDist.bundleId}"/></c:url>
      <a href="${fn:escapeXml(editUrl)}"><c:out value="${uploadForm.iphoneDist.bundleId}"/></a>
      <c:if test="${not empty uploadForm.iphoneDist.version}">(<c:out value="${uploadForm.iphoneDist.version}"/>)</c:if>
    </c:if>
  </p>
</c:if>

<c:url var="uploadUrl" value="/distribution/iphone-upload.html"/>
<form:form modelAttribute="uploadForm" method="post" action="${uploadUrl}" enctype="multipart/form-data">
  <form:errors path="*" element="div" cssClass="errors"/>
  <table class="form">
    <tr>
      <th><label for="fileData"><spring:message code="admin.distribution.iphone.file"/></label></th>
      <td><input type="file" id="fileData" name="fileData" accept=".ipa"></td>
    </tr>
    <tr>
      <th><label for="certFile"><spring:message code="admin.distribution.notificationApnsCertFileNew"/></label></th>
      <td><input type="file" id="certFile" name="certFile" accept=".p12,.pfx"></td>
    </tr>
    <tr>
      <th><form:label path="iphoneDist.notificationApnsCertPassword"><spring:message code="admin.distribution.notificationApnsCertPassword"/></form:label></th>
      <td><form:password path="iphoneDist.notificationApnsCertPassword"/></td>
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
      <td><form:password path="iphoneDist.password"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='distribution.uploadSubmit' text='Upload'/>"></td>
    </tr>
  </table>
</form:form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
