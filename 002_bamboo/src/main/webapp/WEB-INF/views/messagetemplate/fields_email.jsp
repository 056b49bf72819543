<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment: the fields of an email message template, loaded into message_template.jsp
     (GET /message-template/get-message-template-fields.html?messageTemplate.type=email, and included
     by the page for its current type). Model: messageTemplate (subject and content as sent). --%>
<table class="form">
  <tr>
    <th><label for="messageTemplate.subject"><spring:message code="admin.messageTemplate.subject" text="Subject"/></label></th>
    <td><input type="text" id="messageTemplate.subject" name="messageTemplate.subject" size="60" value="<c:out value='${messageTemplate.subject}'/>"></td>
  </tr>
  <tr>
    <th><label for="messageTemplate.content"><spring:message code="admin.messageTemplate.content" text="Content"/></label></th>
    <td><textarea id="messageTemplate.content" name="messageTemplate.content" rows="12" cols="80"><c:out value="${messageTemplate.content}"/></textarea></td>
  </tr>
</table>
