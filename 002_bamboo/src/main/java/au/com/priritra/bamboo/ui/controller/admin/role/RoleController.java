/*
 * Serves role administration as HTML pages (list, create, edit) and JSON endpoints (list,
 * save/edit, copy, rename, delete). Each handler's RoleForm argument is the "roleForm" model
 * attribute that setupForm builds, filled from request parameters, with the scenario id turned
 * into a Scenario by the binder editor. Write handlers run validate before calling RoleService. On
 * errors, the API handlers return translated messages, while the page handlers render the form
 * view again. Page handlers finish with populateModel, which needs a bound scenario to find the
 * plan.
 */
package au.com.priritra.bamboo.ui.controller.admin.role;

import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.business.RoleTemplateService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Roles;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;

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
public class RoleController {

    /**
     * Used only by populateModel to load the plan behind the form's scenario.
     */
    @Autowired
    private PlanService planService;

    @Autowired
    private RoleService roleService;

    /**
     * Supplies the template choices shown on the create page.
     */
    @Autowired
    private RoleTemplateService roleTemplateService;

    /**
     * Turns error codes into text for the ApiError lists returned by the API handlers.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Runs before each handler of this controller; the RoleForm parameters pick up this instance
     * by its default name, so form.getRole() is never null even when no role fields are sent.
     * Scenario stays null unless the request binds it.
     */
    @ModelAttribute("roleForm")
    public RoleForm setupForm() {
        RoleForm form = new RoleForm();
        form.setRole(new Role());
        form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
        return form;
    }

