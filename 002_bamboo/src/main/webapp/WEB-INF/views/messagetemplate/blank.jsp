<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Fragment: no type chosen (GET /message-template/get-message-template-fields.html with a type other
     than email or sms, and included by message_template.jsp while no type is set). --%>
<p><spring:message code="messageTemplate.chooseTypeFirst" text="Choose a type to enter the message."/></p>
