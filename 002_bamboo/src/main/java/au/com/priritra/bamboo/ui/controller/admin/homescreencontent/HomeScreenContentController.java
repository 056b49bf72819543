/*
 * Serves the admin pages for creating and editing home screen content, plus API endpoints that
 * list, delete, rename and copy content items. The page handlers run validateHomeScreenContent
 * against the bound form and call HomeScreenContentService.save only when no errors were recorded.
 * Every page render then passes through populateModel and returns the same view, so errors and
 * bound values are shown again. Validation branches on the chosen screen code, and most branches
 * load the referenced record and compare its data group ids with those of the form's category.
 * Rename and copy use a lighter name-only check and report failures as a list of ApiError objects.
 */
package au.com.priritra.bamboo.ui.controller.admin.homescreencontent;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.HomeScreenCategoryService;
import au.com.priritra.bamboo.business.HomeScreenContentService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.HomeScreenContentItems;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.HomeScreenCategoryEditor;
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
public class HomeScreenContentController {

    @Autowired
    private DataGroupService dataGroupService;

    @Autowired
    private HomeScreenContentService homeScreenContentService;

    @Autowired
    private ReferenceDataService referenceDataService;
    
    @Autowired
    private ThirdPartyContactService thirdPartyContactService;
    
    @Autowired
    private PersonService personService;
    
    @Autowired
    private EmergencyContactService emergencyContactService;
    
    @Autowired
    private ProcedureService procedureService;
    
    @Autowired
    private OfficeService officeService;

    @Autowired
    private HomeScreenCategoryService homeScreenCategoryService;

    /**
     * Used only by the rename and copy endpoints to turn recorded error codes and arguments into
     * message text.
     */
    @Autowired
    private MessageSource messageSource;    
        
    
    /**
     * Puts a form with an empty HomeScreenContent and empty search criteria into the model under
     * the name "homeScreenCategoryForm" before each handler runs.
     */
    @ModelAttribute("homeScreenCategoryForm")
    public HomeScreenContentForm setupForm() {
        final HomeScreenContentForm form = new HomeScreenContentForm();
        form.setHomeScreenContent(new HomeScreenContent());
        form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
        return form;
    }

