/*
 * Returns the message templates to a caller who passes the authentication check. list trims the
 * email and deviceId parameters, finds the person by email and passes the person and device to the
 * authentication service. The template lookup that follows takes no arguments, so the caller's
 * identity does not feed into it.
 */
package au.com.priritra.bamboo.api.controller.messagetemplate;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.MessageTemplateService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.pub.ApiMessageTemplates;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MessageTemplateController {
	
	@Autowired
	private MessageTemplateService templateService;
	
	@Autowired
	private PersonService personService;
	
	@Autowired
	private AuthService authService;

	/**
	 * Get a list of templates
	 * 
	 * GET /messagetemplate/list
	 * 
	 * @param request
	 */
	@RequestMapping(value="/messagetemplate/list", method = RequestMethod.GET)
	public @ResponseBody ApiMessageTemplates list(HttpServletRequest request) {
		String email = StringUtils.trimToEmpty(request.getParameter("email"));
		Person person = personService.findByEmail(email);
		
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		// Nothing is read back from this call, and template loading waits until it returns.
		authService.authenticatePersonForPublicApi(person, deviceId);		
			
        // No person or request parameter is passed to the template lookup.
        ApiMessageTemplates templates = templateService.findMessageTemplates();
        return templates;
	}
}
