<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- An activity of an activity category: GET/POST /activity/new.html?scenario=<id>&activityCategory=<id>,
     GET /activity/edit.html?scenario=<id>&activityCategory=<id>&activity.id=<id>, POST edit.html
     (ActivityController; its handlers put no "action", so the page tells create from edit by the id).
     Model: activityForm (scenario, activityCategory, activity with its screen), plan,
     selectedDataGroups, screenList (ReferenceData: code, displayName), success (after a save).
     The fields of the chosen screen type (rich content, or the record it refers to) come from
     /screen/get-activity-screen.html (screen.code, parentId = the activity, scenario). --%>
<c:set var="scenario" value="${activityForm.scenario}"/>
<c:set var="activity" value="${activityForm.activity}"/>
<c:set var="categoryId" value="${not empty activityForm.activityCategory ? activityForm.activityCategory.id : activity.activityCategoryId}"/>
<c:set var="creating" value="${empty activity.id}"/>
<h1>
  <c:choose>
    <c:when test="${creating}"><spring:message code="activity.new" text="New activity"/></c:when>
    <c:otherwise><spring:message code="activity.edit" text="Activity"/>: <c:out value="${activity.name}"/></c:otherwise>
  </c:choose>
</h1>
<%@ include file="/WEB-INF/views/common/scenario_nav.jspf" %>
<c:if test="${not empty activityForm.activityCategory}">
  <p><spring:message code="activity.category" text="Activity category"/>: <c:out value="${activityForm.activityCategory.name}"/></p>
</c:if>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="activity.saved" text="The activity has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${empty categoryId}">
    <c:url var="categoriesUrl" value="/activity-category/list.html"><c:param name="scenario" value="${scenario.id}"/></c:url>
    <p class="errors"><spring:message code="activity.chooseCategory" text="Choose an activity category to see its activities."/>
      <a href="<c:out value='${categoriesUrl}'/>"><spring:message code="scenarioContent.activityCategories" text="Activities"/></a></p>
  </c:when>
  <c:otherwise>
    <c:choose>
      <c:when test="${creating}"><c:url var="formUrl" value="/activity/new.html"/></c:when>
      <c:otherwise><c:url var="formUrl" value="/activity/edit.html"/></c:otherwise>
    </c:choose>
    <form:form modelAttribute="activityForm" method="post" action="${formUrl}">
      <form:errors path="*" element="div" cssClass="errors"/>
      <input type="hidden" name="scenario" value="<c:out value='${scenario.id}'/>">
      <input type="hidden" name="activityCategory" value="<c:out value='${categoryId}'/>">
      <input type="hidden" name="activity.activityCategoryId" value="<c:out value='${categoryId}'/>">
      <form:hidden path="activity.id"/>
      <form:hidden path="activity.screen.id"/>
      <table class="form">
        <tr>
          <th><form:label path="activity.name"><spring:message code="admin.activity.name" text="Name"/></form:label></th>
          <td><form:input path="activity.name" size="50"/></td>
        </tr>
        <tr>
          <th><form:label path="activity.screen.code"><spring:message code="admin.screen.screen" text="Screen"/></form:label></th>
          <td>
            <form:select path="activity.screen.code" id="screen-code">
              <form:option value=""><spring:message code="scenarioContent.select" text="(choose)"/></form:option>
              <c:if test="${not empty screenList}">
                <form:options items="${screenList}" itemValue="code" itemLabel="displayName"/>
              </c:if>
            </form:select>
          </td>
        </tr>
        <tr>
          <th></th>
          <td><div id="screen-fields"></div></td>
        </tr>
        <tr>
          <th></th>
          <td><input type="submit" value="<spring:message code='scenarioContent.save' text='Save'/>"></td>
        </tr>
      </table>
    </form:form>
    <c:url var="screenUrl" value="/screen/get-activity-screen.html"/>
    <script>
      ScenarioContent.screenFragment('screen-code', 'screen-fields', '${screenUrl}', {
        parentId: '<spring:message text="${activity.id}" htmlEscape="false" javaScriptEscape="true"/>',
        scenario: '<spring:message text="${scenario.id}" htmlEscape="false" javaScriptEscape="true"/>'
      }, {
        'activity.screen.content': '<spring:message text="${activity.screen.content}" htmlEscape="false" javaScriptEscape="true"/>',
        'activity.screen.referToId': '<spring:message text="${activity.screen.referToId}" htmlEscape="false" javaScriptEscape="true"/>'
      });
    </script>
  </c:otherwise>
</c:choose>

<c:url var="listUrl" value="/activity/list.html">
  <c:param name="scenario" value="${scenario.id}"/>
  <c:if test="${not empty categoryId}"><c:param name="activityCategory" value="${categoryId}"/></c:if>
</c:url>
<p><a href="<c:out value='${listUrl}'/>"><spring:message code="activity.backToList" text="Back to the activities"/></a></p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
