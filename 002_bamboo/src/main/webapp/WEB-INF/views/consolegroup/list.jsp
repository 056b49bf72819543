<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Console groups (GET /console-group/list.html, ConsoleGroupController; system admins): the
     permission groups of console users. Model: consoleGroupForm (unused here). Rows come from
     GET /console-group/api/list.json (searchCriteria.searchField). Rename posts fromConsoleGroupId +
     consoleGroup.name to /console-group/api/rename.json; delete posts consoleGroup.id to
     /console-group/api/delete.json. Both answer the group as JSON. The edit page is
     /console-group/edit.html?consoleGroup.id=<id>. --%>
<h1><spring:message code="consoleGroup.list.title" text="Console groups"/></h1>

<p><a href="<c:url value='/console-group/new.html'/>"><spring:message code="consoleGroup.new" text="New console group"/></a></p>

<form id="consoleGroups-search" method="get" action="<c:url value='/console-group/list.html'/>">
  <input type="text" name="searchCriteria.searchField" size="30">
  <input type="submit" value="<spring:message code='list.search' text='Search'/>">
</form>

<div id="consoleGroups-messages"></div>
<table id="consoleGroups" class="list"
    data-list-url="<c:url value='/console-group/api/list.json'/>"
    data-edit-url="<c:url value='/console-group/edit.html'/>"
    data-rename-url="<c:url value='/console-group/api/rename.json'/>"
    data-delete-url="<c:url value='/console-group/api/delete.json'/>"
    data-permission-read="<spring:message code='consoleGroup.read' text='Read'/>"
    data-permission-write="<spring:message code='consoleGroup.write' text='Write'/>"
    data-permission-sys-admin="<spring:message code='consoleGroup.sysAdmin' text='System admin'/>"
    data-permission-publish="<spring:message code='consoleGroup.publish' text='Publish'/>"
    data-permission-report="<spring:message code='consoleGroup.report' text='Report'/>"
    data-permission-manage-data-group="<spring:message code='consoleGroup.manageDataGroup' text='Manage data groups'/>"
    data-permission-send-message="<spring:message code='consoleGroup.sendMessage' text='Send messages'/>"
    data-permission-locate-my-team="<spring:message code='consoleGroup.locateMyTeam' text='Locate My Team'/>"
    data-permission-locate-my-people="<spring:message code='consoleGroup.locateMyPeople' text='Locate My People'/>"
    data-permission-emergency-ping="<spring:message code='consoleGroup.emergencyPing' text='Emergency ping'/>"
    data-permission-my-alert-button="<spring:message code='consoleGroup.myAlertButton' text='My Alert Button'/>"
    data-permission-touch-base="<spring:message code='consoleGroup.touchBase' text='Touch Base'/>"
    data-permission-flexible-home-screen="<spring:message code='consoleGroup.flexibleHomeScreen' text='Flexible home screen'/>"
<%@ include file="/WEB-INF/views/common/organisation_labels.jspf" %>>
  <thead>
    <tr>
      <th><spring:message code="admin.consoleGroup.name"/></th>
      <th><spring:message code="consoleGroup.permissions" text="Permissions"/></th>
      <th></th>
    </tr>
  </thead>
  <tbody></tbody>
</table>

<script src="<c:url value='/static/js/organisation.js'/>"></script>
<script>
(function () {
  var labels = document.getElementById('consoleGroups').dataset;
  var flags = ['read', 'write', 'sysAdmin', 'publish', 'report', 'manageDataGroup', 'sendMessage', 'locateMyTeam',
      'locateMyPeople', 'emergencyPing', 'myAlertButton', 'touchBase', 'flexibleHomeScreen'];
  Organisation.list({
    table: 'consoleGroups',
    columns: ['name', function (item) {
      return flags.filter(function (flag) { return item[flag]; }).map(function (flag) {
        return labels['permission' + flag.charAt(0).toUpperCase() + flag.slice(1)];
      }).join(', ');
    }],
    editParam: 'consoleGroup.id',
    renameParams: function (item, name) { return { fromConsoleGroupId: item.id, 'consoleGroup.name': name }; },
    deleteParams: function (item) { return { 'consoleGroup.id': item.id }; }
  });
}());
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
