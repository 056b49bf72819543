<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- A message template (MessageTemplateController): GET/POST /message-template/new.html,
     GET /message-template/edit.html?messageTemplate.id=, POST /message-template/edit.html.
     Model: action (create/edit on GET), isPost (POST), templateTypeList (ReferenceData: code,
     displayName), dataGroupList, success.
     Form "messageTemplateForm": messageTemplate.id, .name, .type (email/sms), .subject (email),
     .content, .dataGroups (ids). The fields of the chosen type come from the fragment
     /message-template/get-message-template-fields.html?messageTemplate.type= (fields_email,
     fields_sms or blank); the page includes it for the current type and fetches it again when the
     type changes. --%>
<c:set var="template" value="${messageTemplateForm.messageTemplate}"/>
<c:set var="isEdit" value="${not empty template.id}"/>

<h1>
  <c:choose>
    <c:when test="${isEdit}"><spring:message code="messageTemplate.edit" text="Message template"/>: <c:out value="${template.name}"/></c:when>
    <c:otherwise><spring:message code="messageTemplate.new" text="New message template"/></c:otherwise>
  </c:choose>
</h1>
<p><a href="<c:url value='/message-template/list.html'/>"><spring:message code="messageTemplate.back" text="Back to the message templates"/></a></p>

<c:if test="${not empty success and success}">
  <p class="success"><spring:message code="messageTemplate.saved" text="The message template has been saved."/></p>
</c:if>

<c:choose>
  <c:when test="${isEdit}"><c:url var="formUrl" value="/message-template/edit.html"/></c:when>
  <c:otherwise><c:url var="formUrl" value="/message-template/new.html"/></c:otherwise>
</c:choose>
<form:form modelAttribute="messageTemplateForm" method="post" action="${formUrl}" id="message-template-form">
  <form:errors path="*" element="div" cssClass="errors"/>
  <c:if test="${isEdit}">
    <form:hidden path="messageTemplate.id"/>
    <form:hidden path="messageTemplate.externalId"/>
  </c:if>
  <table class="form">
    <tr>
      <th><form:label path="messageTemplate.name"><spring:message code="admin.messageTemplate.name" text="Name"/></form:label></th>
      <td><form:input path="messageTemplate.name" size="50"/></td>
    </tr>
    <tr>
      <th><form:label path="messageTemplate.type"><spring:message code="admin.messageTemplate.type" text="Type"/></form:label></th>
      <td>
        <form:select path="messageTemplate.type" id="message-template-type">
          <form:option value=""><spring:message code="messageTemplate.chooseType" text="-- choose a type --"/></form:option>
          <c:if test="${not empty templateTypeList}">
            <form:options items="${templateTypeList}" itemValue="code" itemLabel="displayName"/>
          </c:if>
        </form:select>
      </td>
    </tr>
  </table>
  <div id="type-fields">
    <c:set var="messageTemplate" value="${template}" scope="request"/>
    <c:choose>
      <c:when test="${template.type == 'email'}"><jsp:include page="/WEB-INF/views/messagetemplate/fields_email.jsp"/></c:when>
      <c:when test="${template.type == 'sms'}"><jsp:include page="/WEB-INF/views/messagetemplate/fields_sms.jsp"/></c:when>
      <c:otherwise><jsp:include page="/WEB-INF/views/messagetemplate/blank.jsp"/></c:otherwise>
    </c:choose>
  </div>
  <table class="form">
    <tr>
      <th><spring:message code="messageTemplate.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="messageTemplate.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" delimiter="<br>"/>
          </c:when>
          <c:otherwise><spring:message code="messageTemplate.noDataGroups" text="No data groups."/></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th></th>
      <td><input type="submit" value="<spring:message code='messageTemplate.save' text='Save'/>"></td>
    </tr>
  </table>
</form:form>

<script>
(function () {
  var fieldsUrl = '<c:url value="/message-template/get-message-template-fields.html"/>';
  var failed = '<spring:message code="grid.failed" text="The request failed." htmlEscape="false" javaScriptEscape="true"/>';
  var form = document.getElementById('message-template-form');
  document.getElementById('message-template-type').onchange = function () {
    // Carries what was typed so far over to the fields of the new type.
    var params = ['messageTemplate.type=' + encodeURIComponent(this.value)];
    var names = ['messageTemplate.subject', 'messageTemplate.content'];
    for (var i = 0; i < names.length; i++) {
      var field = form.elements[names[i]];
      if (field) {
        params.push(names[i] + '=' + encodeURIComponent(field.value));
      }
    }
    var xhr = new XMLHttpRequest();
    xhr.open('GET', fieldsUrl + '?' + params.join('&'));
    xhr.onload = function () {
      document.getElementById('type-fields').innerHTML = xhr.status === 200 ? xhr.responseText : failed;
    };
    xhr.send(null);
  };
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
