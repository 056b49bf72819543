/*
 * Serves the admin pages and JSON endpoints for console groups. Each request first gets a fresh
 * ConsoleGroupForm from setupForm. Its parameters are then bound onto that form through the
 * editors registered in initBinder, and the handler works on the result. Rename, save, create and
 * edit run validate, which adds to the request's Errors. The JSON endpoints turn those errors into
 * ApiError messages sent with status 404, while the page handlers only skip the save and show the
 * same view again. Lookups and storage go through ConsoleGroupService.
 */
package au.com.priritra.bamboo.ui.controller.admin.consolegroup;

import au.com.priritra.bamboo.business.ConsoleGroupService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.ConsoleGroups;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ConsoleGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;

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

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class ConsoleGroupController {

    @Autowired
    private ConsoleGroupService consoleGroupService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Runs before every handler in this controller, so each request starts from an empty group and
     * empty search criteria. Request parameters are bound onto this object afterwards, and editGet
     * replaces the group with the stored one.
     */
    @ModelAttribute("consoleGroupForm")
    public ConsoleGroupForm setupForm() {
        ConsoleGroupForm form = new ConsoleGroupForm();
        form.setConsoleGroup(new ConsoleGroup());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    /**
     * Registers converters that turn request values into domain objects. The editor for the
     * consoleGroup path builds a ConsoleGroup, any Person-typed field goes through PersonEditor,
     * and consoleGroup.assignTo becomes a List of Person. Each editor is given the web application
     * context taken from the current request.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {
        binder.registerCustomEditor(ConsoleGroup.class, "consoleGroup",
                new ConsoleGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(Person.class,
                new PersonEditor(RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(List.class, "consoleGroup.assignTo",
                new PersonCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
    }

    @PreAuthorize("hasRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = {"/console-group/api/list.*"}, method = RequestMethod.GET)
    @ResponseBody
    public ConsoleGroups listApi(ConsoleGroupForm form, Map<String, Object> model) {
        // Criteria come from the bound searchCriteria field. With no search parameters it is the
        // empty SingleFieldSearchCriteria made in setupForm.
        ConsoleGroups consoleGroups = consoleGroupService.findConsoleGroups(form.getSearchCriteria());
        return consoleGroups;
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = {"/console-group/api/rename.*"}, method = RequestMethod.POST)
    @ResponseBody
    public Object renameApi(ConsoleGroupForm form, Errors errors, HttpServletRequest request) {
        // Errors is the binding result for the form, so it may already hold binding failures
        // before validate adds its own. Validation has to run before the hasErrors check, or
        // invalid input would reach the service.
        validate(form, errors, request);

        if (errors.hasErrors()) {
            // Each error's code and arguments are resolved through the message source. An empty
            // name, for example, becomes the errors.e3 text with the localised field label filled
            // in.
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            // On failure the body is the list of ApiError messages, sent with status 404, instead
            // of the group.
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            // fromConsoleGroupId identifies the group as it was before the rename, and the bound
            // consoleGroup carries the new values. The bound group is then returned as the
            // response body.
            consoleGroupService.rename(form.getFromConsoleGroupId(), form.getConsoleGroup());
            return form.getConsoleGroup();
        }
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = {"/console-group/api/delete.*"}, method = RequestMethod.POST)
    @ResponseBody
    public Object deleteApi(ConsoleGroupForm form, Errors errors, HttpServletRequest request) {
        // Delete does not call validate; its only check is the service's weak-reference test on
        // the bound group's id. When that test is true, nothing is deleted and a single errors.e5
        // message is returned with status 404.
        boolean hasWeakReferences = consoleGroupService.hasWeakReferences(form.getConsoleGroup().getId());
        if (hasWeakReferences) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            consoleGroupService.delete(form.getConsoleGroup());
            return form.getConsoleGroup();
        }
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = {"/console-group/api/save.*"}, method = RequestMethod.POST)
    @ResponseBody
    public Object save(ConsoleGroupForm form, Errors errors, HttpServletRequest request) {

        // Follows the same validate-then-respond flow as renameApi, but a valid group is passed to
        // save and is returned as the body.
        validate(form, errors, request);

        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            consoleGroupService.save(form.getConsoleGroup());
            return form.getConsoleGroup();
        }

    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = {"/console-group/list.html"}, method = RequestMethod.GET)
    public ModelAndView list() {
        return new ModelAndView("consolegroup/list");
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(method = RequestMethod.GET, value = {"/console-group/new.html"})
    public ModelAndView createGet(ConsoleGroupForm form, Map<String, Object> model) {
        model.put("action", "create");
        // The create page receives every stored group, sorted by name.
        model.put("consoleGroupList", ConsoleGroup.sortByName(consoleGroupService.findAll()));
        return new ModelAndView("consolegroup/console_group", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(method = RequestMethod.POST, value = {"/console-group/new.html"})
    public ModelAndView createPost(ConsoleGroupForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        // When validation fails, nothing is saved and success is never set, so the view shows the
        // form again with the bound errors.
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            consoleGroupService.save(form.getConsoleGroup());
            model.put("success", true);
        }

        // notAssigned is set whether or not the save ran. getAssignToList returns null when the
        // group has no assignee list, and that case is treated the same as an empty list.
        if (form.getAssignToList() == null || form.getAssignToList().isEmpty()) {
            model.put("notAssigned", Boolean.TRUE);
        }

        return new ModelAndView("consolegroup/console_group");
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = {"/console-group/edit.html"}, method = RequestMethod.GET)
    public ModelAndView editGet(@RequestParam("consoleGroup.id") String id, ConsoleGroupForm form, Map<String, Object> model) {
        // The stored group replaces the empty one from setupForm, so the edit page is filled from
        // storage. The action value tells the shared view which mode it is in.
        ConsoleGroup consoleGroup = consoleGroupService.findById(id);

        form.setConsoleGroup(consoleGroup);
        model.put("action", "edit");
        return new ModelAndView("consolegroup/console_group", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = {"/console-group/edit.html"}, method = RequestMethod.POST)
    public ModelAndView editPost(ConsoleGroupForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            // When no assignTo value arrives, no binding touches assignTo, and it keeps whatever
            // the bound group already held. Setting an empty list here makes the save store the
            // group with no assignees.
            String assignTo = request.getParameter("consoleGroup.assignTo");
            if (StringUtils.isEmpty(assignTo))
                form.getConsoleGroup().setAssignTo(new ArrayList<Person>());

            consoleGroupService.save(form.getConsoleGroup());

            model.put("success", true);
        }

        if (form.getAssignToList() == null || form.getAssignToList().isEmpty()) {
            model.put("notAssigned", Boolean.TRUE);
        }

        return new ModelAndView("consolegroup/console_group", model);
    }

    private void validate(ConsoleGroupForm form, Errors errors, HttpServletRequest request) {

        RequestContext requestContext = new RequestContext(request);
        // Invalid characters are checked against the request first. The name is then rejected with
        // errors.e3 when it is empty or only whitespace, such as "   ", and the localised label
        // from RequestContext is passed as the message argument.
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "consoleGroup.name", "errors.e3",
                new String[]{requestContext.getMessage("admin.consoleGroup.name")}, "no message");
    }

}