    @InitBinder
    public void initBinder(final WebDataBinder binder, final HttpServletRequest request) {
        // Limits the HomeScreenCategoryEditor to the "homeScreenCategory" property, so a submitted
        // value for that path is converted to a HomeScreenCategory by the editor. The editor is
        // built with the web application context taken from the current request.
        binder.registerCustomEditor(HomeScreenCategory.class, "homeScreenCategory", new HomeScreenCategoryEditor(RequestContextUtils.getWebApplicationContext(request)));
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/new.html", method = RequestMethod.GET)
    public ModelAndView createGet(final HomeScreenContentForm form, final Map<String, Object> model, final HttpServletRequest request) {
        // The "action" entry tells the shared view which mode it is rendering; the edit handlers
        // set "edit" instead.
        model.put("action", "create");
        populateModel(model, request, form);
        return new ModelAndView("homescreencontent/home_screen_content", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/new.html", method = RequestMethod.POST)
    public ModelAndView createPost(final HomeScreenContentForm form, final Errors errors, final HttpServletRequest request, final Map<String, Object> model) {
        // Validation must run before the save so that errors recorded in the Errors object can
        // block it.
        validateHomeScreenContent(form, errors, request);
        if (!errors.hasErrors()) {
            homeScreenContentService.save(form.getHomeScreenContent());
            // The "success" flag is added only after a save; a failed validation leaves it absent.
            model.put("success", true);
        }
        // Runs whether or not the save happened, so a rejected form comes back on the same view
        // with its errors and the screen list.
        populateModel(model, request, form);
        return new ModelAndView("homescreencontent/home_screen_content", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(final HomeScreenContentForm form, final Map<String, Object> model, final HttpServletRequest request) {
        // The id comes from the bound request value at homeScreenContent.id. An unknown id yields
        // null, which sends the user to the record_not_found view with no model.
        final HomeScreenContent homeScreenContent = homeScreenContentService.findById(form.getHomeScreenContent().getId());
        if (homeScreenContent == null) {
            return new ModelAndView("static/record_not_found");
        }
        form.setHomeScreenContent(homeScreenContent);
        // Loads the owning category from the content's stored homeScreenCategoryId, so the view
        // and any later data group checks have the category object.
        form.setHomeScreenCategory(homeScreenCategoryService.findById(homeScreenContent.getHomeScreenCategoryId()));
        model.put("action", "edit");
        populateModel(model, request, form);
        return new ModelAndView("homescreencontent/home_screen_content", model);
    }
    
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(final HomeScreenContentForm form, final Errors errors, final HttpServletRequest request, final Map<String, Object> model) {
        // The same validate-then-save sequence as createPost, except that "action" is set to
        // "edit" so the view keeps edit mode after the post.
        validateHomeScreenContent(form, errors, request);
        if (!errors.hasErrors()) {
            homeScreenContentService.save(form.getHomeScreenContent());
            model.put("success", true);
        }
        model.put("action", "edit");
        populateModel(model, request, form);
        return new ModelAndView("homescreencontent/home_screen_content", model);
    }
    
    /**
     * This endpoint is the only one that also admits the read roles. The result is written
     * straight to the response body.
     */
    @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/api/list.*", method = RequestMethod.GET)
    @ResponseBody
    public Object listApi(final HomeScreenContentForm form, final Map<String, Object> model) {
        final HomeScreenContentItems homeScreenContentItems = new HomeScreenContentItems();

        // The dependentId of the search criteria is used as the category id. For example, a
        // request with searchCriteria.dependentId=abc returns every content item the service finds
        // for category abc.
        homeScreenContentItems.setItems(homeScreenContentService.findAllByHomeScreenCategoryId(form.getSearchCriteria().getDependentId()));
        
        return homeScreenContentItems;
    }
    
    
    /**
     * Adds the list of selectable screens from reference data under "screenList". Every page
     * handler calls it before rendering.
     */
    private void populateModel(final Map<String, Object> model, final HttpServletRequest request, final HomeScreenContentForm form) {
        model.put("screenList", referenceDataService.findHomeScreenContentScreens());
    }    
    

    /**
     * Records problems in errors and stops nothing on its own. Rules common to all content are
     * checked first, then the rules for the selected screen code. Callers decide what to do by
     * checking errors.hasErrors() afterwards.
     */
    private void validateHomeScreenContent(final HomeScreenContentForm form, final Errors errors, final HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);
        
        BambooValidationUtils.rejectIfInvalidChars(errors, request, "homeScreenContent.screen.content");

        // The name and screen code must not be blank. The looked-up label is passed as the message
        // argument, and "no message" is the fallback text.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.name", "errors.e3" , new String[] {requestContext.getMessage("homeScreenContent.name")}, "no message");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.code",
                "errors.e3", new String[] {requestContext.getMessage("admin.screen.screen")}, "no message");
        // Read after the blank check, which only records an error, so the code may still be null
        // or blank here. In that case none of the equals tests below match and no screen-specific
        // rule runs.
        String screenCode = form.getHomeScreenContent().getScreen().getCode();
                
        if ("WYSIWYG".equals(screenCode)) {
            // The limit comes from the message bundle entry "wysiwyg.max.length", so that entry
            // must hold a decimal integer or the Integer constructor throws NumberFormatException.
            Integer max = new Integer(requestContext.getMessage("wysiwyg.max.length"));
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.content",
                    "errors.e3", new String[] {requestContext.getMessage("admin.screen.content")}, "no message");
            
            // StringUtils.length returns 0 for null. With a limit of 5000, content of 5000
            // characters passes and content of 5001 adds errors.e20 on the content field.
            int len = StringUtils.length(form.getHomeScreenContent().getScreen().getContent());
            if (len > max.intValue()) {
                errors.rejectValue("homeScreenContent.screen.content", "errors.e20" , new String[] {requestContext.getMessage("admin.screen.content")}, "no message");
            }            
        } else if ("CONTACT_A_THIRD_PARTY".equals(screenCode)) {
            // A third-party screen must name its target contact through referToId.
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.referToId",
                    "errors.e1", new String[] {requestContext.getMessage("admin.screen.thirdParty")}, "no message");
            
            // The lookup runs only when an id was given, so a blank id produces just the errors.e1
            // field error above.
            if (StringUtils.isNotEmpty(form.getHomeScreenContent().getScreen().getReferToId())) {
                final Contact thirdParty = thirdPartyContactService.findById(form.getHomeScreenContent().getScreen().getReferToId());
            
                // When no contact exists for the id, the data group comparison is skipped and no
                // error is added.
                if (thirdParty != null) {
                    String homeScreenCategoryDataGroupIds = form.getHomeScreenCategory().getDataGroupIds();
                    String thirdPartyDataGroupIds = thirdParty.getDataGroupIds();
                    // Compares the category's data group id string with the contact's data group
                    // id string. A false result means the target is not allowed under this
                    // category.
                    boolean hasPermission = EclipseStringUtils.stringListContains(homeScreenCategoryDataGroupIds, thirdPartyDataGroupIds);
                    if (!hasPermission) {
                    	// Added as a global error, not bound to a field, with the third-party
                    	// label as its argument.
                    	errors.reject("errors.e49"
                    	    , new String[] {requestContext.getMessage("admin.screen.thirdParty")}
                            , "");                    
                    }
                }
            }
        } else if ("CONTACT_AN_EXTERNAL_KEY_CONTACT".equals(screenCode)) {
            // An external key contact only needs a non-blank id; unlike the other reference types,
            // no record is loaded and no data group comparison is made.
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.referToId",
                    "errors.e21", new String[] {requestContext.getMessage("admin.screen.selectExternalKeyContact")}, "no message");
        } else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(screenCode)) {
            // An internal key contact must be chosen. The id is then resolved to a Person, and the
            // data group check runs only when that Person exists.
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.referToId",
                    "errors.e21", new String[] {requestContext.getMessage("admin.screen.selectInternalKeyContact")}, "no message");
            
