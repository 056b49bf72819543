<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A plan category (PlanCategoryController): GET/POST /plan-category/new.html,
     GET /plan-category/edit.html?planCategory=<id>, POST /plan-category/edit.html,
     POST /plan-category/change-category.html (shows the plans a change of "has scenarios" affects).
     Model: action (create/edit on GET), plans (plans of the category that have no internal scenario
     yet, each with its scenarios), planCategoryList (POST), success.
     Form "planCategoryForm": planCategory [PlanCategoryEditor: id, loads the stored category],
     planCategory.name, planCategory.hasScenario, planMap[<plan id>] = the id of the scenario that
     becomes the plan's internal scenario, or empty for a new empty one. When a category loses its
     scenarios and plans use it, it is saved only once planMap is sent. --%>
<c:set var="category" value="${planCategoryForm.planCategory}"/>
<c:set var="isEdit" value="${not empty category.id}"/>

<h1>
  <c:choose>
    <c:when test="${isEdit}"><spring:message code="planCategory.edit" text="Plan category"/>: <c:out value="${category.name}"/></c:when>
    <c:otherwise><spring:message code="planCategory.new" text="New plan category"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/plan-category/list.html'/>"><spring:message code="planCategory.back" text="Back to the plan categories"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="planCategory.saved" text="The plan category has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${isEdit}"><c:url var="formUrl" value="/plan-category/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/plan-category/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="planCategoryForm" method="post" action="${formUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${isEdit}"><input type="hidden" name="planCategory" value="<c:out value='${category.id}'/>"></c:if>
  <table class="form">
    <tr>
      <th><form:label path="planCategory.name"><spring:message code="planCategory.name" text="Name"/></form:label></th>
      <td><form:input path="planCategory.name" size="50"/></td>
    </tr>
    <tr>
      <th><form:label path="planCategory.hasScenario"><spring:message code="planCategory.hasScenario" text="Has scenarios"/></form:label></th>
      <td>
        <form:checkbox path="planCategory.hasScenario"/>
        <spring:message code="planCategory.hasScenario.help" text="Plans of this category hold several scenarios. Without, each plan keeps its content in one internal scenario."/>
      </td>
    </tr>
    <c:if test="${not empty plans and not category.hasScenario}">
      <tr>
        <th><spring:message code="planCategory.plans" text="Plans"/></th>
        <td>
          <c:if test="${empty success or not success}">
            <p class="errors"><spring:message code="planCategory.choosePlanContent" text="These plans use this category. Choose for each which scenario becomes its content, then save."/></p>
          </c:if>
          <table class="list">
            <c:forEach var="p" items="${plans}">
              <tr>
                <td><c:out value="${p.name}"/></td>
                <td>
                  <select name="planMap[<c:out value='${p.id}'/>]">
                    <option value=""><spring:message code="planCategory.newInternalScenario" text="New empty content"/></option>
                    <c:forEach var="s" items="${p.scenarios}">
                      <option value="<c:out value='${s.id}'/>"><spring:message code="planCategory.keepScenario" text="Keep the scenario"/> <c:out value="${s.name}"/></option>
                    </c:forEach>
                  </select>
                </td>
              </tr>
            </c:forEach>
          </table>
        </td>
      </tr>
    </c:if>
    <tr>
      <th></th>
      <td>
        <input type="submit" value="<spring:message code='planCategory.save' text='Save'/>">
        <c:if test="${isEdit}">
          <c:url var="changeUrl" value="/plan-category/change-category.html"/>
          <input type="submit" formaction="${changeUrl}" value="<spring:message code='planCategory.showPlans' text='Show the plans this change affects'/>">
        </c:if>
      </td>
    </tr>
  </table>
</form:form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
