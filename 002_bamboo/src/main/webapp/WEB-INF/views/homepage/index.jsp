<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Home page (GET /index.html, CommonController). No model attributes. --%>
<h1><spring:message code="homepage.welcome" text="Welcome"/><c:if test="${not empty pageContext.request.remoteUser}">, <c:out value="${pageContext.request.remoteUser}"/></c:if></h1>
<p><spring:message code="homepage.intro" text="Choose a screen from the menu."/></p>

<%-- Dashboard statistics, filled by the script below from StatisticsController:
     GET /statistics/api/activedevices (plain digits), /statistics/api/dashboardgeneralstatistics
     ({registeredUsers, unregisteredUsers, usersDownloadedLastContentUpdate, usersNotDownloadedLastContentUpdate})
     and /statistics/api/dashboardusagegraph ({"yyyy-MM-dd": count, ...} for the last seven days). --%>
<div id="statistics">
  <h2><spring:message code="statistics.title" text="Dashboard"/></h2>
  <table class="details">
    <tr><th><spring:message code="statistics.activeDevices" text="Active devices"/></th><td id="stat-activeDevices">-</td></tr>
    <tr><th><spring:message code="statistics.registeredUsers" text="People with a registered device"/></th><td id="stat-registeredUsers">-</td></tr>
    <tr><th><spring:message code="statistics.unregisteredUsers" text="People without a registered device"/></th><td id="stat-unregisteredUsers">-</td></tr>
    <tr><th><spring:message code="statistics.downloaded" text="People who downloaded the last content update"/></th><td id="stat-usersDownloadedLastContentUpdate">-</td></tr>
    <tr><th><spring:message code="statistics.notDownloaded" text="People who have not downloaded it yet"/></th><td id="stat-usersNotDownloadedLastContentUpdate">-</td></tr>
  </table>
  <h3><spring:message code="statistics.usage" text="App usage over the last seven days"/></h3>
  <table class="list" id="stat-usage">
    <thead><tr><th><spring:message code="statistics.day" text="Day"/></th><th><spring:message code="statistics.actions" text="Actions recorded"/></th><th></th></tr></thead>
    <tbody></tbody>
  </table>
  <p id="stat-error" class="errors" style="display:none"><spring:message code="statistics.unavailable" text="The statistics could not be loaded."/></p>
</div>
<script>
(function () {
  var base = '<c:url value="/statistics/api/"/>';
  function get(path, done) {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', base + path);
    xhr.onload = function () {
      if (xhr.status === 200) { done(xhr.responseText); } else { document.getElementById('stat-error').style.display = ''; }
    };
    xhr.send();
  }
  get('activedevices', function (text) {
    document.getElementById('stat-activeDevices').textContent = text.replace(/"/g, '');
  });
  get('dashboardgeneralstatistics', function (text) {
    var values = JSON.parse(text);
    Object.keys(values).forEach(function (key) {
      var cell = document.getElementById('stat-' + key);
      if (cell) { cell.textContent = values[key]; }
    });
  });
  get('dashboardusagegraph', function (text) {
    var usage = JSON.parse(text);
    var days = Object.keys(usage).sort();
    var most = Math.max.apply(null, days.map(function (day) { return parseInt(usage[day], 10) || 0; }).concat([1]));
    var body = document.querySelector('#stat-usage tbody');
    days.forEach(function (day) {
      var count = parseInt(usage[day], 10) || 0;
      var row = body.insertRow();
      row.insertCell().textContent = day;
      row.insertCell().textContent = count;
      var bar = document.createElement('div');
      bar.style.background = '#2d4b6b';
      bar.style.height = '10px';
      bar.style.width = Math.round(200 * count / most) + 'px';
      row.insertCell().appendChild(bar);
    });
  });
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
