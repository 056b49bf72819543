<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- An activity category of a scenario: GET/POST /activity-category/new.html?scenario=<id>,
     GET /activity-category/edit.html?scenario=<id>&activityCategory.id=<id>, POST edit.html
     (ActivityCategoryController). Model: activityCategoryForm (scenario, activityCategory), action
     (GET only), plan, selectedDataGroups, success (after a save). --%>
<c:set var="scenario" value="${activityCategoryForm.scenario}"/>
<c:set var="category" value="${activityCategoryForm.activityCategory}"/>
<c:set var="creating" value="${empty category.id}"/>
<h1>
  <c:choose>
    <c:when test="${creating}"><spring:message code="activityCategory.new" text="New activity category"/></c:when>
    <c:otherwise><spring:message code="activityCategory.edit" text="Activity category"/>: <c:out value="${category.name}"/></c:otherwise>
  </c:choose>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="activityCategory.saved" text="The activity category has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${creating}"><c:url var="formUrl" value="/activity-category/new.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/activity-category/edit.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="activityCategoryForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
  <form:hidden path="activityCategory.id"/>
  <input type="hidden" name="activityCategory.scenarioId" value="<c:out value='${empty category.scenarioId ? scenario.id : category.scenarioId}'/>">
  <table class="form">
    <tr>
      <th><form:label path="activityCategory.name"><spring:message code="admin.activityCategory.name" text="Name"/></form:label></th>
      <td><form:input path="activityCategory.name" size="50"/></td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='scenarioContent.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<c:if test="${not creating}">
  <c:url var="activitiesUrl" value="/activity/list.html">
    <c:param name="scenario" value="${scenario.id}"/>
    <c:param name="activityCategory" value="${category.id}"/>
  </c:url>
  <p><a href="<c:out value='${activitiesUrl}'/>"><spring:message code="activityCategory.activities" text="Activities"/></a></p>
</c:if>
<c:url var="listUrl" value="/activity-category/list.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
<p><a href="<c:out value='${listUrl}'/>"><spring:message code="activityCategory.backToList" text="Back to the activity categories"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