            if (StringUtils.isNotEmpty(form.getHomeScreenContent().getScreen().getReferToId())) {
                final Person person = personService.findById(form.getHomeScreenContent().getScreen().getReferToId());
            
                if (person != null) {
                    String homeScreenCategoryDataGroupIds = form.getHomeScreenCategory().getDataGroupIds();
                    String personDataGroupIds = person.getDataGroupIds();
                    boolean hasPermission = EclipseStringUtils.stringListContains(homeScreenCategoryDataGroupIds, personDataGroupIds);
                    if (!hasPermission) {
                    	errors.reject("errors.e49"
                    	    , new String[] {requestContext.getMessage("admin.screen.internalKeyContact")}
                            , "");                    
                    }
                }
            }
                                   
        } else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(screenCode)) {
            // The emergency contact branch follows the same pattern as the third-party branch: a
            // required id, then a data group check only when the record is found.
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.referToId",
                    "errors.e1", new String[] {requestContext.getMessage("admin.screen.emergencyContact")}, "no message");
            
            if (StringUtils.isNotEmpty(form.getHomeScreenContent().getScreen().getReferToId())) {
                final EmergencyContact emergencyContact = emergencyContactService.findById(form.getHomeScreenContent().getScreen().getReferToId());
            
                if (emergencyContact != null) {
                    String homeScreenCategoryDataGroupIds = form.getHomeScreenCategory().getDataGroupIds();
                    String personDataGroupIds = emergencyContact.getDataGroupIds();
                    boolean hasPermission = EclipseStringUtils.stringListContains(homeScreenCategoryDataGroupIds, personDataGroupIds);
                    if (!hasPermission) {
                    	errors.reject("errors.e49"
                    	    , new String[] {requestContext.getMessage("admin.screen.emergencyContact")}
                            , "");                    
                    }
                }
            }            
            
        } else if ("SPECIFIC_GENERAL_CONTENT".equals(screenCode)) {
            // General content is resolved through ProcedureService, so referToId here is treated
            // as a Procedure id.
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.referToId",
                    "errors.e1", new String[] {requestContext.getMessage("admin.screen.generalContent")}, "no message");
            
            if (StringUtils.isNotEmpty(form.getHomeScreenContent().getScreen().getReferToId())) {
                final Procedure generalContent = procedureService.findById(form.getHomeScreenContent().getScreen().getReferToId());
                
                    
                if (generalContent != null) {
                    String homeScreenCategoryDataGroupIds = form.getHomeScreenCategory().getDataGroupIds();
                    String generalContentDataGroupIds = generalContent.getDataGroupIds();
                    boolean hasPermission = EclipseStringUtils.stringListContains(homeScreenCategoryDataGroupIds, generalContentDataGroupIds);
                    if (!hasPermission) {
                    	errors.reject("errors.e49"
                    	    , new String[] {requestContext.getMessage("admin.screen.generalContent")}
                            , "");                    
                    }
                }
            }             
       } else if ("SPECIFIC_OFFICE".equals(screenCode)) {
           // An office must be selected, and its data group ids are checked against the category
           // only when the office is found.
           ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.screen.referToId",
                   "errors.e21", new String[] {requestContext.getMessage("admin.screen.selectOffice")}, "no message");
           if (StringUtils.isNotEmpty(form.getHomeScreenContent().getScreen().getReferToId())) {
               final Office office = officeService.findById(form.getHomeScreenContent().getScreen().getReferToId());
               
               if (office != null) {
                   String homeScreenCategoryDataGroupIds = form.getHomeScreenCategory().getDataGroupIds();
                   String officeDataGroupIds = office.getDataGroupIds();
                   boolean hasPermission = EclipseStringUtils.stringListContains(homeScreenCategoryDataGroupIds, officeDataGroupIds);
                   if (!hasPermission) {
                   	errors.reject("errors.e49"
                   	    , new String[] {requestContext.getMessage("admin.screen.office")}
                           , "");                    
                   }
               }
           }
                          
       }
        
    }
    
    /**
     * Used by the rename and copy endpoints. It checks the request for invalid characters across
     * all fields and requires a non-blank name, but applies none of the screen rules.
     */
    private void validateHomeScreenContentName(final HomeScreenContentForm form, final Errors errors, final HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenContent.name", "errors.e3" , new String[] {requestContext.getMessage("homeScreenContent.name")}, "no message");
    }
    
    
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/api/delete.*", method = RequestMethod.POST)
    @ResponseBody
    public Object deleteHomeScreenContentApi(final HomeScreenContentForm form, final Errors errors, final HttpServletRequest request) {
        // No check is made between the lookup and the delete, so the service receives whatever the
        // lookup returns.
        final HomeScreenContent homeScreenContent = homeScreenContentService.findById(form.getHomeScreenContent().getId());

        homeScreenContentService.delete(homeScreenContent);
    
        // Returns the content as it was bound from the request, not the deleted record.
        return form.getHomeScreenContent();
    }
    
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/api/rename.*", method = RequestMethod.POST)
    @ResponseBody
    public Object renameHomeScreenContentApi(final HomeScreenContentForm form, final Errors errors, final HttpServletRequest request) {
                
        // Validation decides between returning an error list and performing the rename.
        validateHomeScreenContentName(form, errors, request);
        if (errors.hasErrors()) {
            // Each recorded error is resolved through the message source with its code and
            // arguments, producing one ApiError per error in the order the Errors object reports
            // them.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();      
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(),oe.getArguments()));
                errList.add(apiError);
            }
           
            // The error list is sent with HTTP status 404, and the rename is not attempted.
            ResponseEntity<List<ApiError>>  responseEntity
            = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);

            return responseEntity;
            
        } 

        // The source id comes from fromHomeScreenContentId, while the bound content carries the
        // new values.
        homeScreenContentService.rename(form.getFromHomeScreenContentId(), form.getHomeScreenContent());   
        
        
        return form.getHomeScreenContent();
    }
    @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
    @RequestMapping(value = "/home-screen-content/api/copy.*", method = RequestMethod.POST)
    @ResponseBody
    public Object copyHomeScreenContentApi(final HomeScreenContentForm form, final Errors errors, final HttpServletRequest request) {
        
        // Uses the same name validation and the same error response as rename: messages are
        // resolved per error and returned with status 404.
        validateHomeScreenContentName(form, errors, request);

        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();      
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(),oe.getArguments()));
                errList.add(apiError);
            }
           
            ResponseEntity<List<ApiError>>  responseEntity
            = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);

            return responseEntity;
        } 
        // Copies from the item identified by fromHomeScreenContentId using the bound content's
        // values, then echoes that bound content back.
        homeScreenContentService.copy(form.getFromHomeScreenContentId(), form.getHomeScreenContent());   
        
        return form.getHomeScreenContent();
    }    

}
