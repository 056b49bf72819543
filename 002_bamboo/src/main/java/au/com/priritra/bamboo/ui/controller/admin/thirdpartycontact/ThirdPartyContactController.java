/*
 * Serves the admin pages and JSON endpoints for third-party contacts and their contact items of
 * type phone, mobile or email. The create and edit handlers validate the bound form, save through
 * ThirdPartyContactService when it is clean, then call populateModel to add configuration,
 * selectable data groups and the IDD list before rendering one shared view. The API handlers list,
 * save, rename and delete; a validation failure, or a contact or item that still has weak
 * references, comes back as a list of ApiError messages with HTTP 404 in place of the object. Each
 * request starts from the form built by setupForm, and initBinder registers the editors that turn
 * submitted values into DataGroup objects.
 */
package au.com.priritra.bamboo.ui.controller.admin.thirdpartycontact;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.api.admin.Contacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.DataGroup;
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

import org.apache.commons.lang.StringUtils;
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
public class ThirdPartyContactController {
	private static final String TYPE_PHONE = "phone";
	private static final String TYPE_MOBILE = "mobile";
	private static final String TYPE_EMAIL = "email";
	@Autowired
	private ThirdPartyContactService thirdPartyContactService;
	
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
	
	@ModelAttribute("thirdPartyContactForm")
	public ThirdPartyContactForm setupForm() {
		ThirdPartyContactForm form = new ThirdPartyContactForm();
		form.setContact(new Contact());
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/api/list.*" }, method = { RequestMethod.GET })
	public @ResponseBody
	Contacts listApi(TitleForm form, Map<String, Object> model) {
		// The search criteria come from the bound TitleForm, not the contact form, and the
		// Contacts result is written straight to the response body because of @ResponseBody.
		return thirdPartyContactService.findContacts(form.getSearchCriteria());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/list.html" }, method = { RequestMethod.GET })
	public ModelAndView list() {
		return new ModelAndView("thirdparty/list");
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/api/list-items.*" }, method = { RequestMethod.GET })
	public @ResponseBody
	Items listItemsApi(ThirdPartyContactForm form) {
		// The id is bound from the contact.id request parameter into the Contact made by
		// setupForm; with no such parameter the service is called with a null id.
		return thirdPartyContactService.findAllItemsById(form.getContact().getId());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/api/save-item.*" }, method = { RequestMethod.POST })
	public @ResponseBody
	Object saveItemApi(ThirdPartyContactForm form, Errors errors, HttpServletRequest request) {
		
		// Validation appends to the same Errors that already holds any binding errors, so
		// hasErrors covers both.
		validateContactItem(form, errors, request);
		
		if (errors.hasErrors()) {
			// Each error code and its arguments are resolved to text here. For example, an empty
			// item name gives code errors.e3 with the localized label for
			// admin.thirdPartyContact.item.name as its argument.
			MessageSourceAccessor msa = new MessageSourceAccessor(
					messageSource);
			
			List<ApiError> errList = new ArrayList<ApiError>();
			
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(),
						oe.getArguments()));
				errList.add(apiError);
			}

			// Errors go back as a list body with status 404, while success returns the item with
			// the default status, which is how a caller tells the two apart.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);

			return responseEntity;
		} else {
			// The item is saved under the owning contact's id, and the response echoes the item as
			// it was bound from the request.
			thirdPartyContactService.save(form.getContact().getId(), form.getContactItem());
			return form.getContactItem();
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/api/delete-item.*" }, method = { RequestMethod.POST })
	public @ResponseBody
	Object deleteItemApi(ThirdPartyContactForm form, Errors errors, HttpServletRequest request) {
		
		// Deletion is refused while the service reports weak references to the item's id; the
		// single fixed message errors.e5 takes no arguments, and no validation runs on this path.
		if(thirdPartyContactService.hasWeakReferences(form.getContactItem().getId())){
			
			MessageSourceAccessor msa = new MessageSourceAccessor(
					messageSource);
			
			List<ApiError> errList = new ArrayList<ApiError>();
			
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);

			return responseEntity;
			
		}else{
		
		thirdPartyContactService.delete(form.getContactItem());
		// A successful item delete returns an empty body.
		return null;
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/api/delete.*" }, method = { RequestMethod.POST })
	public @ResponseBody
	Object deleteContactApi(ThirdPartyContactForm form, Errors errors, HttpServletRequest request) {
		
		// Same guard as deleteItemApi, applied to the contact's id instead of an item's.
		if(thirdPartyContactService.hasWeakReferences(form.getContact().getId())){
			
			MessageSourceAccessor msa = new MessageSourceAccessor(
					messageSource);
			
			List<ApiError> errList = new ArrayList<ApiError>();
			
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);

			return responseEntity;
			
		}else{

		thirdPartyContactService.delete(form.getContact());
		return form.getContact();
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/api/rename.*" }, method = { RequestMethod.POST })
	public @ResponseBody
	Object renameContactApi(ThirdPartyContactForm form, Errors errors, HttpServletRequest request) {
		
		// Renaming checks only first and last name; unlike create and edit, company is not
		// required here.
		validateContactName(form, errors, request);

		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(
					messageSource);
			
			List<ApiError> errList = new ArrayList<ApiError>();
			
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(),
						oe.getArguments()));
				errList.add(apiError);
			}

			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);

			return responseEntity;
			
		} else {
			
		// The service gets the id the contact is renamed from, taken from a separate form field,
		// together with the bound contact that carries the new names.
		thirdPartyContactService.rename(form.getFromThirdPartyContactId(), form.getContact());
		
		return form.getContact();
		}
	}