    /**
     * Initialize binder for scenario.
     * @param binder the binder
     * @param request the request
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {
        // register custom editor for scenario, so that we end up with scenario object instead of id in instance
        binder.registerCustomEditor(Scenario.class, "scenario",
                new ScenarioEditor(RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * Search criteria come from request parameters bound into the form, and the Roles result is
     * written as the response body.
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/api/list", method=RequestMethod.GET)
    @ResponseBody
    public Roles listApi(RoleForm form, Map<String, Object> model) {
        return roleService.findRoles(form.getSearchCriteria());
    }

    /**
     * Hands off to save, so validation, the error response and the returned role are the same for
     * both URLs.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/api/edit.*", method=RequestMethod.POST)
    @ResponseBody
    public Object editApi(RoleForm form, Errors errors, HttpServletRequest request) {
        return save(form, errors, request);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/api/save.*", method=RequestMethod.POST)
    @ResponseBody
    public Object save(RoleForm form, Errors errors, HttpServletRequest request) {
        // Errors already holds any binding failures, so those are reported alongside the
        // validation failures.
        validate(form, errors, request);
        if (errors.hasErrors()) {
            // Each error's code and arguments are resolved to text, one ApiError per error, in the
            // order Errors lists them.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            // Validation failures go back with status NOT_FOUND rather than as a role body, so
            // clients tell success from failure by the status.
            ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>> responseEntity =
                    new ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        // On success the bound role, as changed by the save, is the JSON response.
        roleService.save(form.getRoleTemplateId(), form.getRole());
        return form.getRole();
    }

    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/list.html", method=RequestMethod.GET)
    public ModelAndView list(RoleForm form, Map<String, Object> model, HttpServletRequest request) { 
        populateModel(model, request, form);
        return new ModelAndView("role/list", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/api/copy.*", method=RequestMethod.POST)
    @ResponseBody
    public Object copyRoleApi(RoleForm form, Errors errors, HttpServletRequest request) {
        // The source id is not checked by validate, which looks only at role.name and the
        // request's characters.
        String fromRoleId = form.getFromRoleId();
        validate(form, errors, request);
        if (errors.hasErrors()) {            
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>> responseEntity = 
                    new ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>>(errList, HttpStatus.NOT_FOUND);

            return responseEntity;
        }
        // Copies from the role named by fromRoleId into the submitted role, which is then
        // returned.
        roleService.copy(fromRoleId, form.getRole());
        return form.getRole();
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/api/rename.*", method=RequestMethod.POST)
    @ResponseBody
    public Object renameRoleApi(RoleForm form, Errors errors, HttpServletRequest request) {        
        String fromRoleId = form.getFromRoleId();
        validate(form, errors, request);
        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);

            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>> responseEntity =
                    new ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>>(errList, HttpStatus.NOT_FOUND);

            return responseEntity;
        }
        // Renames from fromRoleId to the submitted role, which is then returned.
        roleService.rename(fromRoleId, form.getRole());
        return form.getRole();
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/api/delete.*", method=RequestMethod.POST)
    @ResponseBody
    public Object delete(RoleForm form, Errors errors, HttpServletRequest request) {
        // No validation runs here; the role is deleted only when hasWeakReferences is false for
        // its id.
        if (!roleService.hasWeakReferences(form.getRole().getId())) {
            roleService.delete(form.getRole());
        } else {
            // A referenced role yields a single fixed "errors.e5" message with status NOT_FOUND,
            // and nothing is deleted.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);

            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);

            ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>> responseEntity =
                    new ResponseEntity<List<au.com.priritra.bamboo.model.api.admin.ApiError>>(errList, HttpStatus.NOT_FOUND);

            return responseEntity;
        }
        // Returns the role as bound from the request, not a reloaded copy.
        return form.getRole();
    }

    /**
     * Both checks always run and add to the same Errors, so a request can fail both at once.
     */
    private void validate(RoleForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        // A blank or whitespace-only name is rejected with code "errors.e3", passing the localized
        // field label as the message argument so the text can name the field.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "role.name", "errors.e3",
            new String[] { requestContext.getMessage("admin.role.name") }, "no message");
    }
    
    /**
     * "action" tells the shared role/role view it is in create mode.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/new.html", method=RequestMethod.GET)
    public ModelAndView createGet(RoleForm form, Map<String, Object> model, HttpServletRequest request) {
        model.put("action", "create");
        model.put("roleTemplateList", roleTemplateService.findAll());
        populateModel(model, request, form);
        return new ModelAndView("role/role", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/new.html", method=RequestMethod.POST)
    public ModelAndView createPost(RoleForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {
        // Errors here stop the save and the success flag, and the view renders again with the
        // submitted values and the errors.
        validate(form, errors, request);

        if (!errors.hasErrors()) {
            roleService.save(form.getRoleTemplateId(), form.getRole());

            model.put("success", true);
        }
        // The template list is added again after a POST so the view can still offer the choices.
        model.put("roleTemplateList", roleTemplateService.findAll());
        populateModel(model, request, form);
        return new ModelAndView("role/role", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/edit.html", method=RequestMethod.GET)
    public ModelAndView editGet(RoleForm form, Map<String, Object> model, HttpServletRequest request) {
        // Only the id arrives in the request, so the bound role is replaced with the stored one
        // before the view reads it.
        Role role = roleService.findById(form.getRole().getId());
        form.setRole(role);
        model.put("action", "edit");
        populateModel(model, request, form);
        return new ModelAndView("role/role", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value="/role/edit.html", method=RequestMethod.POST)
    public ModelAndView editPost(RoleForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        // Saves through the same path as create, passing whatever roleTemplateId was submitted.
        validate(form, errors, request);

        if (!errors.hasErrors()) {
            roleService.save(form.getRoleTemplateId(), form.getRole());

            model.put("success", true);
        }
        populateModel(model, request, form);
        return new ModelAndView("role/role", model);
    }

    /**
     * form.getScenario() must have been bound from the request, or this throws; the plan is found
     * by the scenario's plan id, and its data groups are exposed as "selectedDataGroups".
     */
    private void populateModel(Map<String, Object> model, HttpServletRequest request, RoleForm form) {
        Plan plan = planService.findById(form.getScenario().getPlanId());

        model.put("plan", plan);
        model.put("selectedDataGroups", plan.getDataGroups());
    }
}
