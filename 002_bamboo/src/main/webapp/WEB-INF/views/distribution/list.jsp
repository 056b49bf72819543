<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- iPhone app distribution list (DistributionController): GET /distribution/list.html [SA], and
     POST /distribution/api/delete.html?BundleId= [DGW,SA], which deletes and renders this view again.
     Model: configuration (global Configuration; configuration.iphoneDist is the list of IphoneDist:
     bundleId, version, published). Form "uploadForm" is not used here. --%>
<h1><spring:message code="distribution.title" text="App distribution"/></h1>

<p><a href="<c:url value='/distribution/iphone-upload.html'/>"><spring:message code="distribution.upload" text="Upload an iPhone app"/></a></p>

<c:choose>
  <c:when test="${not empty configuration and not empty configuration.iphoneDist}">
    <table class="list" id="distribution-list">
      <tr>
        <th><spring:message code="distribution.bundleId" text="Bundle ID"/></th>
        <th><spring:message code="distribution.version" text="Version"/></th>
        <th><spring:message code="distribution.published" text="Published"/></th>
        <th></th>
      </tr>
      <c:forEach var="dist" items="${configuration.iphoneDist}">
        <tr>
          <td>
            <c:url var="editUrl" value="/distribution/edit.html"><c:param name="iphoneDist" value="${dist.bundleId}"/></c:url>
            <a href="${fn:escapeXml(editUrl)}"><c:out value="${dist.bundleId}"/></a>
          </td>
          <td><c:out value="${dist.version}"/></td>
          <td><c:if test="${not empty dist.published}"><fmt:formatDate value="${dist.published}" pattern="yyyy-MM-dd HH:mm"/></c:if></td>
          <td>
            <form method="post" action="<c:url value='/distribution/api/delete.html'/>" style="margin:0"
                  onsubmit="return confirm(this.getAttribute('data-confirm'));"
                  data-confirm="<spring:message code='distribution.delete.confirm' text='Delete this app and its push certificate?'/>">
              <input type="hidden" name="BundleId" value="<c:out value='${dist.bundleId}'/>">
              <input type="submit" value="<spring:message code='distribution.delete' text='Delete'/>">
            </form>
          </td>
        </tr>
      </c:forEach>
    </table>
  </c:when>
  <c:otherwise>
    <p id="distribution-empty"><spring:message code="distribution.none" text="No app has been uploaded."/></p>
  </c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
