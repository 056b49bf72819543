/*
 * Spring MVC controller for department administration, serving full HTML pages (list, new, edit)
 * and an API of dialog views and JSON responses (list, edit, save, rename, delete). Before each
 * handler, setupForm builds a DepartmentForm with an empty department and criteria. Request
 * parameters are then bound into it through the editors registered in initBinder, which turn
 * submitted values into Department and DataGroup objects. Every write handler checks access first:
 * a user without ROLE_SYSTEM_ADMIN must pass isUserInDataGroup for the department's groups. It
 * then validates, or for delete checks references, before calling DepartmentService. API failures
 * come back as a list of ApiError whose messages are resolved through the MessageSource.
 */
package au.com.priritra.bamboo.ui.controller.admin.department;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.DepartmentService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Departments;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DepartmentEditor;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.HtmlUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class DepartmentController {

    /**
     * Body returned by rename and delete when they succeed.
     */
    private static final String JSON_SUCCESS = "success";

    /**
     * Used for lookup by id, listing, search, save, rename, delete and the reference check before
     * delete.
     */
    @Autowired
    private DepartmentService departmentService;

    /**
     * Resolves error codes and their arguments into text for the ApiError lists.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Used only by populateModel to list every data group for privileged users.
     */
    @Autowired
    private DataGroupService dataGroupService;

    /**
     * Runs before each handler in this controller. The attribute name matches the default name for
     * a DepartmentForm parameter, so handlers receive this instance. Because department and
     * searchCriteria are created up front, binding nested paths such as department.name, and calls
     * to form.getDepartment(), do not meet a null.
     */
    @ModelAttribute("departmentForm")
    public DepartmentForm setupForm() {
        DepartmentForm form = new DepartmentForm();
        form.setDepartment(new Department());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    /**
     * Editors are built per request from the request's web application context. The Department and
     * DataGroup editors apply to every property of those types.
     */
    @InitBinder
    public void initBinder(final WebDataBinder binder, final HttpServletRequest request) {
        binder.registerCustomEditor(Department.class,
                new DepartmentEditor(RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(DataGroup.class,
                new DataGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
        // Registered for the department.dataGroups path only, so other List properties on the form
        // are bound normally.
        binder.registerCustomEditor(List.class, "department.dataGroups",
                new DataGroupCollectionEditor(List.class, 
                        RequestContextUtils.getWebApplicationContext(request)));
    }

    // ##### Data api
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/api/list", method = RequestMethod.GET)
    @ResponseBody
    public Departments listApi(final DepartmentForm form, final Map<String, Object> model) {
        // Criteria are bound from request parameters onto the form, and the service result is
        // written straight to the response body.
        return departmentService.findDepartments(form.getSearchCriteria());
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/api/edit.*", method = RequestMethod.POST)
    @ResponseBody
    public Object editApi(final DepartmentForm form, final Errors errors, final HttpServletRequest request) {
        // Delegates to save, so a POST here gets the same access checks, validation and response
        // shapes as /department/api/save.
        return save(form, errors, request);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/api/edit.*", method = RequestMethod.GET)
    public ModelAndView editGetApi(@RequestParam("departmentId") final String departmentId,
            final DepartmentForm form, final HttpServletRequest request, final Map<String, Object> model) {
        ModelAndView modelAndView = null;
        // The department is loaded before the access check because the check needs its stored data
        // groups.
        Department department = departmentService.findById(departmentId);
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(department.getDataGroups())) {
            // The denial is returned as a view rather than an HTTP error status.
            modelAndView = new ModelAndView("static/access_denied", model);
        } else {
            form.setDepartment(department);
            populateModel(model, request, form);
            model.put("currentPage", "departmentPage");
            // The dialog view gets the bound form holding the loaded department and the data group
            // list from populateModel.
            modelAndView = new ModelAndView("department/department_dialog");
        }

        return modelAndView;
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/api/new.*", method = RequestMethod.GET)
    public ModelAndView createGetApi(final DepartmentForm form, final HttpServletRequest request,
            final Map<String, Object> model) {
        // No data group check is made here; for a new department, save checks the groups that are
        // actually submitted.
        model.put("currentPage", "departmentPage");
        Department department = new Department();
        form.setDepartment(department);
        populateModel(model, request, form);
        return new ModelAndView("department/department_dialog");
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/api/save.*", method = RequestMethod.POST)
    @ResponseBody
    public Object save(final DepartmentForm form, final Errors errors, final HttpServletRequest request) {
        ResponseEntity<?> responseEntity = null;
        // check security
        Department origDepartment = null;
        boolean accessDenied = false;
        // A null or empty id counts as empty, which leads to the create branch.
        if (StringUtils.isNotEmpty(form.getDepartment().getId())) {
            origDepartment = departmentService.findById(form.getDepartment().getId());
            // check if they have permissions to modify this existing department
            if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                    && (!Constants.getLoggedInUser().isUserInDataGroup(origDepartment.getDataGroups())
                            || !Constants.getLoggedInUser().isUserInDataGroup(form.getDepartment().getDataGroups()))) {
                accessDenied = true;
            }
        } else {
            // key Id is empty, therefore they are creating a new record. They can ONLY create a record whose data groups
            // they are in
            if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                    && !Constants.getLoggedInUser().isUserInDataGroup(form.getDepartment().getDataGroups())) {
                accessDenied = true;
            }
        }

        if (accessDenied) {
            // The denial is added to the same Errors object and then all its errors are converted,
            // so any binding errors already present are reported alongside it with status
            // FORBIDDEN.
            List<ApiError> errList = new ArrayList<>();
            RequestContext requestContext = new RequestContext(request);
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            // The message argument is the localized department label, resolved through the
            // request's locale.
            errors.rejectValue("department.dataGroups", "accessDeniedErrorMesg", 
                    new String[] {requestContext.getMessage("admin.department.department")}, "no message");
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            responseEntity = new ResponseEntity<>(errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }

        // Validation runs only after access has been granted.
        validate(form, errors, request);
        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            // Validation failures are sent as ApiError messages with status NOT_FOUND, and nothing
            // is saved.
            responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            departmentService.save(form.getDepartment());
            IdName idName = new IdName();
            // The id and name are HTML-escaped with HtmlUtils before being returned, so characters
            // such as < and & arrive as entities.
            idName.setId(HtmlUtils.htmlEscape(form.getDepartment().getId()));
            idName.setName(HtmlUtils.htmlEscape(form.getDepartment().getName()));
            return idName;
        }
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/api/rename.*", method = RequestMethod.POST)
    @ResponseBody
    public Object rename(final DepartmentForm form, final Errors errors, final HttpServletRequest request) {

        // Rename loads both the department named by the form id and the one named by
        // fromDepartmentId. A user without system admin must pass the group check for each of
        // them.
        ResponseEntity<?> responseEntity = null;
        // check security
        Department origDepartment = departmentService.findById(form.getDepartment().getId());
        Department fromDepartment = departmentService.findById(form.getFromDepartmentId());
        // check if they have permissions to modify both the renamed and the existing department
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && (!Constants.getLoggedInUser().isUserInDataGroup(origDepartment.getDataGroups())
                        || !Constants.getLoggedInUser().isUserInDataGroup(fromDepartment.getDataGroups()))) {
            
            // A denied rename returns 403 with an empty error list, unlike save, which includes a
            // message.
            List<ApiError> errList = new ArrayList<>();
            responseEntity = new ResponseEntity<>(errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }

        validate(form, errors, request);
        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            // Runs only when validation passes, with the source id and the bound department that
            // carries the new values.
            departmentService.rename(form.getFromDepartmentId(), form.getDepartment());
        }
        return JSON_SUCCESS;
    }


    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/list.html", method = RequestMethod.GET)
    public ModelAndView list(final Map<String, Object> model) {
        // Only marks the current page; no department data is put in the model here.
        model.put("currentPage", "departmentPage");
        return new ModelAndView("department/list");
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/api/delete.*", method = RequestMethod.POST)
    @ResponseBody
    public Object delete(final DepartmentForm form, final Errors errors, final HttpServletRequest request) {
        // Access is checked against the stored department's groups only, because delete submits no
        // new groups.
        ResponseEntity<?> responseEntity = null;
        // check security
        Department origDepartment = departmentService.findById(form.getDepartment().getId());
        // check if they have permissions to modify this existing department
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(origDepartment.getDataGroups())) {
            
            List<ApiError> errList = new ArrayList<>();
            responseEntity = new ResponseEntity<>(errList, HttpStatus.FORBIDDEN);
            return responseEntity;
        }

        // A department that still has weak references is not deleted. The client gets the message
        // for key errors.e5 with status NOT_FOUND. No validation is run on this path.
        if (departmentService.hasWeakReferences(form.getDepartment().getId())) {
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            // Deletes the form's bound department, not the instance loaded above for the access
            // check.
            departmentService.delete(form.getDepartment());
        }
        return JSON_SUCCESS;
    }

    /**
     * Adds errors to the caller's Errors and does not stop early; callers decide by calling
     * hasErrors. The invalid-character check runs on the request first. Then a name that is empty
     * or all whitespace, such as "   ", is rejected under department.name with code errors.e3 and
     * the localized name label as its argument.
     */
    private void validate(final DepartmentForm form, final Errors errors, final HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "department.name", "errors.e3", 
                new String[] {requestContext.getMessage("admin.department.name")}, "no message");

    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/new.html", method = RequestMethod.GET)
    public ModelAndView createGet(final DepartmentForm form, final Map<String, Object> model, 
            final HttpServletRequest request) {

        // The action flag lets the shared department/department view, also used by createPost,
        // editGet and editPost, tell create from edit.
        model.put("action", "create");
        model.put("currentPage", "departmentPage");
        // The full department list is loaded from findAll without data group filtering.
        model.put("departmentList", departmentService.findAll());
        populateModel(model, request, form);
        return new ModelAndView("department/department", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/new.html", method = RequestMethod.POST)
    public ModelAndView createPost(final DepartmentForm form, final Errors errors, 
            final HttpServletRequest request, final Map<String, Object> model) {

        // they can ONLY create a record whose data groups they are in
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(form.getDepartment().getDataGroups())) {
            // Only the submitted groups are checked, because a new record has no stored groups.
            return new ModelAndView("static/access_denied", model);
        }
        validate(form, errors, request);
        // On errors nothing is saved, and the same view is shown again with the bound form and its
        // errors.
        if (!errors.hasErrors()) {
            departmentService.save(form.getDepartment());
            model.put("success", true);
        }

        // The list is loaded after the save, so it includes a department that was just created.
        model.put("departmentList", departmentService.findAll());
        model.put("currentPage", "departmentPage");
        populateModel(model, request, form);
        return new ModelAndView("department/department");
    }

    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(@RequestParam("id") final String id, final DepartmentForm form, 
            final Map<String, Object> model, final HttpServletRequest request) {

        // This GET is allowed for ROLE_READ as well, but it still needs data group membership
        // unless the user is a system admin.
        Department department = departmentService.findById(id);
        // check if they have permissions to modify this existing department
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInDataGroup(department.getDataGroups())) {
            return new ModelAndView("static/access_denied", model);
        }
        form.setDepartment(department);
        model.put("action", "edit");
        model.put("currentPage", "departmentPage");
        model.put("departmentList", departmentService.findAll());
        populateModel(model, request, form);
        return new ModelAndView("department/department", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/department/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(final DepartmentForm form, final Errors errors, 
            final HttpServletRequest request, final Map<String, Object> model) {

        // The stored department is looked up by the submitted id, then checked both before and
        // after the change, in the same way as the update branch of save.
        Department department= departmentService.findById(form.getDepartment().getId());
        // check if they have permissions to modify this existing department
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && (!Constants.getLoggedInUser().isUserInDataGroup(department.getDataGroups())
                        || !Constants.getLoggedInUser().isUserInDataGroup(form.getDepartment().getDataGroups()))) {
            return new ModelAndView("static/access_denied", model);
        }
        // The department is saved only when validation passes. The page is redrawn in either case,
        // with success set only after a save.
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            departmentService.save(form.getDepartment());
            model.put("success", true);
        }

        model.put("departmentList", departmentService.findAll());
        model.put("currentPage", "departmentPage");
        populateModel(model, request, form);
        return new ModelAndView("department/department", model);
    }


    /**
     * The dropdown list is sorted by name with DataGroup.sortByName in both branches. Users with
     * only ROLE_MANAGE_DATA_GROUP see every group here, yet save still checks their membership.
     */
    private void populateModel(final Map<String, Object> model, final HttpServletRequest request, 
            final DepartmentForm form) {
        // user has either ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP then get a full list of data groups for drop 
        // down, otherwise only get the datagroup that user is assigned to
        if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                && !Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
            model.put("dataGroupList", 
                    DataGroup.sortByName(Constants.getLoggedInUser().getDataGroups()));
        } else {
            model.put("dataGroupList", 
                    DataGroup.sortByName(dataGroupService.findAll()));
        }
    }

}
