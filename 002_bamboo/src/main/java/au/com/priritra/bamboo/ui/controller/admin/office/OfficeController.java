/*
 * Serves the office admin pages and JSON API, which list, find, create, edit, rename and delete
 * offices through OfficeService. Each request binds an OfficeForm prepared by setupForm, and
 * initBinder converts Office values and the office.dataGroups list. Write handlers follow one
 * order: an access check that lets ROLE_SYSTEM_ADMIN through and otherwise needs the logged-in
 * user to be in the office's data groups, then validation, then the service call. API handlers
 * answer access failures with 403 and validation failures with 404 plus ApiError texts. HTML
 * handlers render office/office or static/access_denied, and populateModel supplies the data group
 * choices.
 */
package au.com.priritra.bamboo.ui.controller.admin.office;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.api.admin.Offices;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.OfficeEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import org.springframework.web.util.HtmlUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class OfficeController {

    /**
     * Body returned by rename and delete on success; save returns the office's id and name
     * instead.
     */
    private static final String JSON_SUCCESS = "success";

    @Autowired
    private OfficeService officeService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Source of every data group offered to admins and data group managers in populateModel.
     */
    @Autowired
    private DataGroupService dataGroupService;

    @Autowired
    private PersonService personService;

    /**
     * Runs before each handler and supplies an OfficeForm with an empty Office and empty search
     * criteria, so nested request parameters such as office.name have objects to bind into.
     */
    @ModelAttribute("officeForm")
    public OfficeForm setupForm() {
        OfficeForm form = new OfficeForm();
        form.setOffice(new Office());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    /**
     * Called for each request binder. Any Office-typed property is converted by OfficeEditor, and
     * only the office.dataGroups path gets DataGroupCollectionEditor; both editors are built with
     * the request's web application context.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {
        binder.registerCustomEditor(Office.class, new OfficeEditor(RequestContextUtils
                .getWebApplicationContext(request)));

        binder.registerCustomEditor(List.class, "office.dataGroups", new DataGroupCollectionEditor(
                List.class, RequestContextUtils.getWebApplicationContext(request)));

    }

    /**
     * Returns the service's Offices result for the bound search criteria as JSON; the model
     * argument is not used.
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/api/list" }, method = RequestMethod.GET)
    public
    @ResponseBody
    Offices listApi(OfficeForm form, Map<String, Object> model) {

        return this.officeService.findOffices(form.getSearchCriteria());
    }

    /**
     * Saves a new or existing office and returns its HTML-escaped id and name as JSON.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/api/save.*" }, method = RequestMethod.POST)
    public
    @ResponseBody
    Object save(OfficeForm form, Errors errors, HttpServletRequest request) {

        //Unless the user has ROLE_SYSTEM_ADMIN, an existing office is checked against its stored
        //dataGroups and a new office against the submitted dataGroups.
        Office origOffice = null;
        boolean accessDenied = false;
        // A non-empty id marks an update, so the stored office is loaded and the groups submitted
        // in the request have no say in this check.
        if (StringUtils.isNotEmpty(form.getOffice().getId())) {
            origOffice = this.officeService.findById(form.getOffice().getId());
            if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                    &&
                    !Constants.getLoggedInUser().isUserInDataGroup(
                            origOffice.getDataGroups())) {
                accessDenied = true;
            }
        }
        else {
            if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                    &&
                    !Constants.getLoggedInUser().isUserInDataGroup(
                            form.getOffice().getDataGroups())) {
                accessDenied = true;
            }
        }

        // On denial, a field error on office.dataGroups is added to any binding errors already
        // present, and all of them are returned with status 403; validation does not run.
        if (accessDenied) {
            List<ApiError> errList = new ArrayList<ApiError>();

            RequestContext requestContext = new RequestContext(request);
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);

            // The error's one argument is the office label, resolved for this request.
            errors.rejectValue("office.dataGroups", "accessDeniedErrorMesg",
                    new String[] {
                            requestContext.getMessage("admin.office.office") },
                    "no message");

            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
                    errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }

        // Validation runs only after the access check has passed.
        this.validate(form, errors, request);

        // Binding or validation errors come back as resolved texts with status 404, and nothing is
        // saved.
        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
                    errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        this.officeService.save(form.getOffice());

        // The id is read after officeService.save, and both values are HTML-escaped before going
        // into the JSON body.
        IdName idName = new IdName();
        idName.setId(HtmlUtils.htmlEscape(form.getOffice().getId()));
        idName.setName(HtmlUtils.htmlEscape(form.getOffice().getName()));
        return idName;
    }

    /**
     * Renames the office selected by fromOfficeId; only the submitted name is validated.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/api/rename.*" }, method = RequestMethod.POST)
    public
    @ResponseBody
    Object rename(OfficeForm form, Errors errors, HttpServletRequest request) {

        Office office = this.officeService.findById(form.getFromOfficeId());
        // Access is judged on the stored office's groups. Unlike save, a denial here returns 403
        // with an empty error list.
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                &&
                !Constants.getLoggedInUser().isUserInDataGroup(office.getDataGroups())) {
            List<ApiError> errList = new ArrayList<ApiError>();
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
                    errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }

        this.validateName(form, errors, request);

        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
                    errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        // Both the original id and the bound office are passed to the service.
        this.officeService.rename(form.getFromOfficeId(), form.getOffice());
        return JSON_SUCCESS;
    }

    /**
     * Renders the office/list view with no model data.
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/list.html" }, method = RequestMethod.GET)
    public ModelAndView list() {

        return new ModelAndView("office/list");

    }

    /**
     * Deletes an office after checking access on the stored copy and checking with the service
     * that it is not still referenced.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/api/delete.*" }, method = RequestMethod.POST)
    public
    @ResponseBody
    Object delete(OfficeForm form, Errors errors, HttpServletRequest request) {

        Office office = this.officeService.findById(form.getOffice().getId());

        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                &&
                !Constants.getLoggedInUser().isUserInDataGroup(office.getDataGroups())) {
            List<ApiError> errList = new ArrayList<ApiError>();
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
                    errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }

        // An office the service reports as still referenced is kept, and the caller gets the
        // errors.e5 text with status 404.
        if (this.officeService.hasWeakReferences(form.getOffice().getId())) {
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
                    errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        // The bound form office is passed here, not the copy loaded above.
        this.officeService.delete(form.getOffice());
        return JSON_SUCCESS;
    }

    /**
     * Looks up an office by the raw office.id request parameter.
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/api/find" }, method = RequestMethod.GET)
    public
    @ResponseBody
    Office findOfficeApi(OfficeForm form, HttpServletRequest request,
            HttpServletResponse response) {
        Office loadOffice = this.officeService.findById(request.getParameter("office.id"));
        // A missing office skips the access check and returns null. A denied office sets 403 and
        // also returns null, so callers must look at the status.
        if (loadOffice != null
                &&
                !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                &&
                !Constants.getLoggedInUser().isUserInDataGroup(loadOffice.getDataGroups())) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        return loadOffice;
    }

    /**
     * Field rules for save and both POST form handlers. Each failed rule adds an errors.e3 error
     * whose argument is the field's label, resolved for this request.
     */
    private void validate(OfficeForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        BambooValidationUtils.rejectIfInvalidChars(errors, request);

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "office.name", "errors.e3", new String[] {
                requestContext.getMessage("admin.office.name") }, "no message");

        // Address is required only when address, longitude and latitude are all empty, while
        // longitude and latitude are always required. For example, all three blank gives three
        // errors; an address with both coordinates blank gives two; both coordinates set with a
        // blank address gives none for these fields.
        if (StringUtils.isEmpty((String) errors.getFieldValue("office.address"))
                &&
                StringUtils.isEmpty((String) errors.getFieldValue("office.longitude"))
                &&
                StringUtils.isEmpty((String) errors.getFieldValue("office.latitude"))) {
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "office.address", "errors.e3",
                    new String[] { requestContext.getMessage("admin.office.address") }, "no message");
        }
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "office.longitude", "errors.e3",
                new String[] { requestContext.getMessage("admin.office.longitude") }, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "office.latitude", "errors.e3",
                new String[] { requestContext.getMessage("admin.office.latitude") }, "no message");
    }

    /**
     * Used by rename: the character check plus a non-blank office.name, nothing else.
     */
    private void validateName(OfficeForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        BambooValidationUtils.rejectIfInvalidChars(errors, request);

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "office.name", "errors.e3", new String[] {
                requestContext.getMessage("admin.office.name") }, "no message");
    }

    /**
     * Shows the empty office form with action set to create and the data group choices filled in.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/new.html" }, method = RequestMethod.GET)
    public ModelAndView createGet(OfficeForm form, Map<String, Object> model, HttpServletRequest request) {

        model.put("action", "create");
        this.populateModel(model, request, form);
        return new ModelAndView("office/office", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/new.html" }, method = RequestMethod.POST)
    public ModelAndView createPost(OfficeForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // A non-admin may create an office only if the access check passes for the submitted
        // groups.
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                &&
                !Constants.getLoggedInUser().isUserInDataGroup(form.getOffice().getDataGroups())) {
            return new ModelAndView("static/access_denied", model);
        }

        this.validate(form, errors, request);

        // Saves and sets success only when there are no errors; in either case the same form view
        // is rendered again.
        if (!errors.hasErrors()) {
            this.officeService.save(form.getOffice());
            model.put("success", true);
        }
        this.populateModel(model, request, form);
        // officeList holds every office returned by findAll.
        model.put("officeList", this.officeService.findAll());
        return new ModelAndView("office/office");
    }

    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/edit.html" }, method = RequestMethod.GET)
    public ModelAndView editGet(OfficeForm form, Map<String, Object> model, HttpServletRequest request) {

        // The check uses the groups on the office bound from the request.
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                &&
                !Constants.getLoggedInUser().isUserInDataGroup(form.getOffice().getDataGroups())) {
            return new ModelAndView("static/access_denied", model);
        }

        // Marks the model for editing, where createGet uses create.
        model.put("action", "edit");

        this.populateModel(model, request, form);
        return new ModelAndView("office/office", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/office/edit.html" }, method = RequestMethod.POST)
    public ModelAndView editPost(OfficeForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {

        // A non-admin must pass for both the stored groups and the submitted groups. A user who
        // passes for the stored office but not the new groups, or the reverse, is sent to
        // access_denied.
        Office origOffice = this.officeService.findById(form.getOffice().getId());
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                &&
                (!Constants.getLoggedInUser().isUserInDataGroup(origOffice.getDataGroups())
                        || !Constants.getLoggedInUser().isUserInDataGroup(form.getOffice().getDataGroups()))) {
            return new ModelAndView("static/access_denied", model);
        }

        this.validate(form, errors, request);

        if (!errors.hasErrors()) {
            this.officeService.save(form.getOffice());
            model.put("success", true);
        }
        model.put("officeList", this.officeService.findAll());
        this.populateModel(model, request, form);
        return new ModelAndView("office/office", model);
    }

    /**
     * Admins and ROLE_MANAGE_DATA_GROUP holders are offered every data group, and everyone else
     * only the logged-in user's own groups. Both lists are sorted by name and stored under
     * dataGroupList.
     */
    private void populateModel(Map<String, Object> model, HttpServletRequest request,
            OfficeForm form) {
        if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                ||
                Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
            model.put("dataGroupList", DataGroup.sortByName(this.dataGroupService.findAll()));
        }
        else {
            model.put("dataGroupList",
                    DataGroup.sortByName(Constants.getLoggedInUser().getDataGroups()));
        }
    }
}
