<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Global configuration (ConfigurationController, all [SA]):
     GET/POST /configuration/edit.html (GET needs ?configuration=global; GlobalConfigurationEditor loads the
     global configuration whatever the value), and the bulk jobs GET /configuration/import-users.html,
     import-xmpp-users.html, remove-xmpp-users.html, save-all-users.html, which come back to this view.
     GET /configuration/update-xmpp-progress.html and update-publish-progress.html redirect to the edit page.
     Model: success (save, import-users), progress (XMPP import/remove text).
     Form "configurationForm": configuration [E], configuration.* (only the fields on this page are bound;
     the others keep their stored values), resetLastPublished. configuration is null after import-users and
     when the page is opened without ?configuration=, so the form is shown only when it is set. --%>
<h1><spring:message code="configuration.title" text="Configuration"/></h1>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="configuration.saved" text="The configuration has been saved."/></p>
</c:if>
<c:if test="${not empty progress}">
  <p class="success" id="progress"><c:out value="${progress}"/></p>
</c:if>

<c:set var="configuration" value="${configurationForm.configuration}"/>
<c:choose>
<c:when test="${empty configuration}">
  <p><a href="<c:url value='/configuration/edit.html?configuration=global'/>"><spring:message code="configuration.open" text="Open the configuration"/></a></p>
</c:when>
<c:otherwise>

<c:if test="${configuration.xmppLock}">
  <p id="xmpp-progress">
    <spring:message code="configuration.xmppRunning" text="An XMPP update is running:"/>
    <c:out value="${configuration.xmppProgressStr}"/>
    <a href="<c:url value='/configuration/update-xmpp-progress.html'/>"><spring:message code="configuration.refreshProgress" text="Refresh progress"/></a>
  </p>
</c:if>
<c:if test="${configuration.publishLock}">
  <p id="publish-progress">
    <spring:message code="configuration.publishRunning" text="A publish is running:"/>
    <c:out value="${configuration.publishProgressStr}"/>
    <a href="<c:url value='/configuration/update-publish-progress.html'/>"><spring:message code="configuration.refreshProgress" text="Refresh progress"/></a>
  </p>
</c:if>

