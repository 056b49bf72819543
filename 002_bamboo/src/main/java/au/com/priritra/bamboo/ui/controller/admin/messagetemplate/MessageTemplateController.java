/*
 * Handles message template administration through HTML pages (list, create, edit and a per-type
 * field fragment) and API endpoints (list, save, copy, rename, delete). Spring builds a fresh form
 * for each request with setupForm and binds request parameters onto it. The page handlers
 * validate, save on success and then always refill the model with template types and data groups.
 * The API handlers return the template on success, or a ResponseEntity holding a list of ApiError
 * with an HTTP status on failure. Copy and rename also check the current user against the source
 * template's data groups before changing anything.
 */
package au.com.priritra.bamboo.ui.controller.admin.messagetemplate;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.MessageTemplateService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.MessageTemplates;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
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

/**
 * Controller for Message Template
 */

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class MessageTemplateController {

	@Autowired
	private MessageTemplateService messageTemplateService;
	
	/**
	 * Supplies the template type choices shown on the create and edit pages.
	 */
	@Autowired
	private ReferenceDataService referenceDataService; 
	
	/**
	 * Resolves error codes and their arguments into text for the API error lists.
	 */
	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private DataGroupService dataGroupService;
	
	@Autowired
	private PersonService personService;
	
	/**
	 * Setup form object
	 */
	@ModelAttribute("messageTemplateForm") 
	public MessageTemplateForm setupForm() { 
		// Gives every request an empty template and empty search criteria, so binding paths such
		// as messageTemplate.name and searchCriteria fields have an object to land on.
		MessageTemplateForm form = new MessageTemplateForm();
		MessageTemplate messageTemplate = new MessageTemplate();
		form.setMessageTemplate(messageTemplate);
		SingleFieldSearchCriteria searchCriteria = new SingleFieldSearchCriteria();
		form.setSearchCriteria(searchCriteria);
		return form;
	}
	
	
	/**
	 * List message templates based on search criteria.
	 * @param form
	 * @param model
	 * @return
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = {"/message-template/api/list.*"}, method = RequestMethod.GET)
    @ResponseBody
	public MessageTemplates listApi(MessageTemplateForm form, Map<String, Object> model){
		// Search parameters are bound onto the form's SingleFieldSearchCriteria before this runs.
		// The result is written straight to the response body by @ResponseBody.
		return messageTemplateService.findMessageTemplates(form.getSearchCriteria());
	}

	
	/**
	 * Save message template
	 * @param form
	 */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = {"/message-template/api/edit.*"}, method = RequestMethod.POST)
    @ResponseBody
	public Object editApi(MessageTemplateForm form, Errors errors, HttpServletRequest request) {
		// Delegates to save, so the edit and save URLs run the same validation and return the same
		// shapes.
		return save(form, errors, request);
	}

    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = {"/message-template/api/save.*"}, method = RequestMethod.POST)
    @ResponseBody
    public Object save(MessageTemplateForm form, Errors errors, HttpServletRequest request) {
    	// Runs the full validation; any binding errors already in errors count as well.
    	validate(form, errors, request);
		if (errors.hasErrors()) {
			// Each ObjectError's code and arguments are resolved to text. For example, a blank
			// name gives code errors.e3 with the localized admin.messageTemplate.name label as its
			// argument. The list is returned with status NOT_FOUND.
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity; 
		}
		// On success the response body is the same template instance that was passed to the
		// service.
		this.messageTemplateService.save(form.getMessageTemplate());
		return form.getMessageTemplate();
    }
    
    @RequestMapping(value = { "/message-template/list.html" }, method = RequestMethod.GET)
	public ModelAndView list() {
		// Renders the list view with an empty model.
		return new ModelAndView("messagetemplate/list");
	}
    
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = {"/message-template/api/copy.*"}, method = RequestMethod.POST)
    @ResponseBody
    public Object copyApi(MessageTemplateForm form, Errors errors, HttpServletRequest request) {
    	// Validates only the name and invalid characters; subject, type and content are not
    	// checked here. A failure returns the error list before the access check runs.
    	validateName(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity; 
		}
		// The source is looked up by fromMessageTemplateId. A user without ROLE_SYSTEM_ADMIN must
		// pass isUserInDataGroup against the source's data groups, otherwise the response is
		// FORBIDDEN with an empty error list and nothing is copied.
		MessageTemplate fromMessageTemplate = this.messageTemplateService.findById(form.getFromMessageTemplateId());
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(fromMessageTemplate.getDataGroups())) {
			return new ResponseEntity<List<ApiError>>(new ArrayList<ApiError>(), HttpStatus.FORBIDDEN);
		}
		this.messageTemplateService.copy(form.getFromMessageTemplateId(), form.getMessageTemplate());
		return form.getMessageTemplate();
    }

    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = {"/message-template/api/rename.*"}, method = RequestMethod.POST)
    @ResponseBody
    public Object renameApi(MessageTemplateForm form, Errors errors, HttpServletRequest request) {
    	// Same sequence as copy: name validation, then the data group access check on the source
    	// template, then the service call.
    	validateName(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity; 
		}
		MessageTemplate fromMessageTemplate = this.messageTemplateService.findById(form.getFromMessageTemplateId());
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(fromMessageTemplate.getDataGroups())) {
			return new ResponseEntity<List<ApiError>>(new ArrayList<ApiError>(), HttpStatus.FORBIDDEN);
		}
		this.messageTemplateService.rename(form.getFromMessageTemplateId(), form.getMessageTemplate());
		return form.getMessageTemplate();
    }
	
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = {"/message-template/api/delete.*"}, method = RequestMethod.POST)
    @ResponseBody
    public Object delete(MessageTemplateForm form, Errors errors, HttpServletRequest request) {
		// Deletion is refused when the service reports weak references to this template id. The
		// response then carries one errors.e5 message with status NOT_FOUND. No validation or data
		// group check runs in this handler.
		if (this.messageTemplateService.hasWeakReferences(form.getMessageTemplate().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);			
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity; 
		}
		this.messageTemplateService.delete(form.getMessageTemplate());
		return form.getMessageTemplate();
	}
	/**
	 * Checks run in a fixed order: invalid characters, name, type, then conditional fields.
	 * Example: with type "sms" and blank content, only content is rejected (errors.e3); subject is
	 * not required. With type "email", both subject and content are required. With a blank type,
	 * only errors.e1 for type is added, because content is checked only when a type is present.
	 */
	private void validate (MessageTemplateForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "messageTemplate.name", "errors.e3", new String[] {requestContext.getMessage("admin.messageTemplate.name")}, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "messageTemplate.type", "errors.e1", new String[]{requestContext.getMessage("admin.messageTemplate.type")}, "no message");
		
		// Subject is required for email; content is required whenever a type is set
		if (form.getMessageTemplate() != null) {
			String type = form.getMessageTemplate().getType();
			if ("email".equals(type)){
				ValidationUtils.rejectIfEmptyOrWhitespace(errors, "messageTemplate.subject", "errors.e3", new String[] {requestContext.getMessage("admin.messageTemplate.subject")}, "no message");
			}
			if (!StringUtils.isEmpty(type)) {
				ValidationUtils.rejectIfEmptyOrWhitespace(errors, "messageTemplate.content", "errors.e3", new String[]{requestContext.getMessage("admin.messageTemplate.content")}, "no message");
			}
		}
	}
	/**
	 * Used by copy and rename, which supply only a new name for the template.
	 */
	private void validateName(MessageTemplateForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "messageTemplate.name", "errors.e3", new String[] {requestContext.getMessage("admin.messageTemplate.name")}, "no message");
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/message-template/new.html" }, method = RequestMethod.GET)
	public ModelAndView createGet(MessageTemplateForm form, Map<String, Object> model) {
		// The action flag tells the shared view it is creating. Type and data group lists are
		// needed to render its dropdowns.
		model.put("action", "create");
		populateTemplateTypeList(form, model);
		populateModel(model);
		return new ModelAndView("messagetemplate/message_template", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/message-template/new.html" }, method = RequestMethod.POST)
	public ModelAndView createPost(MessageTemplateForm form, Errors errors, Map<String, Object> model, HttpServletRequest request) {
		// Marks the model as coming from a submission whether or not the save succeeds.
		model.put("isPost", true);
		validate(form, errors, request);
		if(!errors.hasErrors()){
			this.messageTemplateService.save(form.getMessageTemplate());
			model.put("success", true);
		}
		// The lists are refilled after a failed validation too, so the redisplayed form keeps its
		// choices.
		populateTemplateTypeList(form, model);
		populateModel(model);
		return new ModelAndView("messagetemplate/message_template", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/message-template/edit.html" }, method= RequestMethod.GET)
	public ModelAndView editGet(MessageTemplateForm form, Map<String, Object> model) {
		// The id is bound from the request into the fresh form's template. That object is then
		// replaced by the stored template, so other bound fields are discarded.
		MessageTemplate messageTemplate = this.messageTemplateService.findById(form.getMessageTemplate().getId());
		form.setMessageTemplate(messageTemplate);
		model.put("action", "edit");
		populateTemplateTypeList(form, model);
		populateModel(model);
		return new ModelAndView("messagetemplate/message_template", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/message-template/edit.html" }, method= RequestMethod.POST)
	public ModelAndView editPost(MessageTemplateForm form, Errors errors, Map<String, Object> model, HttpServletRequest request) {
		model.put("isPost", true);
		validate(form, errors, request);
		// Editing saves through the same service call as creating; only the view's action value
		// differs.
		if(!errors.hasErrors()){
			this.messageTemplateService.save(form.getMessageTemplate());
			model.put("success", true);
		}
		populateTemplateTypeList(form, model);
		populateModel(model);
		return new ModelAndView("messagetemplate/message_template", model);
	}
	
	private void populateTemplateTypeList(MessageTemplateForm form, Map<String, Object> model) {
		// Replaces any earlier templateTypeList entry with the service's current list of template
		// types.
		model.put("templateTypeList", referenceDataService.findMessageTemplateTypes());
	}
	
	@RequestMapping("/message-template/get-message-template-fields.html")
	public ModelAndView getMessageTemplateFields(MessageTemplateForm form, Map<String, Object> model) {
		// Picks a field fragment by type: "email" and "sms" get their own views, and any other
		// value, null included, gets the blank view. Only the class-level licence role guards this
		// mapping.
		MessageTemplate template = form.getMessageTemplate();
		String type = template.getType();
		model.put("messageTemplate", template);
		if ("email".equals(type)) {
			return new ModelAndView("messagetemplate/fields_email", model);
		} else if ("sms".equals(type)) {
			return new ModelAndView("messagetemplate/fields_sms", model);
		} else {
			return new ModelAndView("messagetemplate/blank", model);
		}
	}
	
	
	private void populateModel(Map<String, Object> model) {
		// Users with ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP may choose any data group.
		// Everyone else sees only the groups the person service returns for their user id. Both
		// lists are sorted by name.
		if(Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") 
				|| Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
			model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
		} else {
			model.put("dataGroupList", DataGroup.sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
		}
	}
	
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// The single DataGroup editor covers every DataGroup-typed property. The collection editor
		// is registered only for the property path "procedure.dataGroups".
		binder.registerCustomEditor(DataGroup.class,
				new DataGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "procedure.dataGroups",
	            new DataGroupCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
	}
}
