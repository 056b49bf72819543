<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Screen-type fragment for WYSIWYG (rich content), loaded into the activity, role
     responsibility and home screen content forms by /screen/get-*-screen.html (ScreenController).
     Model: field ("activity", "roleResponsibility" or "homeScreenContent": the form's entity path),
     screen (the stored screen of this type for the record, or null). The content is HTML; it is
     exempt from the invalid-character check and may be at most wysiwyg.max.length long. --%>
<label for="screen-content"><spring:message code="admin.screen.content" text="Content" htmlEscape="true"/></label><br>
<textarea id="screen-content" name="<c:out value='${field}'/>.screen.content" rows="14" cols="80"><c:out value="${screen.content}"/></textarea>
