/*
 * Serves the admin pages and JSON endpoints for role templates: listing by search criteria,
 * create, edit, copy, rename and delete. For each request, Spring takes a fresh form from
 * setupForm and fills it from request parameters, using RoleTemplateEditor for any
 * RoleTemplate-typed property. Write handlers run validate on the bound form and call
 * RoleTemplateService only when no error was recorded. JSON handlers then return either the bound
 * template or a ResponseEntity of ApiError messages with status 404, while page handlers return a
 * view with a success flag. The class-level licence role guards every handler, and writes also
 * need ROLE_WRITE or ROLE_SYSTEM_ADMIN.
 */
package au.com.priritra.bamboo.ui.controller.admin.roletemplate;

import au.com.priritra.bamboo.business.RoleTemplateService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.RoleTemplates;
import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.RoleTemplateEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class RoleTemplateController {

	/**
	 * Performs all lookups and persistence; the controller keeps no state beyond these injected
	 * beans.
	 */
	@Autowired
	private RoleTemplateService roleTemplateService;
	
	/**
	 * Turns error codes into message text for the JSON error lists.
	 */
	@Autowired
	private MessageSource messageSource;

	/**
	 * Runs before each handler here. The default attribute name of an unannotated RoleTemplateForm
	 * parameter is also roleTemplateForm, so handlers receive this instance after binding. The
	 * empty RoleTemplate and search criteria give nested paths such as roleTemplate.name a
	 * non-null target.
	 */
	@ModelAttribute("roleTemplateForm")
	public RoleTemplateForm setupForm() {
		
		 RoleTemplateForm roleTemplateForm = new RoleTemplateForm();
		 roleTemplateForm.setRoleTemplate(new RoleTemplate());
		 roleTemplateForm.setSearchCriteria(new SingleFieldSearchCriteria());
		 
		 return roleTemplateForm;
	}
	
    /**
     * Registered per request because the editor needs the web application context found from the
     * request; it applies to every property of type RoleTemplate on the form.
     */
    @InitBinder
    public void initBinder(final WebDataBinder binder, final HttpServletRequest request) {

        binder.registerCustomEditor(RoleTemplate.class, new RoleTemplateEditor(RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * Only the class-level licence role guards this listing; the result of findRoleTemplates is
     * written straight out as the response body.
     */
    @RequestMapping (value = "/role-template/api/list", method = RequestMethod.GET)
    public @ResponseBody RoleTemplates listApi(RoleTemplateForm roleTemplateForm, Map<String, Object> model) {
   
    	return roleTemplateService.findRoleTemplates(roleTemplateForm.getSearchCriteria());
    }

    /**
     * Runs validate on the bound role template and saves it only when no rule is broken, as save
     * does.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping (value = "/role-template/api/edit.*", method = RequestMethod.POST)
    public @ResponseBody Object editApi(RoleTemplateForm roleTemplateForm, Errors errors, HttpServletRequest request) {
    	// A call on this goes around the Spring proxy, so the annotations on save are not applied
    	// here; editApi's own PreAuthorize is what guards this path.
    	return save(roleTemplateForm, errors, request);
    }
    
	/**
	 * Errors must come directly after the form parameter so that Spring hands binding errors to it
	 * instead of throwing. Binding errors and validate's rejections share this Errors, so a blank
	 * name gives one ApiError built from errors.e3 and a 404 response. Otherwise the template is
	 * saved and returned as the body.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/role-template/api/save.*", method = RequestMethod.POST)
	public @ResponseBody Object save(RoleTemplateForm roleTemplateForm, Errors errors, HttpServletRequest request) {
		
		validate(roleTemplateForm, errors, request);
		
		if (errors.hasErrors()) {
			// The accessor resolves each code with its own arguments against the locale from
			// LocaleContextHolder; a code with no message throws NoSuchMessageException.
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			// The raw ResponseEntity lets the Object return type carry either this error list or
			// the saved template.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		
		roleTemplateService.save(roleTemplateForm.getRoleTemplate());
		
		return roleTemplateForm.getRoleTemplate();
		
	}
    
	/**
	 * Returns only the view name and adds no model data.
	 */
	@RequestMapping (value = "/role-template/list.html", method = RequestMethod.GET)
	public ModelAndView list() {
		return new ModelAndView("roletemplate/list");
	}

	/**
	 * Same validation and error shape as save. On success the service gets the bound
	 * fromRoleTemplateId together with the bound template holding the new values.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/role-template/api/copy.*", method = RequestMethod.POST)
	public @ResponseBody Object copyApi(RoleTemplateForm roleTemplateForm, Errors errors, HttpServletRequest request) {
		
		validate(roleTemplateForm, errors, request);
		
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		
		roleTemplateService.copy(roleTemplateForm.getFromRoleTemplateId(), roleTemplateForm.getRoleTemplate());

		return roleTemplateForm.getRoleTemplate();
		
	}

	/**
	 * Same validation and error response as copyApi. On success the bound fromRoleTemplateId and
	 * template go to rename.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/role-template/api/rename.*", method = RequestMethod.POST)
	public @ResponseBody Object renameApi(RoleTemplateForm roleTemplateForm, Errors errors, HttpServletRequest request) {
		
		validate(roleTemplateForm, errors, request);
		
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		
		roleTemplateService.rename(roleTemplateForm.getFromRoleTemplateId(), roleTemplateForm.getRoleTemplate());

		return roleTemplateForm.getRoleTemplate();
		
	}
	
	/**
	 * Skips validate; the only gate is hasWeakReferences on the bound id. When that returns true,
	 * the template is left in place and one ApiError from errors.e5 is returned with status 404.
	 * The template itself is never null, since setupForm creates it, but its id comes only from
	 * the request.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/role-template/api/delete.*", method = RequestMethod.POST)
	public @ResponseBody Object delete(RoleTemplateForm roleTemplateForm, Errors errors, HttpServletRequest request) {
		
		if (roleTemplateService.hasWeakReferences(roleTemplateForm.getRoleTemplate().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}

		roleTemplateService.delete(roleTemplateForm.getRoleTemplate());
		
		return roleTemplateForm.getRoleTemplate();
		
	}

	/**
	 * Errors accumulate in order: first whatever rejectIfInvalidChars reports, then errors.e3 on
	 * roleTemplate.name when the name is null, empty or whitespace only, e.g. "   ".
	 */
	private void validate(RoleTemplateForm roleTemplateForm, Errors errors, HttpServletRequest request) {
		
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request, "");

		// The field label is looked up through RequestContext, so the argument to errors.e3
		// follows the request's locale.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleTemplate.name", "errors.e3", new String[]{requestContext.getMessage("admin.roleTemplate.name")}, "no message");

	}

	/**
	 * Shows the empty form in create mode together with every template from findAll.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/role-template/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(RoleTemplateForm roleTemplateForm, Map<String, Object> model) {

        model.put("action", "create");
        model.put("roleTemplateList", roleTemplateService.findAll());
		
		return new ModelAndView("roletemplate/role_template", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/role-template/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(RoleTemplateForm roleTemplateForm, Errors errors, Map<String, Object> model, HttpServletRequest request) {

		// Validation errors leave success unset and skip the save. roleTemplateList is put in
		// either case, so the view can render again after a failed post.
		validate(roleTemplateForm, errors, request);
		
		if (!errors.hasErrors()) {
			roleTemplateService.save(roleTemplateForm.getRoleTemplate());

	        model.put("success", true);
		}
		
		model.put("roleTemplateList", roleTemplateService.findAll());
		return new ModelAndView("roletemplate/role_template");
	}
	
	/**
	 * Replaces the form's template, which holds only what was bound, with the stored one found by
	 * its id, so the view shows saved values. Only the class-level role guards this read.
	 */
	@RequestMapping (value = "/role-template/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(RoleTemplateForm roleTemplateForm, Map<String, Object> model) {
		
		RoleTemplate roleTemplate = roleTemplateService.findById(roleTemplateForm.getRoleTemplate().getId());
		roleTemplateForm.setRoleTemplate(roleTemplate);

		model.put("action", "edit");

		return new ModelAndView("roletemplate/role_template", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping (value = "/role-template/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(RoleTemplateForm roleTemplateForm, Errors errors, Map<String, Object> model, HttpServletRequest request) {
		
		// Same flow as createPost, but no template list is added to the model.
		validate(roleTemplateForm, errors, request);
		
		if (!errors.hasErrors()) {
			roleTemplateService.save(roleTemplateForm.getRoleTemplate());

	        model.put("success", true);
		}
		
		return new ModelAndView("roletemplate/role_template", model);
	}
	
}
