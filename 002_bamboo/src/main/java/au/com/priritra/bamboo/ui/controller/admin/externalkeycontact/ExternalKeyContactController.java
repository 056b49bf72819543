/*
 * Serves the admin screens and JSON endpoints that create, edit, rename, list and delete external
 * key contacts and the items (phone, mobile, email and other values) under each contact. Spring
 * binds each request onto an ExternalKeyContactForm built by setupForm. Mutating handlers first
 * run a private validate method that records rejections in Errors, and they call
 * ExternalKeyContactService only when no error was recorded. API handlers turn rejections into
 * ApiError messages through the MessageSource and return them with status 404. The two delete
 * handlers refuse when the service reports weak references.
 */
package au.com.priritra.bamboo.ui.controller.admin.externalkeycontact;

import au.com.priritra.bamboo.business.ExternalKeyContactService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Contacts;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.admin.title.TitleForm;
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
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;

/**
 * The class-level PreAuthorize applies to every handler below, so a caller without
 * ROLE_HAS_LICENSE reaches none of them.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class ExternalKeyContactController {

    /**
     * Item type values are matched by exact, case-sensitive equals in validateContactItem; a type
     * matching none of these three gets only the non-empty checks.
     */
    private static final String TYPE_PHONE = "phone";
    private static final String TYPE_MOBILE = "mobile";
    private static final String TYPE_EMAIL = "email";

    /**
     * All persistence and lookups go through this service; the controller itself holds no contact
     * state between requests.
     */
    @Autowired
    private ExternalKeyContactService externalKeyContactService;

    /**
     * Resolves error codes such as errors.e3 into text for the API error lists.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Its name matches the default attribute name for ExternalKeyContactForm parameters, so
     * handlers receive this instance with request parameters bound onto it, and contact and
     * searchCriteria are non-null even when the request omits them; contactItem is left unset
     * here.
     */
    @ModelAttribute("externalKeyContactForm")
    public ExternalKeyContactForm setupForm() {
        ExternalKeyContactForm form = new ExternalKeyContactForm();
        form.setContact(new Contact());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    @RequestMapping(value = "/external-key-contact/api/list.*", method = RequestMethod.GET)
    @ResponseBody
    public Contacts listApi(TitleForm form, Map<String, Object> model) {
        // The criteria come from the bound TitleForm parameter, not from the
        // externalKeyContactForm model attribute, and are passed to the service unchanged.
        return externalKeyContactService.findContacts(form.getSearchCriteria());
    }

    @RequestMapping(value = "/external-key-contact/list.html", method = RequestMethod.GET)
    public ModelAndView list() {
        return new ModelAndView("externalkeycontact/list");
    }

    @RequestMapping(value = "/external-key-contact/api/list-items.*", method = RequestMethod.GET)
    @ResponseBody
    public Items listItemsApi(ExternalKeyContactForm form) {
        // Looks up items by the contact id bound from the contact.id request parameter.
        return externalKeyContactService.findAllItemsById(form.getContact().getId());
    }

    @RequestMapping(value = "/external-key-contact/api/save-item.*", method = RequestMethod.POST)
    @ResponseBody
    public Object saveItemApi(ExternalKeyContactForm form, Errors errors, HttpServletRequest request) {
        // Validation must run before the save, because save is reached only when errors is still
        // empty after this call.
        validateContactItem(form, errors, request);

        if (errors.hasErrors()) {
            // Each rejection's code is resolved with its arguments, for example errors.e3 with the
            // localised item-name label, using the current request locale held by
            // LocaleContextHolder.
            MessageSourceAccessor msa = new MessageSourceAccessor(
                    messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            // On any error the caller gets the full message list with status 404 instead of the
            // item.
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
                    HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        // The item is stored under its parent contact id, then echoed back as the response body.
        externalKeyContactService.save(form.getContact().getId(), form.getContactItem());
        return form.getContactItem();
    }

    @RequestMapping(value = "/external-key-contact/api/delete-item.*", method = RequestMethod.POST)
    @ResponseBody
    public Object deleteItemApi(ExternalKeyContactForm form, Errors errors, HttpServletRequest request) {

        // The check uses the item's own id; when it reports references, the item is kept and a
        // single errors.e5 message is returned with status 404.
        if (externalKeyContactService.hasWeakReferences(form.getContactItem().getId())) {
            MessageSourceAccessor msa = new MessageSourceAccessor(
                    messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
                    HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        externalKeyContactService.delete(form.getContactItem());
        // A successful item delete returns no body.
        return null;
    }

    @RequestMapping(value = "/external-key-contact/api/delete.*", method = RequestMethod.POST)
    @ResponseBody
    public Object deleteContactApi(ExternalKeyContactForm form, Errors errors, HttpServletRequest request) {

        // Same guard as deleteItemApi, but keyed on the contact id, so a referenced contact is
        // never passed to delete.
        if (externalKeyContactService.hasWeakReferences(form.getContact().getId())) {
            MessageSourceAccessor msa = new MessageSourceAccessor(
                    messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
                    HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        externalKeyContactService.delete(form.getContact());
        // The deleted contact is echoed back as bound from the request.
        return form.getContact();
    }

    @RequestMapping(value = "/external-key-contact/api/rename.*", method = RequestMethod.POST)
    @ResponseBody
    public Object renameContactApi(ExternalKeyContactForm form, Errors errors, HttpServletRequest request) {
        // Rename requires only first and last name; company is not checked here, unlike create and
        // edit.
        validateContactName(form, errors, request);

        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(
                    messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
                    HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        // The rename source id comes from fromExternalKeyContactId, while the new values come from
        // the bound contact.
        externalKeyContactService.rename(form.getFromExternalKeyContactId(), form.getContact());

        return form.getContact();
    }

    /**
     * Requires first name, last name and company; each label is resolved through RequestContext so
     * the errors.e3 argument is localised, with "no message" as the default text.
     */
    private void validateContact(ExternalKeyContactForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contact.firstName", "errors.e3", new String[]{requestContext
                .getMessage("admin.externalKeyContact.firstName")}, "no message");

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contact.lastName", "errors.e3", new String[]{requestContext
                .getMessage("admin.externalKeyContact.lastName")}, "no message");

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contact.company", "errors.e3",
                new String[]{requestContext.getMessage("admin.externalKeyContact.company")}, "no message");
    }

    private void validateContactName(ExternalKeyContactForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contact.firstName", "errors.e3", new String[]{requestContext
                .getMessage("admin.externalKeyContact.firstName")}, "no message");

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contact.lastName", "errors.e3", new String[]{requestContext
                .getMessage("admin.externalKeyContact.lastName")}, "no message");
    }

    /**
     * Blank checks run first, then a type-specific check on value, so one field can collect two
     * rejections.
     */
    private void validateContactItem(ExternalKeyContactForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contactItem.name", "errors.e3", new String[]{requestContext
                .getMessage("admin.externalKeyContact.item.name")}, "no message");

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contactItem.type", "errors.e3", new String[]{requestContext
                .getMessage("admin.externalKeyContact.item.type")}, "no message");

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "contactItem.value", "errors.e3", new String[]{requestContext
                .getMessage("admin.externalKeyContact.item.value")}, "no message");

        // A null type matches none of the branches because equals is called on the constant, so
        // only the blank checks apply.
        if (TYPE_EMAIL.equals(form.getContactItem().getType())) {
            // A non-email value is rejected with errors.e16.
            if (!EmailValidator.getInstance().isValid(form.getContactItem().getValue())) {
                errors.rejectValue("contactItem.value", "errors.e16");
            }
        } else if (TYPE_PHONE.equals(form.getContactItem().getType())) {
            // The value and the allowed set (digits, space and plus) are passed to
            // EclipseStringUtils.isValidChar, and a false result rejects with errors.e17.
            if (!EclipseStringUtils.isValidChar(
                    form.getContactItem().getValue(),
                    new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+'})) {
                errors.rejectValue("contactItem.value", "errors.e17");
            }
        } else if (TYPE_MOBILE.equals(form.getContactItem().getType())) {
            // Same allowed set as phone but code errors.e18, so phone and mobile failures can show
            // different messages.
            if (!EclipseStringUtils.isValidChar(
                    form.getContactItem().getValue(),
                    new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '+'})) {
                errors.rejectValue("contactItem.value", "errors.e18");
            }
        }
    }

    @RequestMapping(value = "/external-key-contact/new.html", method = RequestMethod.GET)
    public ModelAndView createGet(ExternalKeyContactForm form, Map<String, Object> model) {
        // Create and edit share one view, and the action flag tells it which mode to render.
        model.put("action", "create");
        return new ModelAndView("externalkeycontact/external_key_contact", model);
    }

    @RequestMapping(value = "/external-key-contact/new.html", method = RequestMethod.POST)
    public ModelAndView createPost(ExternalKeyContactForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {
        // When validation fails, nothing is saved and the view is rendered again with the
        // rejections held in errors; success is set only after a save.
        validateContact(form, errors, request);
        if (!errors.hasErrors()) {
            externalKeyContactService.save(form.getContact());
            model.put("success", true);
        }
        return new ModelAndView("externalkeycontact/external_key_contact");
    }

    @RequestMapping(value = "/external-key-contact/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(@RequestParam("contact.id") String id, ExternalKeyContactForm form,
            Map<String, Object> model) {
        // Replaces the blank contact from setupForm with the stored one so the edit view shows
        // current values.
        Contact contact = externalKeyContactService.findById(id);
        form.setContact(contact);
        model.put("action", "edit");
        return new ModelAndView("externalkeycontact/external_key_contact", model);
    }

    @RequestMapping(value = "/external-key-contact/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(ExternalKeyContactForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {
        // Applies the same validation and save path as createPost, but passes the model map to the
        // returned view.
        validateContact(form, errors, request);
        if (!errors.hasErrors()) {
            externalKeyContactService.save(form.getContact());
            model.put("success", true);
        }
        return new ModelAndView("externalkeycontact/external_key_contact", model);
    }
}
