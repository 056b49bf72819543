/*
 * Serves the admin pages and JSON endpoints that list, create, edit, copy, rename and delete
 * procedures, and hands storage to the procedure service. Each request binds into a ProcedureForm
 * built by setupForm, and the editors registered in initBinder turn request strings into DataGroup
 * values. Operations on an existing procedure first load it by id and go on only if the user holds
 * ROLE_SYSTEM_ADMIN or passes isUserInDataGroup for its stored groups. Validation then fills the
 * Errors object, and the service is called only if no errors were recorded. API endpoints return
 * either the form's procedure or a ResponseEntity with a list of ApiError, while HTML endpoints
 * render procedure/procedure with the data group choices added by populateModel.
 */
package au.com.priritra.bamboo.ui.controller.admin.procedure;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Procedures;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Procedure;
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
  * Controller which handles display of one or more procedures.
  *
  */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class ProcedureController {
    /**
    * Procedure service.
    */
    @Autowired
    private ProcedureService procedureService;

    /**
     * Resolves error codes and their arguments into message text when the API endpoints turn
     * errors into ApiError entries.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Supplies every data group to populateModel for system admins and data group managers.
     */
    @Autowired
    private DataGroupService dataGroupService;

    /**
     * Supplies only the logged-in user's own data groups to populateModel for all other users.
     */
    @Autowired
    private PersonService personService;


    /**
     * Setup the form.
     *
     * @return ProcedureForm
     */
    @ModelAttribute("procedureForm")
    public ProcedureForm setupForm() {
        // Nested objects are created up front so binding paths such as procedure.name and the
        // search criteria fields never meet a null parent, and because the method carries
        // ModelAttribute, Spring runs it before each handler in this controller.
        ProcedureForm form = new ProcedureForm();
        form.setProcedure(new Procedure());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    /**
     * Initialise the binder with a custom property editor to map string to DataGroup object.
     *
     * @param binder binder
     * @param request HttpServletRequest
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {
        // Any bound property of type DataGroup goes through DataGroupEditor, which is given the
        // web application context of the current request.
        binder.registerCustomEditor(DataGroup.class, new DataGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
        // Only the procedure.dataGroups path is bound as a list through DataGroupCollectionEditor,
        // and other List properties keep the default binding.
        binder.registerCustomEditor(List.class, "procedure.dataGroups",
                new DataGroupCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * Returns a list of procedures as an API.
     *
     * @param form procedure form
     * @param model model map
     * @return list of procedures.
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/api/list.*", method = RequestMethod.GET)
    @ResponseBody
    public Procedures listApi(ProcedureForm form, Map<String, Object> model) {
        // Search criteria bound from the request parameters go straight to the service, and the
        // Procedures object it returns is written as the response body.
        return procedureService.findProcedureListWithAction(form.getSearchCriteria());
    }

    /**
     * Save the edited procedure.
     *
     * @param form procedure form
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/api/edit.*", method = RequestMethod.POST)
    public void editApi(ProcedureForm form) {
        // A non-empty id means an update, so the stored procedure is loaded and its current data
        // groups decide access, not the groups posted in the form.
        if (StringUtils.isNotEmpty(form.getProcedure().getId())) {
            Procedure procedure = procedureService.findById(form.getProcedure().getId());
            // If the user is neither a system admin nor passes the check for the stored groups,
            // nothing is saved and the response carries no error.
            if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                    || Constants.getLoggedInUser().isUserInDataGroup(procedure.getDataGroups())) {
                procedureService.save(form.getProcedure());
            }
        } else {
            // An empty id is treated as a new procedure and is saved with no data group check and
            // no validation.
            procedureService.save(form.getProcedure());
        }
    }

    /**
     * Save the edited procedure.
     *
     * @param form procedure form
     * @param errors errors
     * @param request httpservlet request
     * @return edited procedure or error list
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/api/save.*", method = RequestMethod.POST)
    @ResponseBody
    public Object save(ProcedureForm form, Errors errors, HttpServletRequest request) {
        // For a new procedure this stays null, and the access check below is skipped by the same
        // empty-id condition.
        Procedure procedure = null;
        if (StringUtils.isNotEmpty(form.getProcedure().getId())) {
            procedure = procedureService.findById(form.getProcedure().getId());
        }
        if (StringUtils.isNotEmpty(form.getProcedure().getId())) {
            if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                    && !Constants.getLoggedInUser().isUserInDataGroup(procedure.getDataGroups())) {
                // Access is refused with status 403 and an empty error list, before any validation
                // runs.
                List<ApiError> errList = new ArrayList<ApiError>();
                ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
                return responseEntity;
            }
        }

        // Validation runs only after access is granted, so a refused user never receives field
        // messages.
        validate(form, errors, request);
        if (errors.hasErrors()) {
            // Each error code is resolved with its arguments, for example errors.e3 with the
            // localized name label, and all the messages go back together with status 404.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            // Only a form that passed validation reaches the service, and the same bound procedure
            // object is returned as the JSON body.
            procedureService.save(form.getProcedure());
            return form.getProcedure();
        }
    }

    /**
     * Returns a list of procedures as an HTML response.
     *
     * @return ModelAndView with formObjects
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/list.html", method = RequestMethod.GET)
    public ModelAndView list(){
        // The view is returned with an empty model, and no procedure data is loaded for it.
        ModelAndView modelAndView = new ModelAndView("procedure/list");
        return modelAndView;
    }

    /**
     * Copy the procedure.
     *
     * @param form procedure form
     * @param errors errors
     * @param request httpservlet request
     * @return new copied procedure or error list
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/api/copy.*", method = RequestMethod.POST)
    @ResponseBody
    public Object copyApi(ProcedureForm form, Errors errors, HttpServletRequest request) {
        // The source is looked up by fromProcedureId, and access is judged on the source's data
        // groups, not on the procedure bound in the form.
        Procedure procedure = procedureService.findById(form.getFromProcedureId());
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(procedure.getDataGroups())) {
            List<ApiError> errList = new ArrayList<ApiError>();
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }
        // Only invalid characters and a non-empty name are checked here, whereas validate also
        // requires the text and, in some cases, data groups.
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
        } else {
            // The service receives the source id and the bound procedure whose name was just
            // validated, and that procedure object is returned.
            procedureService.copy(form.getFromProcedureId(), form.getProcedure());
            return form.getProcedure();
        }
    }

    /**
     * Rename the procedure.
     *
     * @param form procedure form
     * @param errors errors
     * @param request httpservlet request
     * @return procedure or error list
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/api/rename.*", method = RequestMethod.POST)
    @ResponseBody
    public Object renameApi(ProcedureForm form, Errors errors, HttpServletRequest request) {
        // As in copyApi, access depends on the data groups of the procedure named by
        // fromProcedureId.
        Procedure procedure = procedureService.findById(form.getFromProcedureId());
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(procedure.getDataGroups())) {
            List<ApiError> errList = new ArrayList<ApiError>();
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }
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
        } else {
            // The service receives the source id and the bound procedure that holds the validated
            // name.
            procedureService.rename(form.getFromProcedureId(), form.getProcedure());
            return form.getProcedure();
        }
    }

    /**
     * Delete the procedure.
     *
     * @param form procedure form
     * @param errors errors
     * @param request httpservlet request
     * @return deleted procedure or error list
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/api/delete.*", method = RequestMethod.POST)
    @ResponseBody
    public Object delete(ProcedureForm form, Errors errors, HttpServletRequest request) {
        // Delete uses form.procedure.id rather than fromProcedureId, both for the access check and
        // for the reference check.
        Procedure procedure = procedureService.findById(form.getProcedure().getId());
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(procedure.getDataGroups())) {
            List<ApiError> errList = new ArrayList<ApiError>();
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }

        // A procedure the service reports as having weak references is kept, and the client gets
        // one errors.e5 message with status 404.
        if (procedureService.hasWeakReferences(form.getProcedure().getId())) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            // The bound procedure, which may carry only its id, is passed to the service and
            // returned unchanged.
            procedureService.delete(form.getProcedure());
            return form.getProcedure();
        }
    }

    /**
     * Validate the form.
     *
     * @param form procedure form
     * @param errors errors
     * @param request http servlet request
     */
    private void validate(ProcedureForm form, Errors errors, HttpServletRequest request) {
        // RequestContext resolves the field labels passed as message arguments, so each message
        // shows the localized field name.
        RequestContext requestContext = new RequestContext(request);

        // This check is given the procedure.text field explicitly, while validateName calls the
        // overload that takes no field name.
        BambooValidationUtils.rejectIfInvalidChars(errors, request, "procedure.text");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "procedure.name", "errors.e3",
                new String[]{requestContext.getMessage("admin.procedure.name")}, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "procedure.text", "errors.e3",
                new String[]{requestContext.getMessage("admin.procedure.text")}, "no message");

        // Data groups are required only when all three conditions hold: none were chosen, the user
        // is not a system admin, and the id is empty. For example, a non-admin who edits an
        // existing procedure with no groups passes this check, while the same user creating one is
        // rejected.
        if ((form.getProcedure().getDataGroups() == null || form.getProcedure().getDataGroups().isEmpty())
                && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && StringUtils.isEmpty(form.getProcedure().getId())) {
            errors.rejectValue("procedure.dataGroups", "errors.e1",
                    new String[]{requestContext.getMessage("admin.procedure.dataGroups")}, "no message");
        }
    }

    /**
     * Validate the procedure name.
     *
     * @param form procedure form
     * @param errors errors
     * @param request http servlet request
     */
    private void validateName(ProcedureForm form, Errors errors, HttpServletRequest request) {
        // Used by copy and rename, which need only a valid, non-empty name and leave text and data
        // groups unchecked.
        RequestContext requestContext = new RequestContext(request);
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "procedure.name", "errors.e3",
                new String[]{requestContext.getMessage("admin.procedure.name")}, "no message");
    }

    /**
     * Shows the page for creating a procedure.
     *
     * @param form procedure form
     * @param model map into which the details will be placed
     * @param request http servlet request
     * @return ModelAndView with formObjects
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/new.html", method = RequestMethod.GET)
    public ModelAndView createGet(ProcedureForm form, Map<String, Object> model, HttpServletRequest request) {
        // The action entry is create here and edit in editGet, and both requests render the same
        // procedure/procedure view.
        model.put("action", "create");
        populateModel(model, request, form);
        return new ModelAndView("procedure/procedure", model);
    }

    /**
     * Save the new procedure when the form is valid.
     *
     * @param form procedure form
     * @param errors errors for property
     * @param model map
     * @param request HttpServletRequest
     * @return Modelandview
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/new.html", method = RequestMethod.POST)
    public ModelAndView createPost(ProcedureForm form, Errors errors, Map<String, Object> model, HttpServletRequest request) {
        // New procedures skip the access check, so validate alone decides whether the save
        // happens.
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            procedureService.save(form.getProcedure());
            // The success flag is set only when a save happened, and on errors the same view is
            // rendered again with the request's Errors.
            model.put("success", true);
        }
        // Data group choices are added whether or not the save succeeded, so a redisplayed form
        // still has its options.
        populateModel(model, request, form);
        return new ModelAndView("procedure/procedure", model);
    }

    /**
     * Returns a procedure.
     *
     * @param form procedure form
     * @param model map into which the details will be placed
     * @param request HttpServletRequest
     * @return ModelAndView with formObjects
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(ProcedureForm form, Map<String, Object> model, HttpServletRequest request) {
        // The request carries only the id, and the loaded procedure replaces the form's empty one
        // so the view shows the stored values.
        Procedure procedure = procedureService.findById(form.getProcedure().getId());
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(procedure.getDataGroups())) {
            // A refused user gets the static access denied view instead of an HTTP error status.
            return new ModelAndView("static/access_denied");
        }
        form.setProcedure(procedure);
        model.put("action", "edit");
        populateModel(model, request, form);
        return new ModelAndView("procedure/procedure", model);
    }

    /**
     * Update the procedure when the form is valid.
     *
     * @param form procedure form
     * @param errors errors for property
     * @param model map
     * @param request http servlet request
     * @return Modelandview
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/procedure/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(ProcedureForm form, Errors errors, Map<String, Object> model, HttpServletRequest request) {
        // The check reads the stored procedure's groups, not the posted ones, and the posted form,
        // not the loaded procedure, is what is then validated and saved.
        Procedure procedure = procedureService.findById(form.getProcedure().getId());
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(procedure.getDataGroups())) {
            return new ModelAndView("static/access_denied");
        }

        validate(form, errors, request);
        if (!errors.hasErrors()) {
            procedureService.save(form.getProcedure());
            model.put("success", true);
        }
        populateModel(model, request, form);
        return new ModelAndView("procedure/procedure", model);
    }

    /**
     * Populate the model.
     *
     * @param model model to populate
     * @param request http servlet request
     * @param form form
     */
    private void populateModel(Map<String, Object> model, HttpServletRequest request, ProcedureForm form) {
        // System admins and holders of ROLE_MANAGE_DATA_GROUP may choose from every data group,
        // and everyone else may choose only from the groups found for their own user id. Both
        // lists are sorted by name.
        if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
            model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
        } else {
            model.put("dataGroupList", DataGroup.sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
        }
    }
}