	/**
	 * Used by createPost and editPost. Each required field that is empty or whitespace is rejected
	 * with errors.e3, and the localized field label is passed as the argument so the message can
	 * name the field.
	 */
	private void validateContact(ThirdPartyContactForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contact.firstName", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.firstName")},
				"no message");

		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contact.lastName", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.lastName")},
				"no message");

		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contact.company", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.company")},
				"no message");

	}
	
	/**
	 * Same checks as validateContact without the company rule, for the rename endpoint.
	 */
	private void validateContactName(ThirdPartyContactForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contact.firstName", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.firstName")},
				"no message");

		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contact.lastName", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.lastName")},
				"no message");

	}

	/**
	 * Applies the checks common to all items first, then extra rules chosen by the item type. The
	 * type is matched against exact lower-case strings, so any other value gets only the common
	 * checks.
	 */
	private void validateContactItem(ThirdPartyContactForm form, Errors errors,
			HttpServletRequest request) {
		
		RequestContext requestContext = new RequestContext(request);
		
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contactItem.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.item.name")},
				"no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contactItem.type", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.item.type") },
				"no message");

		ValidationUtils.rejectIfEmptyOrWhitespace(errors,
				"contactItem.value", "errors.e3",
				new String[] { requestContext.getMessage("admin.thirdPartyContact.item.value") },
				"no message");
		
		// An email value is rejected with errors.e16 when the commons EmailValidator does not
		// accept it.
		if("email".equals(form.getContactItem().getType())){
		
			if(!EmailValidator.getInstance().isValid(form.getContactItem().getValue())){
				errors.rejectValue("contactItem.value", "errors.e16");
			}
			
		}else if("phone".equals(form.getContactItem().getType())){
			
			// Phone items also need an IDD; this rule uses code errors.e1, not errors.e3.
			ValidationUtils.rejectIfEmptyOrWhitespace(errors,
					"contactItem.idd", "errors.e1",
					new String[] { requestContext.getMessage("admin.thirdPartyContact.item.idd") },
					"no message");
			
			// The prefix check runs only when an IDD is present, so a missing IDD yields just the
			// errors.e1 error above. For example, with IDD "+61", a value of "+61 2 5550 1234"
			// passes, while "02 5550 1234" is rejected with errors.e52 and "+61" as its argument.
			if(StringUtils.isNotEmpty(form.getContactItem().getIdd())){
			
				if(!StringUtils.startsWith(form.getContactItem().getValue(), form.getContactItem().getIdd())){
					errors.rejectValue("contactItem.value", "errors.e52", new String[] { form.getContactItem().getIdd() },
							"no message");
				}
			}
			
			// The allowed set is the ten digits, space, plus, star, hash and comma; a value that
			// EclipseStringUtils.isValidChar reports as not fitting it gets errors.e17.
			if(!EclipseStringUtils.isValidChar(form.getContactItem().getValue(), new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+', '*', '#', ','})){
				errors.rejectValue("contactItem.value", "errors.e17");
			}
			
		}else if("mobile".equals(form.getContactItem().getType())){
			
			// Mobile items follow the phone rules but report errors.e23 and errors.e18, so their
			// messages can differ from the phone ones.
			ValidationUtils.rejectIfEmptyOrWhitespace(errors,
					"contactItem.idd", "errors.e1",
					new String[] { requestContext.getMessage("admin.thirdPartyContact.item.idd") },
					"no message");
			
			if(StringUtils.isNotEmpty(form.getContactItem().getIdd())){
			
				if(!StringUtils.startsWith(form.getContactItem().getValue(), form.getContactItem().getIdd())){
					errors.rejectValue("contactItem.value", "errors.e23", new String[] { form.getContactItem().getIdd() },
							"no message");
				}
			}
			
			if(!EclipseStringUtils.isValidChar(form.getContactItem().getValue(), new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+', '*', '#', ','})){
				errors.rejectValue("contactItem.value", "errors.e18");
			}
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/new.html"}, method = { RequestMethod.GET })
	public ModelAndView createGet(ThirdPartyContactForm form, Map<String, Object> model, HttpServletRequest request) {

		// The "action" entry tells the shared view whether it is in create or edit mode.
		model.put("action", "create");
		
		populateModel(model, request, form);
		return new ModelAndView("thirdparty/third_party_contact", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/new.html"}, method = { RequestMethod.POST })
	public ModelAndView createPost(ThirdPartyContactForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validateContact(form, errors, request);

		if (!errors.hasErrors()) {
			// This one-argument save stores the contact itself; saveItemApi uses the two-argument
			// form to store an item under a contact id.
			thirdPartyContactService.save(form.getContact());
			model.put("success", true);
		}
		
		// The model is filled on success and on failure alike, so the view can redisplay the form
		// and its lists either way.
		populateModel(model, request, form);
		return new ModelAndView("thirdparty/third_party_contact");
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/edit.html"}, method = { RequestMethod.GET })
	public ModelAndView editGet(@RequestParam("contact.id") String id, ThirdPartyContactForm form, Map<String, Object> model, HttpServletRequest request) {
		
		// The stored contact replaces the empty one from setupForm, so the view shows saved
		// values. It is looked up by the contact.id request parameter.
		Contact contact = thirdPartyContactService.findById(id);
		form.setContact(contact);
		model.put("action", "edit");
		
		populateModel(model, request, form);
		return new ModelAndView("thirdparty/third_party_contact", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = { "/third-party-contact/edit.html"}, method = { RequestMethod.POST })
	public ModelAndView editPost(ThirdPartyContactForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		validateContact(form, errors, request);

		if (!errors.hasErrors()) {
			// Same service call as createPost; both handlers differ only in the view's "action"
			// mode.
			thirdPartyContactService.save(form.getContact());
			model.put("success", true);
		}
		
		populateModel(model, request, form);
		return new ModelAndView("thirdparty/third_party_contact", model);
	}
	
	/**
	 * Fills the lists the contact view needs. Users with neither ROLE_SYSTEM_ADMIN nor
	 * ROLE_MANAGE_DATA_GROUP are offered only the data groups linked to their own person record,
	 * while the others get every data group; both lists are sorted by name.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, ThirdPartyContactForm form) {
		model.put("configuration", configurationService.findGlobalConfiguration());
		
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInRole(
						"ROLE_MANAGE_DATA_GROUP")) {
			model.put("dataGroupList", DataGroup
					.sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
		} else {
			model.put("dataGroupList",
					DataGroup.sortByName(dataGroupService.findAll()));
		}

		// The IDD reference data supplies the prefix choices that validateContactItem checks phone
		// and mobile values against.
		model.put("iddList", referenceDataService.findByCategoryCode(CategoryCode.IDD));
	}
	
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		// Any DataGroup property is converted from its submitted value by this editor, which gets
		// the web application context so it can reach other beans.
		binder.registerCustomEditor(DataGroup.class, new DataGroupEditor(
				RequestContextUtils.getWebApplicationContext(request)));

		// The list editor is bound only to the "procedure.dataGroups" path; other List properties
		// keep Spring's default conversion.
		binder.registerCustomEditor(List.class, "procedure.dataGroups", new DataGroupCollectionEditor(
				List.class, RequestContextUtils.getWebApplicationContext(request)));
	}
}
