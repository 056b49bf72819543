package au.com.priritra.bamboo.ui.controller.admin.touchbase;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.DepartmentService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.TitleService;
import au.com.priritra.bamboo.business.TouchBaseService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.jcr.TouchBase;

import java.util.ArrayList;
import java.util.HashMap;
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
import org.springframework.web.servlet.view.RedirectView;

/**
 * New Message Controller for Touch Base Module.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_HAS_MODULE_TOUCH_BASE') and "
        + "(hasRole('ROLE_TOUCH_BASE') or hasRole('ROLE_SYSTEM_ADMIN'))")
public class NewMessageController {

    @Autowired
    private TouchBaseService touchBaseService;

    @Autowired
    private DataGroupService dataGroupService;

    @Autowired
    private OfficeService officeService;

    @Autowired
    private DepartmentService departmentService;

    @Autowired
    private TitleService titleService;

    @Autowired
    private PersonService personService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Initial setup method.
     *
     * @return command object for Touch Base messages
     */
    @ModelAttribute("newMessageForm")
    public NewMessageForm setupForm() {
        // Runs before every handler in this controller. The empty TouchBase lets nested
        // "touchBase.*" parameters bind, and lets validation read getTouchBase() without a null
        // check.
        NewMessageForm form = new NewMessageForm();

        form.setTouchBase(new TouchBase());
        return form;
    }

    /**
     * Initialise the Binder.
     *
     * @param binder web data binder
     * @param request servlet request
     */
    @InitBinder
    public void initBinder(final WebDataBinder binder, final HttpServletRequest request) {

    }


    /**
     * New message screen.
     *
     * @param form command object
     * @param model model map
     * @param request servlet request
     * @return Model and View
     */
    @RequestMapping(value = "/touch-base/new-message.html", method = RequestMethod.GET)
    public ModelAndView newMessageGet(final NewMessageForm form,
            final Map<String, Object> model, final HttpServletRequest request) {

        // Tells the shared new_message view that it is creating a message.
        model.put("action", "create");
        //populate model and view
        populateModel(model, request, form);
        return new ModelAndView("touchbase/new_message", model);
    }



    /**
     * Post operation.
     *
     * @param form Command Object for Touch Base
     * @param errors errors
     * @param request servlet request
     * @param model model map for FTL
     * @return new message screen
     */
    @RequestMapping(value = "/touch-base/new-message.html", method = RequestMethod.POST)
    public ModelAndView newMessagePost(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request, final Map<String, Object> model) {

        //perform generic errors
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            // The same view is shown whether or not there are errors. Only this flag marks a pass.
            model.put("success", true);
        }
        populateModel(model, request, form);
        return new ModelAndView("touchbase/new_message");
    }



    /**
     * Transition from Message to Audience screen.
     *
     * @param form command object
     * @param errors errors
     * @param request servlet request
     * @param model model map
     * @return new message audience screen, or the message screen on errors
     */
    @RequestMapping(value = "/touch-base/new-message-audience.html", method = RequestMethod.POST)
    public ModelAndView newMessageAudiencePost(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request, final Map<String, Object> model) {

        //perform generic errors
        validate(form, errors, request);
        // On errors the message screen is shown again, with the template list reloaded for it.
        if (errors.hasErrors()) {
            populateModel(model, request, form);
            return new ModelAndView("touchbase/new_message");
        }

        populateModelAudience(model, request, form);
        return new ModelAndView("touchbase/new_message_audience");
    }


    /**
     * Send message.
     *
     * @param form command object
     * @param errors errors
     * @param request servlet request
     * @param model model map
     * @return redirect to message centre
     */
    @RequestMapping(value = "/touch-base/send-message.html", method = RequestMethod.POST)
    public RedirectView sendMessagePost(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request, final Map<String, Object> model) {

        // Sends whatever the form holds, including the audience picked on the audience screen. The
        // logged-in user is the sender. The message checks are run again here before sending.
        validate(form, errors, request);
        if (errors.hasErrors()) {
            return new RedirectView(request.getContextPath() + "/touch-base/new-message.html");
        }
        touchBaseService.sendMessage(form.getTouchBase(), form.getTouchBaseResponses(),
                form.getSearchCriteria(), Constants.getLoggedInUser());

        // The context path is added by hand because this RedirectView is built from a plain URL.
        return new RedirectView(request.getContextPath() + "/touch-base/message-centre.html");
    }


    /**
     * Save message template.
     *
     * @param form command object
     * @param errors errors
     * @param request servlet request
     * @return newly persisted template id and name
     */
    @RequestMapping(value = "/touch-base/api/save-message-template.*", method = RequestMethod.POST)
    @ResponseBody
    public Object saveMessageTemplate(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request) {

        // The template flag is set before validation and saving, so whatever is saved here is
        // always a template.
        form.getTouchBase().setTemplate(true);
        validateMessageTemplate(form, errors, request);

        if (errors.hasErrors()) {
            // Error codes are resolved straight from the MessageSource, with the code's arguments.
            // The "no message" default text is not used here.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            // Validation failures are sent back as a list of messages with status 404, not as the
            // IdName body.
            ResponseEntity<List<ApiError>> responseEntity =
                    new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        // The returned id is read from the same TouchBase object after it is passed to save.
        touchBaseService.save(form.getTouchBase());

        IdName idName = new IdName();
        idName.setId(form.getTouchBase().getId());
        idName.setName(form.getTouchBase().getName());
        return idName;
    }


    /**
     * API access to finding touch base object by id.
     *
     * @param form command object
     * @param errors errors
     * @param request servlet request
     * @return touch base object
     */
    @RequestMapping(value = "/touch-base/api/find-by-id.*", method = RequestMethod.GET)
    @ResponseBody
    public Object findById(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request) {

        // The id is looked up once here to validate it and again below to load it.
        validateMessageTemplateId(form, errors, request);

        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity =
                    new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        String id = StringUtils.trimToEmpty(request.getParameter("id"));

        TouchBase touchBaseTemplate = touchBaseService.findById(id);

        // A null return is reached only if the record is gone between the two lookups.
        if (touchBaseTemplate != null) {
            // Only id, message, the template flag and the template responses are copied. Name and
            // any other fields are left out of the response.
            TouchBase encoded = new TouchBase();
            encoded.setId(touchBaseTemplate.getId());
            encoded.setMessage(touchBaseTemplate.getMessage());
            encoded.setTemplate(true);
            encoded.setTemplateResponses(touchBaseTemplate.getTemplateResponses());
            return encoded;
        } else {
            return null;
        }

    }


    /**
     * Perform generic validation.
     *
     * @param form command object
     * @param errors errors
     * @param request servlet request
     */
    private void validate(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request) {

        // Labels and the length limit are resolved through the request's RequestContext.
        RequestContext requestContext = new RequestContext(request);

        //touch base message field validation
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "touchBase.message",
                "errors.e3", new String[]{requestContext.getMessage("touchBase.message")},
                "no message");
        // The limit comes from a message property and must parse as an integer, or a
        // NumberFormatException is thrown.
        Integer max = new Integer(requestContext.getMessage("touchbase.message.length"));
        // A null message counts as length 0. With a limit of 500, 500 characters pass and 501 are
        // rejected.
        int len = StringUtils.length(form.getTouchBase().getMessage());
        if (len > max.intValue()) {
            errors.rejectValue("touchBase.message", "errors.e20",
                    new String[]{requestContext.getMessage("touchBase.message.length") + max},
                    "no message");
        }

        //touch base response check for duplicates
        List<String> responses = form.getTouchBaseResponses();
        if (responses != null && !responses.isEmpty()) {
            // Scanning goes on past the first duplicate, but at most one error is added. Matching
            // is exact: case and whitespace count, and repeated nulls also count as duplicates.
            boolean duplicate = false;
            Map<String, String> responseMap = new HashMap<>();
            for (String response : responses) {
                if (responseMap.containsKey(response)) {
                    duplicate = true;
                    continue;
                }
                responseMap.put(response, "");
            }

            if (duplicate) {
                errors.rejectValue("touchBaseResponses", "errors.e43");
            }
        }
    }


    /**
     * Validate the message template field.
     *
     * @param form command object
     * @param errors errors
     * @param request servlet request
     */
    private void validateMessageTemplate(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request) {

        RequestContext requestContext = new RequestContext(request);

        //touch base name field validation
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "touchBase.name",
                "errors.e3", new String[]{requestContext.getMessage("touchBase.name")},
                "no message");

        //touch base message field validation
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "touchBase.message",
                "errors.e3", new String[]{requestContext.getMessage("touchBase.message")},
                "no message");

        // This is the same length rule as validate(). Change both together.
        Integer max = new Integer(requestContext.getMessage("touchbase.message.length"));
        int len = StringUtils.length(form.getTouchBase().getMessage());
        if (len > max.intValue()) {
            errors.rejectValue("touchBase.message", "errors.e20",
                    new String[]{requestContext.getMessage("touchBase.message.length") + max},
                    "no message");
        }
    }


    /**
     * Validate the id for message template retrieval.
     *
     * @param form command form
     * @param errors errors
     * @param request servlet request
     */
    private void validateMessageTemplateId(final NewMessageForm form, final Errors errors,
            final HttpServletRequest request) {

        String id = StringUtils.trimToEmpty(request.getParameter("id"));

        // A missing, empty or whitespace-only id is rejected. The error is global, not tied to a
        // field.
        if (StringUtils.isEmpty(id)) {
            errors.reject("errors.e20", new String[]{"id"}, "no message");
        } else {
            TouchBase touchBaseTemplate = touchBaseService.findById(id);
            if (touchBaseTemplate == null) {
                errors.reject("errors.e20", new String[]{"id"}, "no message");
            }
        }
    }

    /**
     * Populate the view model.
     *
     * @param model model
     * @param request servlet request
     * @param form form
     */
    private void populateModel(final Map<String, Object> model,
            final HttpServletRequest request, final NewMessageForm form) {

        //touch base templates
        model.put("touchBaseTemplates", TouchBase.sortByName(touchBaseService.findTouchBaseTemplates()));
    }

    /**
     * Populate the view model for Audience page.
     *
     * @param model model
     * @param request servlet request
     * @param form form
     */
    private void populateModelAudience(final Map<String, Object> model,
            final HttpServletRequest request, final NewMessageForm form) {

        //Add the available data groups for assigned roles
        if (Constants.getLoggedInUser().isUserHasTouchBaseOnly()) {
            // A touch-base-only user is checked first, so this wins over the role checks below.
            // Such a user only sees the data groups linked to their own user id.
            model.put("dataGroups", DataGroup
                    .sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
        } else if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
            // System admins and data group managers see every data group.
            model.put("dataGroups", DataGroup.sortByName(dataGroupService.findAll()));
        } else {
            // Every other user is limited to their own data groups, the same as touch-base-only
            // users.
            model.put("dataGroups", DataGroup
                    .sortByName(personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
        }

        //master data fields
        model.put("offices", Office.sortByName(officeService.findAll()));
        // Offices, departments and titles are always the full lists, sorted by name, whatever the
        // user's role.
        model.put("departments", Department.sortByName(departmentService.findAll()));
        model.put("titles", Title.sortByName(titleService.findAll()));
    }

}
