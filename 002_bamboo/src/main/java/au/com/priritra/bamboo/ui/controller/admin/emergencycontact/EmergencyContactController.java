/*
 * Spring MVC controller for the admin pages and JSON endpoints that create, edit, rename and
 * delete emergency contacts and their items. Most handlers receive the EmergencyContactForm made
 * by setupForm, filled from request parameters, with DataGroup values converted by the editors
 * that initBinder registers. Write endpoints validate first, then either call
 * EmergencyContactService or return each error as an ApiError list with HTTP 404. Delete endpoints
 * instead refuse when the service reports weak references. HTML handlers fill the model through
 * populateModel before rendering, and the class-level PreAuthorize adds a ROLE_HAS_LICENSE check
 * on top of each method's own role check.
 */
package au.com.priritra.bamboo.ui.controller.admin.emergencycontact;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.api.admin.EmergencyContacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.admin.title.TitleForm;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.EmailValidator;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class EmergencyContactController {
	/**
	 * Item type values that validateEmergencyContactItem compares against the submitted type to
	 * choose a format check for the value; other types get no format check.
	 */
	private static final String TYPE_PHONE = "phone";
	private static final String TYPE_MOBILE = "mobile";
	private static final String TYPE_EMAIL = "email";
	private static final String TYPE_EMERGENCY = "emergency";
	
	@Autowired
	private EmergencyContactService emergencyContactService;
	
	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private ConfigurationService configurationService;
	
	@Autowired
	private DataGroupService dataGroupService;
	
	@Autowired
	private PersonService personService;
	
	@Autowired
	private ReferenceDataService referenceDataService;
	
	/**
	 * Runs before each handler and seeds the form with an empty EmergencyContact and search
	 * criteria, so parameters such as emergencyContact.id bind onto existing objects.
	 * emergencyContactItem is not seeded here.
	 */
	@ModelAttribute("emergencyContactForm")
	public EmergencyContactForm setupForm() {
		EmergencyContactForm form = new EmergencyContactForm();
		form.setEmergencyContact(new EmergencyContact());
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/api/list.*", method = RequestMethod.GET)
	@ResponseBody
	public EmergencyContacts listApi(TitleForm form, Map<String, Object> model)
	{
		return emergencyContactService.findEmergencyContacts(form.getSearchCriteria());
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/list.html", method = RequestMethod.GET)
	public ModelAndView list() 
	{	
		return new ModelAndView("emergencycontact/list");		
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/api/list-items.*", method = RequestMethod.GET)
	@ResponseBody
	public Items listItemsApi(EmergencyContactForm form)
	{
		// The id comes from the emergencyContact.id request parameter, bound onto the
		// EmergencyContact seeded by setupForm.
		return emergencyContactService.findAllItemsById(form.getEmergencyContact().getId());
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/api/save-item.*", method = RequestMethod.POST)
	@ResponseBody
	public Object saveItemApi(EmergencyContactForm form, Errors errors, HttpServletRequest request)
	{
		// Each error's code and arguments are resolved through messageSource, for example
		// errors.e3 with the localized field label. The list goes back with status 404 instead of
		// saving; on success the item is saved under the parent contact's id and echoed back.
		validateEmergencyContactItem(form, errors, request);
		if (errors.hasErrors()) 
		{
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors())
			{
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(),
						oe.getArguments()));
				errList.add(apiError);
			}
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} 
		else 
		{
			emergencyContactService.save(form.getEmergencyContact().getId(), form.getEmergencyContactItem());
		}
		
		return form.getEmergencyContactItem();
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/api/delete-item.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteItemApi(EmergencyContactForm form, Errors errors, HttpServletRequest request)
	{
		// An item still weakly referenced elsewhere is not deleted; the caller gets a single
		// errors.e5 message with status 404. A successful delete returns null, so the response
		// body is empty.
		boolean hasRefs = emergencyContactService.hasWeakReferences(form.getEmergencyContactItem().getId());
		if (hasRefs) 
		{
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} 
		else 
		{
			emergencyContactService.delete(form.getEmergencyContactItem());
		}
		
		return null;
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteEmergencyContactApi(EmergencyContactForm form, Errors errors, HttpServletRequest request)
	{
		// Same reference guard as deleteItemApi, applied to the contact's id. Unlike the item
		// delete, a success echoes the deleted contact.
		boolean hasRefs = emergencyContactService.hasWeakReferences(form.getEmergencyContact().getId());
		if (hasRefs) 
		{
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} 
		else 
		{
			emergencyContactService.delete(form.getEmergencyContact());
		}
		return form.getEmergencyContact();
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renameEmergencyContactApi(EmergencyContactForm form, Errors errors, HttpServletRequest request)
	{
		// Only the description is validated. The service then receives fromEmergencyContactId as
		// the source id together with the bound contact carrying the new values.
		validateEmergencyContact(form, errors, request);
		
		if (errors.hasErrors()) 
		{
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors())
			{
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(),
						oe.getArguments()));
				errList.add(apiError);
			}
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		} 
		else 
		{
			emergencyContactService.rename(form.getFromEmergencyContactId(), form.getEmergencyContact());
		}
		
		return form.getEmergencyContact();
	}
	
	/**
	 * Shared by renameEmergencyContactApi, createPost and editPost. The request is checked for
	 * invalid characters, and the description must not be blank. The RequestContext localizes the
	 * field label used as the errors.e3 argument.
	 */
	private void validateEmergencyContact(EmergencyContactForm form, Errors errors, HttpServletRequest request) 
	{
		RequestContext requestContext = new RequestContext(request);

		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "emergencyContact.description", "errors.e3", new String[]{requestContext.getMessage("admin.emergencyContact.description")}, "no message");
	}
	
	/**
	 * Name, type and value must each be non-blank. The value's format then depends on the type:
	 * email uses the commons EmailValidator (errors.e16). Phone, mobile and emergency allow only
	 * digits, space, +, *, # and comma, so "+61 2 9999 0000" passes and "02-9999" fails on '-'.
	 * Mobile reports errors.e18, while phone and emergency both report errors.e17.
	 */
	private void validateEmergencyContactItem(EmergencyContactForm form, Errors errors, HttpServletRequest request) 
	{
		RequestContext requestContext = new RequestContext(request);

		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "emergencyContactItem.name", "errors.e3", new String[]{requestContext.getMessage("admin.emergencyContactItem.name")}, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "emergencyContactItem.type", "errors.e3", new String[]{requestContext.getMessage("admin.emergencyContactItem.type")}, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "emergencyContactItem.value", "errors.e3", new String[]{requestContext.getMessage("admin.emergencyContactItem.value")}, "no message");
		
		if (TYPE_EMAIL.equals(form.getEmergencyContactItem().getType()))
		{
			if (!EmailValidator.getInstance().isValid(form.getEmergencyContactItem().getValue()))
			{
				errors.rejectValue("emergencyContactItem.value", "errors.e16");
			}
		}
		else if (TYPE_PHONE.equals(form.getEmergencyContactItem().getType()))
		{
			if (!EclipseStringUtils.isValidChar(form.getEmergencyContactItem().getValue(), new char[]{'0','1','2','3','4','5','6','7','8','9',' ','+','*','#', ','}))
			{
				errors.rejectValue("emergencyContactItem.value", "errors.e17");
			}
		}
		else if (TYPE_MOBILE.equals(form.getEmergencyContactItem().getType()))
		{
			if (!EclipseStringUtils.isValidChar(form.getEmergencyContactItem().getValue(), new char[]{'0','1','2','3','4','5','6','7','8','9',' ','+','*','#', ','}))
			{
				errors.rejectValue("emergencyContactItem.value", "errors.e18");
			}
		}
		else if (TYPE_EMERGENCY.equals(form.getEmergencyContactItem().getType()))
		{
			if (!EclipseStringUtils.isValidChar(form.getEmergencyContactItem().getValue(), new char[]{'0','1','2','3','4','5','6','7','8','9',' ','+','*','#', ','}))
			{
				errors.rejectValue("emergencyContactItem.value", "errors.e17");
			}
		}
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(EmergencyContactForm form,
			Map<String, Object> model, HttpServletRequest request) {

		// The view reads "action" to tell create from edit; the POST handlers do not set it.
		model.put("action", "create");
		populateModel(model, request, form);
		return new ModelAndView("emergencycontact/emergency_contact", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(EmergencyContactForm form, Errors errors,
			HttpServletRequest request, Map<String, Object> model) {

		// The view is rendered whether or not validation passed, so errors are shown on the same
		// page. "success" is set only after a save.
		validateEmergencyContact(form, errors, request);

		if (!errors.hasErrors()) {
			emergencyContactService.save(form.getEmergencyContact());
			model.put("success", true);
		}
		
		populateModel(model, request, form);
		
		return new ModelAndView("emergencycontact/emergency_contact");
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(@RequestParam("emergencyContact.id") String id, EmergencyContactForm form, Map<String, Object> model, HttpServletRequest request) {

		// Replaces the empty contact seeded by setupForm with the stored one, so the page opens
		// with saved values.
		EmergencyContact emergencyContact = emergencyContactService.findById(id);
		
		form.setEmergencyContact(emergencyContact);
		
		model.put("action", "edit");
		
		populateModel(model, request, form);

		return new ModelAndView("emergencycontact/emergency_contact", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/emergency-contact/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(EmergencyContactForm form, Errors errors,
			HttpServletRequest request, Map<String, Object> model) {

		// Same flow as createPost; both call the same save method with the bound contact.
		validateEmergencyContact(form, errors, request);

		if (!errors.hasErrors()) {
			emergencyContactService.save(form.getEmergencyContact());
			model.put("success", true);
		}
		
		populateModel(model, request, form);
		
		return new ModelAndView("emergencycontact/emergency_contact", model);
	}
	
	/**
	 * Called by every HTML handler before rendering. It supplies the global configuration, the
	 * data groups the user may choose and the IDD reference list.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, EmergencyContactForm form)
	{
		model.put("configuration", configurationService.findGlobalConfiguration());
		// System admins and data-group managers see all data groups; other users see only the
		// groups returned for their own user id. Both lists are sorted by name.
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP"))
		{
			model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
		}
		else
		{
			model.put("dataGroupList", DataGroup.sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
		}
		
		model.put("iddList", referenceDataService.findByCategoryCode(CategoryCode.IDD));
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) 
	{
		// The DataGroup editor applies to any DataGroup-typed property. The collection editor
		// applies only to the path procedure.dataGroups. Both editors get the web application
		// context from the current request.
		binder.registerCustomEditor(DataGroup.class, new DataGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "procedure.dataGroups", new DataGroupCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
	}
}
