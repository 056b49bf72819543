<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment: the field of an SMS message template, loaded into message_template.jsp
     (GET /message-template/get-message-template-fields.html?messageTemplate.type=sms, and included by
     the page for its current type). Model: messageTemplate (content as sent). An SMS has no subject. --%>
<table class="form">
  <tr>
    <th><label for="messageTemplate.content"><spring:message code="admin.messageTemplate.content" text="Content"/></label></th>
    <td>
      <textarea id="messageTemplate.content" name="messageTemplate.content" rows="4" cols="60"><c:out value="${messageTemplate.content}"/></textarea><br>
      <spring:message code="messageTemplate.sms.help" text="Text only; a single SMS holds 160 characters."/>
    </td>
  </tr>
</table>
