/*
 * Spring MVC controller for listing, creating, editing, copying, renaming and deleting role
 * responsibilities, through both HTML views and API endpoints whose return value is written to the
 * response body. Each handler receives a RoleResponsibilityForm that setupForm pre-fills and
 * request binding then fills in, with the scenario property converted by the ScenarioEditor
 * registered in initBinder. Write handlers first run validate or validateRoleResponsibilityName
 * against the binding Errors, and call the role responsibility service only when no errors are
 * present. On failure, API handlers turn each error into a localized ApiError and return the list
 * with HTTP 404, while HTML handlers render the page again. populateModel supplies the screen
 * choices and parent role, using role template lookups when the form has no scenario and
 * plan-based lookups when it does.
 */
package au.com.priritra.bamboo.ui.controller.admin.roleresponsibility;

import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.RoleResponsibilityService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.business.RoleTemplateService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.RoleResponsibilities;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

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

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class RoleResponsibilityController
{

    /**
     * Spring injects these services; the handlers below hand all lookups, persistence, copy,
     * rename and delete work to them.
     */
    @Autowired
    private RoleResponsibilityService roleResponsibilityService;
    @Autowired
    private ReferenceDataService referenceDataService;
    @Autowired
    private PlanService planService;
    @Autowired
    private ThirdPartyContactService thirdPartyContactService;
    @Autowired
    private PersonService personService;
    @Autowired
    private EmergencyContactService emergencyContactService;
    @Autowired
    private ProcedureService procedureService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private RoleTemplateService roleTemplateService;

    /**
     * Resolves the message code of each validation error into text for the ApiError lists returned
     * by the API handlers.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * The attribute name matches the default name Spring gives the unannotated
     * RoleResponsibilityForm handler parameters, so each handler receives this pre-filled
     * instance, with request parameters bound onto it afterwards.
     */
    @ModelAttribute("roleResponsibilityForm")
    public RoleResponsibilityForm setupForm()
    {
        RoleResponsibilityForm form = new RoleResponsibilityForm();
        // Starting with a non-null RoleResponsibility lets delete and editGet call
        // form.getRoleResponsibility().getId() without a null check, and gives nested paths such
        // as roleResponsibility.name an object to bind into.
        form.setRoleResponsibility(new RoleResponsibility());
        // listApi passes this object to the service as it stands, so when the request carries no
        // criteria parameters the search runs with an empty criteria object.
        form.setSearchCriteria(new SingleDependentFieldSearchCriteria());

        return form;
    }

    /**
     * The editor is registered only for the property path "scenario", so only the scenario request
     * value is turned into a Scenario. ScenarioEditor is given the web application context of the
     * current request.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request)
    {
        binder.registerCustomEditor(Scenario.class, "scenario", new ScenarioEditor(RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * List role responsibilities for scenario.
     *
     * @param form
     * @param model
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/api/list.*", method = RequestMethod.GET)
    @ResponseBody
    public RoleResponsibilities listApi(RoleResponsibilityForm form, Map<String, Object> model)
    {
        // Criteria fields bound from the GET parameters go straight to the service, and
        // @ResponseBody writes the returned RoleResponsibilities into the response.
        return roleResponsibilityService.findRoleResponsibilities(form.getSearchCriteria());
    }

    /**
     * edit role responsibility.
     *
     * @param form
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/api/edit.*", method = RequestMethod.POST)
    @ResponseBody
    public Object editApi(RoleResponsibilityForm form, Errors errors, HttpServletRequest request)
    {
        // Delegates to save, so the edit and save endpoints share the same validation, error
        // response and persistence.
        return save(form, errors, request);
    }

    /**
     * Create and edit role responsibility.
     *
     * @param form
     * @param errors
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/api/save.*", method = RequestMethod.POST)
    @ResponseBody
    public Object save(RoleResponsibilityForm form, Errors errors, HttpServletRequest request)
    {
        // Errors may already hold binding errors such as type mismatches, and hasErrors counts
        // those as well as the rules added by validate.
        validate(form, errors, request);
        if (errors.hasErrors())
        {
            // Each error code is looked up as a message key together with its arguments. Those
            // arguments are labels that validate already resolved through RequestContext, for
            // example the name label passed along with errors.e3.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<>();
            for (ObjectError oe : errors.getAllErrors())
            {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            // On failure the response is the list of ApiError with status 404, not the role
            // responsibility, so callers must check the status to tell the two results apart.
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        // Reached only when there are no errors. The same form object handed to the service is
        // returned as the response body.
        roleResponsibilityService.save(form.getRoleResponsibility());
        return form.getRoleResponsibility();
    }

    /**
     * List role responsibilities for scenario.
     *
     * @param form
     * @param model
     * @return ModelAndView
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/list.html", method = RequestMethod.GET)
    public ModelAndView list(RoleResponsibilityForm form, Map<String, Object> model, HttpServletRequest request)
    {
        // populateModel adds the screen list and the parent plan or role to the model before the
        // list view is rendered.
        populateModel(form, model, request);
        return new ModelAndView("roleresponsibility/list", model);
    }

    /**
     * copy role responsibility.
     *
     * @param form
     * @param errors
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/api/copy.*", method = RequestMethod.POST)
    @ResponseBody
    public Object copyRoleResponsibilityApi(RoleResponsibilityForm form, Errors errors, HttpServletRequest request)
    {
        // Copy checks only that a name is present; the screen-specific rules in validate do not
        // run here.
        validateRoleResponsibilityName(form, errors, request);
        if (errors.hasErrors())
        {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<>();
            for (ObjectError oe : errors.getAllErrors())
            {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        // fromRoleResponsibilityId names the source, and the form's RoleResponsibility, whose name
        // was just checked, is passed as the target.
        roleResponsibilityService.copy(form.getFromRoleResponsibilityId(), form.getRoleResponsibility());
        return form.getRoleResponsibility();
    }

    /**
     * delete role responsibility.
     *
     * @param form
     * @param errors
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/api/delete.*", method = RequestMethod.POST)
    @ResponseBody
    public Object delete(RoleResponsibilityForm form, Errors errors, HttpServletRequest request)
    {
        // The id comes from the RoleResponsibility that setupForm created and binding filled in.
        // When hasWeakReferences is true, nothing is deleted and a single ApiError is returned
        // with 404.
        if (roleResponsibilityService.hasWeakReferences(form.getRoleResponsibility().getId()))
        {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<>();
            ApiError apiError = new ApiError();
            // Unlike the validation responses, this message key is resolved with no arguments.
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        // Reached only when the service reports no weak references for the id.
        roleResponsibilityService.delete(form.getRoleResponsibility());
        return form.getRoleResponsibility();
    }

    /**
     * rename role responsibility.
     *
     * @param form
     * @param errors
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/api/rename.*", method = RequestMethod.POST)
    @ResponseBody
    public Object rename(RoleResponsibilityForm form, Errors errors, HttpServletRequest request)
    {
        // Rename uses the same name-only check as copy.
        validateRoleResponsibilityName(form, errors, request);
        if (errors.hasErrors())
        {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<>();
            for (ObjectError oe : errors.getAllErrors())
            {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        // The service receives the id of the existing item together with the form entity that
        // carries the new name.
        roleResponsibilityService.rename(form.getFromRoleResponsibilityId(), form.getRoleResponsibility());
        return form.getRoleResponsibility();
    }

    /**
     * Validation while creating and editing role responsibility.
     *
     * @param form
     * @param errors
     * @param request
     */
    private void validate(RoleResponsibilityForm form, Errors errors, HttpServletRequest request)
    {
        // RequestContext resolves label messages for the current request; they become the
        // arguments of each error message added below.
        RequestContext requestContext = new RequestContext(request);
        // Runs before any screen-specific branch, so the content field is checked for invalid
        // characters whatever the screen code is.
        BambooValidationUtils.rejectIfInvalidChars(errors, request, "roleResponsibility.screen.content");
        // Whitespace-only names count as empty, so a name of "   " is rejected with errors.e3 on
        // the roleResponsibility.name field.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.name", "errors.e3", new String[]
        { requestContext.getMessage("admin.roleResponsibility.name") }, "no message");
        // The screen code is required. The branches below also depend on it, because each one is
        // chosen by this code.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.code", "errors.e1", new String[]
        { requestContext.getMessage("admin.roleResponsibility.screen") }, "no message");
        // The branches below dereference getScreen(), so with a null RoleResponsibility or screen
        // only the checks above apply.
        if (form.getRoleResponsibility() != null && form.getRoleResponsibility().getScreen() != null)
        {
            // At most one branch runs, chosen by an exact, case-sensitive match on the screen
            // code. A code that matches none of them, such as MY_ROLE, gets no extra checks.
            String screenCode = form.getRoleResponsibility().getScreen().getCode();

            if ("CONTACT_A_THIRD_PARTY".equals(screenCode))
            {
                // A third-party screen must point at a contact through referToId; a missing one
                // adds errors.e1 on that field.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e1", new String[]
                { requestContext.getMessage("admin.screen.thirdParty") }, "no message");
                // Skips the lookup when the id is empty, because the check above has already
                // recorded that error. An id of only spaces fails that check and still reaches
                // findById here.
                if (StringUtils.isNotEmpty(form.getRoleResponsibility().getScreen().getReferToId()))
                {
                    Contact thirdParty = thirdPartyContactService.findById(form.getRoleResponsibility().getScreen().getReferToId());
                    // The data group check needs both the found contact and a bound scenario. If
                    // either is missing, or the plan lookup returns null, no permission error is
                    // raised.
                    if (thirdParty != null && form.getScenario() != null)
                    {
                        String planId = form.getScenario().getPlanId();
                        Plan plan = planService.findById(planId);
                        if (plan != null)
                        {
                            String planDataGroupIds = plan.getDataGroupIds();
                            String thirdPartyDataGroupIds = thirdParty.getDataGroupIds();
                            // The result is what EclipseStringUtils.stringListContains reports for
                            // the plan's data group ids compared with the contact's. When it is
                            // false, the third-party label is added as a global errors.e36 error.
                            boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, thirdPartyDataGroupIds);
                            if (!hasPermission)
                            {
                                // reject records an object-level error that is not tied to any
                                // field, with an empty default message.
                                errors.reject("errors.e36", new String[]
                                { requestContext.getMessage("admin.screen.thirdParty") }, "");
                            }
                        }
                    }
                }
            }
            else if ("CONTACT_AN_EXTERNAL_KEY_CONTACT".equals(screenCode))
            {
                // The external key contact only has to be selected (errors.e21); no data group
                // check follows for this screen.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e21", new String[]
                { requestContext.getMessage("admin.screen.selectExternalKeyContact") }, "no message");
            }
            else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(screenCode))
            {
                // Same pattern as the third-party branch, but the referenced item is a Person, and
                // a missing selection gives errors.e21 instead of errors.e1.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e21", new String[]
                { requestContext.getMessage("admin.screen.selectInternalKeyContact") }, "no message");

                if (StringUtils.isNotEmpty(form.getRoleResponsibility().getScreen().getReferToId()))
                {
                    Person person = personService.findById(form.getRoleResponsibility().getScreen().getReferToId());
                    if (person != null && form.getScenario() != null)
                    {
                        String planId = form.getScenario().getPlanId();
                        Plan plan = planService.findById(planId);
                        if (plan != null)
                        {
                            String planDataGroupIds = plan.getDataGroupIds();
                            String personDataGroupIds = person.getDataGroupIds();
                            // A person whose data groups do not pass stringListContains against
                            // the plan's gets a global errors.e36 error with the internal key
                            // contact label.
                            boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);

                            if (!hasPermission)
                            {
                                errors.reject("errors.e36", new String[]
                                { requestContext.getMessage("admin.screen.internalKeyContact") }, "");
                            }
                        }
                    }
                }
            }
            else if ("WYSIWYG".equals(screenCode))
            {
                // The limit is read from the message source and parsed with new Integer. A missing
                // key throws NoSuchMessageException, and a non-numeric value throws
                // NumberFormatException.
                Integer max = new Integer(requestContext.getMessage("wysiwyg.max.length"));

                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.content", "errors.e3", new String[]
                { requestContext.getMessage("admin.screen.content") }, "no message");

                // StringUtils.length returns 0 for null, so null content fails only the empty
                // check. For example, with a limit of 100, content of 101 characters adds
                // errors.e20 on the content field.
                if (StringUtils.length(form.getRoleResponsibility().getScreen().getContent()) > max.intValue())
                {
                    errors.rejectValue("roleResponsibility.screen.content", "errors.e20", new String[]
                    { requestContext.getMessage("admin.screen.content") }, "no message");
                }
            }
            else if ("CONTACT_A_SPECIFIC_TEAM".equals(screenCode))
            {
                // A team is required for this screen, and no data group check is made on it.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e1", new String[]
                { requestContext.getMessage("admin.screen.team") }, "no message");
            }
            else if ("CONTACT_A_SPECIFIC_TEAM_MEMBER".equals(screenCode))
            {
                // Team members go through the same required check and Person data group check as
                // the internal key contact, using the team member label.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e1", new String[]
                { requestContext.getMessage("admin.screen.teamMember") }, "no message");
                if (StringUtils.isNotEmpty(form.getRoleResponsibility().getScreen().getReferToId()))
                {
                    Person person = personService.findById(form.getRoleResponsibility().getScreen().getReferToId());
                    if (person != null && form.getScenario() != null)
                    {
                        String planId = form.getScenario().getPlanId();
                        Plan plan = planService.findById(planId);
                        if (plan != null)
                        {
                            String planDataGroupIds = plan.getDataGroupIds();
                            String personDataGroupIds = person.getDataGroupIds();
                            boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                            if (!hasPermission)
                            {
                                errors.reject("errors.e36", new String[]
                                { requestContext.getMessage("admin.screen.teamMember") }, "");
                            }
                        }
                    }
                }
            }
            else if ("RELOCATION_SITE_MAP".equals(screenCode))
            {
                // Only requires that a relocation site is selected.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e1", new String[]
                { requestContext.getMessage("admin.screen.relocationSite") }, "no message");
            }
            else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(screenCode))
            {
                // The referenced item is looked up with emergencyContactService. Its data group
                // ids are compared with the plan's in the same way as for persons.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e1", new String[]
                { requestContext.getMessage("admin.screen.emergencyContact") }, "no message");
                if (StringUtils.isNotEmpty(form.getRoleResponsibility().getScreen().getReferToId()))
                {
                    EmergencyContact emergencyContact = emergencyContactService.findById(form.getRoleResponsibility().getScreen().getReferToId());
                    if (emergencyContact != null && form.getScenario() != null)
                    {
                        String planId = form.getScenario().getPlanId();
                        Plan plan = planService.findById(planId);
                        if (plan != null)
                        {
                            String planDataGroupIds = plan.getDataGroupIds();
                            String personDataGroupIds = emergencyContact.getDataGroupIds();
                            boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                            if (!hasPermission)
                            {
                                errors.reject("errors.e36", new String[]
                                { requestContext.getMessage("admin.screen.emergencyContact") }, "");
                            }
                        }
                    }
                }
            }
            else if ("SPECIFIC_GENERAL_CONTENT".equals(screenCode))
            {
                // General content refers to a Procedure, which is looked up with procedureService
                // and checked against the plan's data groups.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e1", new String[]
                { requestContext.getMessage("admin.screen.generalContent") }, "no message");
                if (StringUtils.isNotEmpty(form.getRoleResponsibility().getScreen().getReferToId()))
                {
                    Procedure generalContent = procedureService.findById(form.getRoleResponsibility().getScreen().getReferToId());
                    if (generalContent != null && form.getScenario() != null)
                    {
                        String planId = form.getScenario().getPlanId();
                        Plan plan = planService.findById(planId);
                        if (plan != null)
                        {
                            String planDataGroupIds = plan.getDataGroupIds();
                            String generalContentDataGroupIds = generalContent.getDataGroupIds();
                            boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, generalContentDataGroupIds);
                            if (!hasPermission)
                            {
                                errors.reject("errors.e36", new String[]
                                { requestContext.getMessage("admin.screen.generalContent") }, "");
                            }
                        }
                    }
                }
            }
            else if ("LOCATE_A_SPECIFIC_TEAM".equals(screenCode))
            {
                // Only requires that a team is selected; no lookup follows.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.screen.referToId", "errors.e1", new String[]
                { requestContext.getMessage("admin.screen.team") }, "no message");
            }
        }
    }

    /**
     * Validates the role responsibility name while copying and renaming.
     *
     * @param form
     * @param errors
     * @param request
     */
    private void validateRoleResponsibilityName(RoleResponsibilityForm form, Errors errors, HttpServletRequest request)
    {
        // Used by copy and rename, which need only a non-blank name, reported with the same
        // errors.e3 code that validate uses.
        RequestContext requestContext = new RequestContext(request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "roleResponsibility.name", "errors.e3", new String[]
        { requestContext.getMessage("admin.roleResponsibility.name") }, "no message");
    }

    /**
     * Create new role responsibility.
     *
     * @param form
     * @param model
     * @return ModelAndView
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/new.html", method = RequestMethod.GET)
    public ModelAndView createGet(RoleResponsibilityForm form, Map<String, Object> model, HttpServletRequest request)
    {
        // The action key is "create" here and "edit" in editGet; both handlers render the same
        // role_responsibility view.
        model.put("action", "create");
        populateModel(form, model, request);
        return new ModelAndView("roleresponsibility/role_responsibility", model);
    }

    /**
     * Save role responsibility.
     *
     * @param form
     * @param errors
     * @param model
     * @return ModelAndView
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/new.html", method = RequestMethod.POST)
    public ModelAndView createPost(RoleResponsibilityForm form, Errors errors, Map<String, Object> model, HttpServletRequest request)
    {
        // The service saves and the success flag is set only when validation passes. populateModel
        // runs either way, so a failed submit renders the page again with its lists and the bound
        // values.
        validate(form, errors, request);
        if (!errors.hasErrors())
        {
            roleResponsibilityService.save(form.getRoleResponsibility());
            model.put("success", true);
        }
        populateModel(form, model, request);
        return new ModelAndView("roleresponsibility/role_responsibility", model);
    }

    /**
     * Edit role Responsibility.
     *
     * @param form
     * @param model
     * @return
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(RoleResponsibilityForm form, Map<String, Object> model, HttpServletRequest request)
    {
        // Loads the stored entity using the id bound into the placeholder from setupForm and
        // replaces the placeholder with it. If findById returns null, the form holds null and
        // populateModel skips the parent role lookup.
        RoleResponsibility roleResponsibility = roleResponsibilityService.findById(form.getRoleResponsibility().getId());
        form.setRoleResponsibility(roleResponsibility);
        model.put("action", "edit");
        populateModel(form, model, request);
        return new ModelAndView("roleresponsibility/role_responsibility", model);
    }

    /**
     * Update Role Responsibility.
     *
     * @param form
     * @param errors
     * @param model
     * @param request
     * @return
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/role-responsibility/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(RoleResponsibilityForm form, Errors errors, Map<String, Object> model, HttpServletRequest request)
    {
        // Follows the same flow as createPost; both call roleResponsibilityService.save, and this
        // controller makes no distinction between create and update.
        validate(form, errors, request);
        if (!errors.hasErrors())
        {
            roleResponsibilityService.save(form.getRoleResponsibility());
            model.put("success", true);
        }
        populateModel(form, model, request);
        return new ModelAndView("roleresponsibility/role_responsibility", model);
    }

    /**
     * This method add data to model. Map
     *
     * @param form
     * @param model
     */
    private void populateModel(RoleResponsibilityForm form, Map<String, Object> model, HttpServletRequest request)
    {
        // A null scenario selects the role template path. Otherwise the plan reached through the
        // scenario drives the screen list and the parent lookup.
        if (form.getScenario() == null)
        {
            // Without a plan, the complete role responsibility screen list is offered.
            model.put("screenList", referenceDataService.findRoleResponsibilityScreens());
            // without a scenario the parent is a role template
            if (form.getRoleResponsibility() != null && StringUtils.isNotEmpty(form.getRoleResponsibility().getParentId()))
            {
                model.put("role", roleTemplateService.findById(form.getRoleResponsibility().getParentId()));
            }
        }
        else
        {
            // Precondition: the scenario's planId must resolve to a plan, because the result is
            // dereferenced below without a null check.
            Plan plan = planService.findById(form.getScenario().getPlanId());
            model.put("plan", plan);
            model.put("selectedDataGroups", plan.getDataGroups());
            if (form.getRoleResponsibility() != null && StringUtils.isNotEmpty(form.getRoleResponsibility().getParentId()))
            {
                // With a scenario, the parent id is looked up with roleService rather than
                // roleTemplateService.
                model.put("role", roleService.findById(form.getRoleResponsibility().getParentId()));
            }

            // Template plans are offered the role responsibility screen list; other plans get the
            // general screen list with MY_ROLE removed.
            if (plan.isTemplate())
            {
                model.put("screenList", referenceDataService.findRoleResponsibilityScreens());
            }
            else
            {
                // The MY_ROLE entry is removed from a copy, so a list of [A, MY_ROLE, B] becomes
                // [A, B] and the list returned by findScreens is left unchanged.
                List<ReferenceData> screenList = referenceDataService.findScreens();
                List<ReferenceData> filteredScreenList = new ArrayList<>();
                for (ReferenceData refData : screenList)
                {
                    // The code is compared by equals on the constant, so entries with a null code
                    // are kept.
                    if (!"MY_ROLE".equals(refData.getCode()))
                    {
                        filteredScreenList.add(refData);
                    }
                }
                model.put("screenList", filteredScreenList);
            }
        }
    }
}
