/*
 * Serves the admin screens and JSON endpoints for listing, creating, editing, copying, renaming
 * and deleting relocations, plus page fragments for choosing a contact and showing geocode
 * results. Before each handler, setupForm supplies a RelocationForm and Spring binds request
 * parameters onto it, turning a "scenario" parameter into a Scenario through ScenarioEditor. Page
 * handlers validate, save through RelocationService and then call populateModel, which reads the
 * plan from the form's scenario. API handlers return either the relocation or a list of ApiError
 * with status 404. Contact validation compares the plan's data group ids with those of the chosen
 * contact.
 */
package au.com.priritra.bamboo.ui.controller.admin.relocation;

import au.com.priritra.bamboo.business.ExternalKeyContactService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.RelocationService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Relocations;
import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Relocation;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

/**
 * Controller to list, create, edit, copy, rename and delete Relocations.
 */

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class RelocationController {

    /**
     * Used only by getGecodeResults, to log a failed geocode lookup before that handler carries
     * on.
     */
    private static final Log LOG = LogFactory
            .getLog(RelocationController.class);

    /** The planService . */
    @Autowired
    private PlanService planService;

    /** The  relocationService */
    @Autowired
    private RelocationService relocationService;
    
    /** The  referenceDataService */
    @Autowired
    private ReferenceDataService referenceDataService;

    /** The  thirdPartyContactService */
    @Autowired
    private ThirdPartyContactService thirdPartyContactService;

    
    /**
     * The externalKeyContactService.
     */
    @Autowired
    private ExternalKeyContactService externalKeyContactService;
    /**
     * The internalKeyContactService.
     */
    @Autowired
    private PersonService internalKeyContactService;
    
    /** The message source. */
    @Autowired
    private MessageSource messageSource;

    /**
     * Used only by createGet, which lists its offices under "locationsList"; edit and the POST
     * handlers do not add that list.
     */
    @Autowired
    private OfficeService officeService;


    /**
     * The setupForm form.
     * 
     * @return the form
     */
    @ModelAttribute("relocationForm")
    public RelocationForm setupForm() {

        // Spring calls this before every handler here and binds the request onto the result. The
        // Relocation and search criteria are created up front so nested parameters such as
        // relocation.name and relocation.id have an object to bind into, and form.getRelocation()
        // is non-null in delete. Scenario is left null and is set only when the request carries a
        // scenario parameter.
        RelocationForm form = new RelocationForm();

        form.setRelocation(new Relocation());
        form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
        return form;
    }

    
    /**
     * Init binder.
     * 
     * @param binder
     *            binder
     * @param request
     *            request
     */
    @InitBinder
    public void initBinder(final WebDataBinder binder,
            final HttpServletRequest request) {

        // The editor is registered only for the "scenario" property path, so only that parameter
        // is converted into a Scenario; it is given the web application context found from the
        // current request.
        binder.registerCustomEditor(Scenario.class, "scenario",
                new ScenarioEditor(RequestContextUtils
                        .getWebApplicationContext(request)));
        
        
    }

    /**
     * Returns the Relocations from findRelocations as the response body, using the search criteria
     * bound from request parameters onto the form's pre-created criteria object.
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/api/list", method = RequestMethod.GET)
    @ResponseBody
    public Relocations listApi(RelocationForm form, Map<String, Object> model) {

        return relocationService
                .findRelocations(form.getSearchCriteria());
    }

    /**
     * List.
     * 
     * @param form
     *            form
     * @param model
     *            model
     * @param request
     *            request
     * @return view
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/list.html", method = RequestMethod.GET)
    public ModelAndView list(RelocationForm form, Map<String, Object> model,
            HttpServletRequest request) {
        // Fills in the contact types and the scenario's plan, so the request must carry a scenario
        // whose plan id resolves.
        populateModel(model, request, form);

        return new ModelAndView("relocation/list", model);
    }

    /**
     * Only the name is validated for a copy. The return type is Object because the handler returns
     * either a ResponseEntity of errors or the form's relocation.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/api/copy.*", method = RequestMethod.POST)
    @ResponseBody
    public Object copyRelocationApi(RelocationForm form, Errors errors,
            HttpServletRequest request) {
        
        validateRelocationName(form,errors,request);
        if (errors.hasErrors()) {
            
            // Each error's code, for example errors.e3 with the field label as argument, is
            // resolved into message text for the client.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {

                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                
                errList.add(apiError);
            }
            // Validation failures are reported with status 404, so callers of this endpoint must
            // read a 404 as a list of ApiError messages.
            ResponseEntity<List<ApiError>> responseEntity =
            new ResponseEntity(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }        
        // fromRelocationId names the source relocation; the bound relocation carries the new name
        // entered by the user.
        relocationService.copy(form.getFromRelocationId(),form.getRelocation());
        return form.getRelocation();
    }
    
    /**
     * Uses the same name check and error conversion as copyRelocationApi, then renames the
     * relocation named by fromRelocationId using the bound relocation.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/api/rename.*", method = RequestMethod.POST)
    @ResponseBody
    public Object renameRelocationApi(RelocationForm form, Errors errors,
            HttpServletRequest request) {
        
        validateRelocationName(form,errors,request);
        
        if (errors.hasErrors()) {
            
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {

                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity =
            new ResponseEntity(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }        
        relocationService.rename(form.getFromRelocationId(),form.getRelocation());
        return form.getRelocation();
    }

    /**
     * Deletion runs no field validation; the only check is the weak-reference test below.
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/api/delete.*", method = RequestMethod.POST)
    @ResponseBody
    public Object deleteRelocationApi(RelocationForm form, Errors errors,
            HttpServletRequest request) {

        // When the service reports weak references for this id, the relocation is kept and a
        // single errors.e5 message is returned with status 404.
        if (relocationService.hasWeakReferences(form.getRelocation().getId())) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity =
            new ResponseEntity(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        relocationService.delete(form.getRelocation());
        return form.getRelocation();
    }
    
    /**
     * Validate.
     * 
     * @param form form
     * @param errors errors
     * @param request request
     */
    
    private void validate(final RelocationForm form, Errors errors,
            HttpServletRequest request) {

        // The RequestContext resolves field labels such as admin.relocation.name in the current
        // request, and these labels become the arguments of each error message.
        RequestContext requestContext = new RequestContext(request);
        
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        
        // Name, address, longitude and latitude are each required. Every empty or blank one adds a
        // field error errors.e3 carrying its own label, so four blank fields give four errors.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "relocation.name",
                "errors.e3", new String[] { requestContext
                        .getMessage("admin.relocation.name") }, "no message");
        
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "relocation.address",
                "errors.e3", new String[] { requestContext
                        .getMessage("admin.relocation.address") }, "no message");
        
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "relocation.longitude",
                "errors.e3", new String[] { requestContext
                        .getMessage("admin.relocation.longitude") }, "no message");
        
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "relocation.latitude",
                "errors.e3", new String[] { requestContext
                        .getMessage("admin.relocation.latitude") }, "no message");
        
        // Contact checks run only when a contact type code is present. Only the third-party and
        // internal key contact types are checked; EXTERNAL_KEY_CONTACT and any other code pass
        // without them.
        String contactTypeCode = form.getRelocation().getContactTypeCode();
        if (StringUtils.isNotEmpty(contactTypeCode)) {
            if (EclipseStringUtils.equalsOr(contactTypeCode,"THIRD_PARTY_CONTACT")) {
                // A missing contact id adds a field error errors.e1 on relocation.contact.id.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "relocation.contact.id",
                        "errors.e1", new String[] { requestContext
                                .getMessage("admin.relocation.contact") }, "no message");
                // The data-group check runs only when a contact id was supplied. An empty id
                // therefore gives just the errors.e1 error, and an unknown contact or plan adds no
                // further error.
                if ((form.getRelocation().getContact() != null) && (StringUtils.isNotEmpty(form.getRelocation().getContact().getId()))) {
                    Contact thirdParty = thirdPartyContactService
                            .findById(form.getRelocation().getContact().getId());
                    if (thirdParty != null) {
                        // This line needs the form's scenario to be bound, because the plan is
                        // looked up by the scenario's plan id.
                        String planId = form.getScenario().getPlanId();
                        Plan plan = planService.findById(planId);
                        if (plan != null) {
                            String planDataGroupIds = plan.getDataGroupIds();
                            String thirdPartyDataGroupIds = thirdParty.getDataGroupIds();
                            // When stringListContains returns false for the plan's and the
                            // contact's data group id strings, a global error errors.e36 is added
                            // rather than a field error.
                            boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, thirdPartyDataGroupIds);
                            if (!hasPermission) {
                                errors.reject("errors.e36", new String[] { requestContext
                                        .getMessage("admin.screen.thirdParty") }, "");
                            }
                        }
                    }        
                }
            } else if ("INTERNAL_KEY_CONTACT".equals(contactTypeCode)) {
                // Follows the same steps as the third-party branch, but for a person bound at
                // relocation.person.id. The person is looked up through PersonService, and the
                // error label names the internal key contact screen.
                ValidationUtils.rejectIfEmptyOrWhitespace(errors, "relocation.person.id",
                        "errors.e1", new String[] { requestContext
                                .getMessage("admin.relocation.contact") }, "no message");
                if ((form.getRelocation().getPerson() != null) && (StringUtils.isNotEmpty(form.getRelocation().getPerson().getId()))) {
                    Person person = internalKeyContactService
                            .findById(form.getRelocation().getPerson().getId());
                    if(person != null) {
                        String planId = form.getScenario().getPlanId();
                        Plan plan = planService.findById(planId);
                        if (plan != null) {
                            String planDataGroupIds = plan.getDataGroupIds();
                            String personDataGroupIds = person.getDataGroupIds();
                            boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                            if (!hasPermission) {
                                errors.reject("errors.e36", new String[] { requestContext
                                        .getMessage("admin.screen.internalKeyContact") }, "");
                            }
                        }
                    }
                }
            } 
        }
    }

    /**
     * A smaller check used by the copy and rename endpoints: it checks the request for invalid
     * characters and requires a non-blank relocation.name, with no address, coordinate or contact
     * checks.
     */
    private void validateRelocationName(final RelocationForm form, Errors errors,
            HttpServletRequest request) {

        RequestContext requestContext = new RequestContext(request);
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "relocation.name",
                "errors.e3", new String[] { requestContext
                        .getMessage("admin.relocation.name") }, "no message");
    }
    
    /**
     * Creates the get.
     * 
     * @param form
     *            the form
     * @param model
     *            the model
     * @param request
     *            the request
     * @return the model and view
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/new.html", method = RequestMethod.GET)
    public ModelAndView createGet(RelocationForm form,
            Map<String, Object> model, HttpServletRequest request) {

        
        // "create" here, or "edit" in editGet, tells the shared relocation/relocation view which
        // action it is rendering.
        model.put("action", "create");
        model.put("locationsList", officeService.findAll());
        populateModel(model, request,form);
        return new ModelAndView("relocation/relocation", model);
    }

    /**
     * Creates the post.
     * 
     * @param form
     *            the form
     * @param errors
     *            the errors
     * @param request
     *            the request
     * @param model
     *            the model
     * @return the model and view
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/new.html", method = RequestMethod.POST)
    public ModelAndView createPost(RelocationForm form,
            Errors errors, HttpServletRequest request, Map<String, Object> model ) {

        // Saves only when validation added no errors. The view is rendered in both cases, so on
        // failure the user sees the bound values with their errors, and "success" is set only
        // after a save.
        validate(form, errors, request);

        if (!errors.hasErrors()) {
            relocationService.save(form.getRelocation());
            
            model.put("success", true);
        }
        populateModel(model, request,form);
        return new ModelAndView("relocation/relocation");
    }

    /**
     * Edits the.
     * 
     * @param form
     *            the form
     * @param model
     *            the model
     * @param request
     *            the request
     * @return the model and view
     */
    
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(RelocationForm form, Map<String, Object> model,
            HttpServletRequest request) {

        // Replaces the bound relocation, which holds only the requested id, with the stored one so
        // the form shows the saved values.
        Relocation relocation = relocationService.findById(form.getRelocation().getId());
        form.setRelocation(relocation);
        model.put("action", "edit");
        populateModel(model, request,form);
        return new ModelAndView("relocation/relocation", model);
    }

    /**
     * Edits the.
     * 
     * @param form
     *            the form
     * @param errors
     *            the errors
     * @param request
     *            the request
     * @param model
     *            the model
     * @return the model and view
     */
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = "/relocation/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(RelocationForm form,
            Errors errors, HttpServletRequest request, Map<String, Object> model) {

        // Follows the same steps as createPost; RelocationService.save is called for both new and
        // existing relocations.
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            relocationService.save(form.getRelocation());
            model.put("success", true);
        
        }
        populateModel(model, request, form);
        return new ModelAndView("relocation/relocation", model);
    }

    /**
     * Returns the contact-picker fragment for the given type. Third-party contacts are found by
     * the scenario's plan id, external key contacts by the scenario id, and internal key contacts
     * are all persons sorted by name. An unknown type gives screen/blank. The roles allowed here
     * do not include plain ROLE_READ or ROLE_WRITE.
     */
    @PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping("/relocation/get-contact-screen.html")
    public ModelAndView getRelocationContactScreen(@RequestParam("contactTypeCode") String contactTypeCode, 
            @RequestParam("id") String id,
            RelocationForm form, Map<String, Object> model ) {
        
        // With a non-empty id, the stored relocation is loaded so the fragment can show its
        // current contact; otherwise the form keeps the empty relocation from setupForm.
        if (StringUtils.isNotEmpty(id)) {
            Relocation relocation = relocationService.findById(id);
            form.setRelocation(relocation);
        }
        if ("THIRD_PARTY_CONTACT".equals(contactTypeCode)) {
            model.put("thirdPartyList", thirdPartyContactService.findContactsByPlanId(form.getScenario().getPlanId()));
            return new ModelAndView("relocation/contact_a_third_party", model);
        } else if ("EXTERNAL_KEY_CONTACT".equals(contactTypeCode)) {
            model.put("externalKeyContactList", externalKeyContactService.findContacts(form.getScenario().getId()));
            return new ModelAndView("relocation/contact_an_external_key_contact", model);
        } else if ("INTERNAL_KEY_CONTACT".equals(contactTypeCode)) {
            model.put("internalKeyContactList",Person.sortByName(internalKeyContactService.findAll()));
            return new ModelAndView("relocation/contact_an_internal_key_contact", model);
        } else {
            return new ModelAndView("screen/blank");
        }
        
    }
    
    /**
     * Has no method-level role check, so only the class-level ROLE_HAS_LICENSE applies.
     */
    @RequestMapping("/relocation/get-geocode-results.html")
    public ModelAndView getGecodeResults(@RequestParam("address") String address, 
            RelocationForm form, Map<String, Object> model ) {
        try {
            // The response is put in the model only when it is non-null and its status is "OK".
            // Any exception is logged and the view still renders, so geocode_results must cope
            // with a missing geocodeResponse.
            GeocodeResponse geocodeResponse = relocationService.geocode(address);
            if ((geocodeResponse != null) && ("OK".equals(geocodeResponse.getStatus()))) {
                model.put("geocodeResponse", geocodeResponse);
            }
        } catch (Exception e) {
            LOG.error(e);
        }
        return new ModelAndView("relocation/geocode_results",model);
    }
    
    /**
     * Shared by the page handlers. The form's scenario must be bound and its plan id must resolve,
     * because plan.getDataGroups() is called on the looked-up plan without a null check.
     */
    private void populateModel(Map<String, Object> model,
            HttpServletRequest request, RelocationForm form ) {
        model.put("contactTypeList",referenceDataService.findContactTypes());
        Plan plan = planService.findById(form.getScenario().getPlanId());
        model.put("plan", plan);
        model.put("selectedDataGroups", plan.getDataGroups());

    }

}