<c:url var="configurationUrl" value="/configuration/edit.html"/>
<form:form modelAttribute="configurationForm" method="post" action="${configurationUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="configuration" value="global">

  <h2><spring:message code="configuration.mail" text="Mail"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="configuration.mailHost"><spring:message code="admin.configuration.mailHost"/></form:label></th>
      <td><form:input path="configuration.mailHost" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.mailPort"><spring:message code="admin.configuration.mailPort"/></form:label></th>
      <td><form:input path="configuration.mailPort" size="6"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.mailUsername"><spring:message code="configuration.mailUsername" text="Mail username"/></form:label></th>
      <td><form:input path="configuration.mailUsername" size="30"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.mailPassword"><spring:message code="configuration.mailPassword" text="Mail password"/></form:label></th>
      <td><form:password path="configuration.mailPassword" size="30"/> <spring:message code="configuration.passwordKept" text="(leave empty to keep the stored one)"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.noReplyEmail"><spring:message code="admin.configuration.noReplyEmail"/></form:label></th>
      <td><form:input path="configuration.noReplyEmail" size="40"/></td>
    </tr>
  </table>

  <h2><spring:message code="configuration.publishing" text="Publishing"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="configuration.publishPath"><spring:message code="admin.configuration.publishPath"/></form:label></th>
      <td><form:input path="configuration.publishPath" size="60"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.datetimeFormat"><spring:message code="admin.configuration.datetimeFormat"/></form:label></th>
      <td><form:input path="configuration.datetimeFormat" size="20"/></td>
    </tr>
    <tr>
      <th><spring:message code="configuration.lastPublished" text="Last published"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty configuration.lastPublishedDatetime}"><fmt:formatDate value="${configuration.lastPublishedDatetime}" pattern="yyyy-MM-dd HH:mm:ss"/></c:when>
          <c:otherwise>-</c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th><form:label path="resetLastPublished"><spring:message code="configuration.resetLastPublished" text="Reset last published"/></form:label></th>
      <td><form:checkbox path="resetLastPublished" id="resetLastPublished"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.sendRegistrationEmailOnPublish"><spring:message code="configuration.sendRegistrationEmailOnPublish" text="Send registration emails on publish"/></form:label></th>
      <td><form:checkbox path="configuration.sendRegistrationEmailOnPublish" id="configuration.sendRegistrationEmailOnPublish"/></td>
    </tr>
  </table>

  <h2><spring:message code="configuration.servers" text="Servers"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="configuration.transport"><spring:message code="configuration.transport" text="Transport (http or https)"/></form:label></th>
      <td><form:input path="configuration.transport" size="6"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.serverUrl"><spring:message code="admin.configuration.apiServerUrl"/></form:label></th>
      <td><form:input path="configuration.serverUrl" size="40"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.internalApiServerUrls"><spring:message code="admin.configuration.internalApiServerUrls"/></form:label></th>
      <td><form:input path="configuration.internalApiServerUrls" size="60"/> <spring:message code="configuration.commaSeparated" text="(comma separated)"/></td>
    </tr>
    <tr>
      <th><spring:message code="configuration.serverApiToken" text="Server API token"/></th>
      <td><code id="serverApiToken"><c:out value="${configurationForm.configuration.serverApiToken}"/></code></td>
    </tr>
    <tr>
      <th><form:label path="configuration.mdsServer"><spring:message code="configuration.mdsServer" text="MDS server"/></form:label></th>
      <td><form:input path="configuration.mdsServer" size="30"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.mdsPort"><spring:message code="admin.configuration.mdsPort"/></form:label></th>
      <td><form:input path="configuration.mdsPort" size="6"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.xmppServer"><spring:message code="configuration.xmppServer" text="XMPP server"/></form:label></th>
      <td><form:input path="configuration.xmppServer" size="30"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.xmppPort"><spring:message code="admin.configuration.xmppPort"/></form:label></th>
      <td><form:input path="configuration.xmppPort" size="6"/></td>
    </tr>
  </table>

  <h2><spring:message code="configuration.iphone" text="iPhone"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="configuration.iphoneUploadPath"><spring:message code="admin.configuration.iphoneUploadPath"/></form:label></th>
      <td><form:input path="configuration.iphoneUploadPath" size="60"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.iphoneDownloadPath"><spring:message code="admin.configuration.iphoneDownloadPath"/></form:label></th>
      <td><form:input path="configuration.iphoneDownloadPath" size="60"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.defaultBundleId"><spring:message code="configuration.defaultBundleId" text="Default bundle ID"/></form:label></th>
      <td><form:input path="configuration.defaultBundleId" size="40"/></td>
    </tr>
  </table>

  <h2><spring:message code="configuration.proxy" text="Proxy"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="configuration.systemProxyName"><spring:message code="configuration.systemProxyName" text="System proxy host"/></form:label></th>
      <td><form:input path="configuration.systemProxyName" size="30"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.systemProxyPort"><spring:message code="admin.configuration.systemProxyPort"/></form:label></th>
      <td><form:input path="configuration.systemProxyPort" size="6"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.systemSocksProxyName"><spring:message code="configuration.systemSocksProxyName" text="SOCKS proxy host"/></form:label></th>
      <td><form:input path="configuration.systemSocksProxyName" size="30"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.systemSocksProxyPort"><spring:message code="configuration.systemSocksProxyPort" text="SOCKS proxy port"/></form:label></th>
      <td><form:input path="configuration.systemSocksProxyPort" size="6"/></td>
    </tr>
  </table>

  <h2><spring:message code="configuration.messageMedia" text="MessageMedia (SMS)"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="configuration.messageMediaUsername"><spring:message code="admin.configuration.messageMediaUsername"/></form:label></th>
      <td><form:input path="configuration.messageMediaUsername" size="30"/></td>
    </tr>
    <tr>
      <th><form:label path="configuration.messageMediaPassword"><spring:message code="configuration.messageMediaPassword" text="MessageMedia password"/></form:label></th>
      <td><form:password path="configuration.messageMediaPassword" size="30"/> <spring:message code="configuration.passwordKept" text="(leave empty to keep the stored one)"/></td>
    </tr>
  </table>

  <h2><spring:message code="configuration.session" text="Session"/></h2>
  <table class="form">
    <tr>
      <th><form:label path="configuration.sessionTimeout"><spring:message code="admin.configuration.sessionTimeout"/></form:label></th>
      <td><form:input path="configuration.sessionTimeout" size="4"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='configuration.submit' text='Save configuration'/>"></td>
    </tr>
  </table>
</form:form>

<h2><spring:message code="configuration.users" text="Users"/></h2>
<ul>
  <li><a href="<c:url value='/configuration/import-users.html'/>" onclick="return confirm(this.getAttribute('data-confirm'));"
         data-confirm="<spring:message code='configuration.importUsers.confirm' text='Every person with a username is written to LDAP with the password Password1. Go on?'/>"><spring:message code="configuration.importUsers" text="Import users into LDAP"/></a>
      (<spring:message code="configuration.importUsers.note" text="sets every password to Password1"/>)</li>
  <li><a href="<c:url value='/configuration/import-xmpp-users.html'/>"><spring:message code="configuration.importXmppUsers" text="Import users to XMPP"/></a></li>
  <li><a href="<c:url value='/configuration/remove-xmpp-users.html'/>" onclick="return confirm(this.getAttribute('data-confirm'));"
         data-confirm="<spring:message code='configuration.removeXmppUsers.confirm' text='Remove every person from XMPP?'/>"><spring:message code="configuration.removeXmppUsers" text="Remove users from XMPP"/></a></li>
  <li><a href="<c:url value='/configuration/update-xmpp-progress.html'/>"><spring:message code="configuration.xmppProgress" text="Show XMPP progress"/></a></li>
  <li><a href="<c:url value='/configuration/save-all-users.html'/>"><spring:message code="configuration.saveAllUsers" text="Save all users again"/></a></li>
</ul>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
