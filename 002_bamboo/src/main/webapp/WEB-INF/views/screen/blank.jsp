<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Screen-type fragment for a screen type that needs no settings (ScreenController for any other
     code, and RelocationController's contact fragment when no contact type is chosen).
     Model: screen, field (may be absent). Nothing to fill in. --%>
