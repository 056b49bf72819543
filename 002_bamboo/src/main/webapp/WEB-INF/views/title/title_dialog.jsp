<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%-- Title dialog fragment (TitleController: GET /title/api/new.* and
     /title/api/edit.*?titleId=), loaded into the <dialog> of title/list by
     static/js/organisation.js, which posts the form to /title/api/save.json (answer: {id, name},
     or a list of {errorMessage} with 404 / 403).
     Model: titleForm (title: id, name, dataGroups), currentPage, dataGroupList. --%>
<spring:htmlEscape defaultHtmlEscape="true"/>
<c:url var="saveUrl" value="/title/api/save.json"/>
<form:form modelAttribute="titleForm" method="post" action="${saveUrl}" id="title-dialog-form" cssClass="dialog-form">
  <h2>
    <c:choose>
      <c:when test="${not empty titleForm.title.id}"><spring:message code="title.edit" text="Edit title"/></c:when>
      <c:otherwise><spring:message code="title.new" text="New title"/></c:otherwise>
    </c:choose>
  </h2>
  <div class="dialog-errors"></div>
  <c:if test="${not empty titleForm.title.id}">
    <%-- TitleEditor loads the stored title before the title.* fields are bound. --%>
    <input type="hidden" name="title" value="<c:out value='${titleForm.title.id}'/>">
  </c:if>
  <form:hidden path="title.id"/>
  <table class="form">
    <tr>
      <th><form:label path="title.name"><spring:message code="admin.title.name"/></form:label></th>
      <td><form:input path="title.name" size="40"/></td>
    </tr>
    <tr>
      <th><spring:message code="organisation.dataGroups" text="Data groups"/></th>
      <td>
        <c:choose>
          <c:when test="${not empty dataGroupList}">
            <form:checkboxes path="title.dataGroups" items="${dataGroupList}" itemValue="id" itemLabel="name" element="div"/>
          </c:when>
          <c:otherwise><spring:message code="organisation.dataGroups.none" text="No data groups available."/></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <tr>
      <th></th>
      <td>
        <input type="submit" value="<spring:message code='form.save' text='Save'/>">
        <button type="button" class="dialog-cancel"><spring:message code="form.cancel" text="Cancel"/></button>
      </td>
    </tr>
  </table>
</form:form>
