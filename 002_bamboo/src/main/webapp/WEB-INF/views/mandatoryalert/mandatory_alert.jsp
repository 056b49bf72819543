<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- Mandatory alert (GET/POST /mandatory-alert/edit.html, MandatoryAlertController).
     The one stored alert: the people who are told whenever anyone raises My Alert Button.
     Model: action ("edit" on GET), success (after a save), notAssigned (after a save that leaves nobody).
     Form "mandatoryAlertForm": mandatoryAlert (MandatoryAlertEditor: any value loads the stored alert)
     and mandatoryAlert.assignTo (person ids; none sent clears the list). --%>
<h1><spring:message code="mandatoryAlert.title" text="Mandatory alert"/></h1>
<p><spring:message code="mandatoryAlert.intro" text="These people are alerted by email and SMS whenever anyone raises My Alert Button."/></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="mandatoryAlert.saved" text="The mandatory alert has been saved."/></p>
</c:if>
<c:if test="${not empty notAssigned and notAssigned}">
  <p class="errors"><spring:message code="mandatoryAlert.notAssigned" text="Nobody is assigned to the mandatory alert."/></p>
</c:if>

<c:url var="mandatoryAlertUrl" value="/mandatory-alert/edit.html"/>
<form:form modelAttribute="mandatoryAlertForm" method="post" action="${mandatoryAlertUrl}">
  <form:errors path="*" element="div" cssClass="errors"/>
  <%-- Any value makes MandatoryAlertEditor load the stored alert, so the chosen people replace its list. --%>
  <input type="hidden" name="mandatoryAlert" value="mandatory">
  <h2><spring:message code="mandatoryAlert.assignTo" text="Alert these people"/></h2>
  <c:set var="pickerName" value="mandatoryAlert.assignTo"/>
  <c:set var="pickerPeople" value="${mandatoryAlertForm.mandatoryAlert.assignTo}"/>
  <%@ include file="/WEB-INF/views/mandatoryalert/person_picker.jspf" %>
  <p><input type="submit" value="<spring:message code='mandatoryAlert.save' text='Save'/>"></p>
</form:form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
