/*
 * Serves the admin pages and JSON endpoints for data groups. setupForm supplies a fresh form,
 * initBinder converts people and assignee lists, and each handler validates into the request's
 * Errors before calling DataGroupService. Validation failures in the JSON endpoints come back as
 * ApiError lists with status 404. Three steps are specific to data groups. The list API narrows
 * results for touch-base-only users. The save API adds the logged-in person to the assignees and
 * returns an escaped id and name. validate also runs a duplicate-name check for new groups and for
 * groups whose name changed.
 */
package au.com.priritra.bamboo.ui.controller.admin.datagroup;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.DataGroups;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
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
import org.springframework.web.util.HtmlUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class DataGroupController {

    /**
     * Plain body returned by the rename and delete endpoints on success, in place of the group.
     */
    private static final String JSON_SUCCESS = "success";

    @Autowired
    private PersonService personService;

    @Autowired
    private DataGroupService dataGroupService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Runs before every handler, so binding starts from an empty data group and empty search
     * criteria. editGet later replaces the group with the stored one.
     */
    @ModelAttribute("dataGroupForm")
    public DataGroupForm setupForm() {
        DataGroupForm form = new DataGroupForm();
        form.setDataGroup(new DataGroup());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    /**
     * No editor is registered for the dataGroup path itself; only Person fields and
     * dataGroup.assignTo are converted. Both editors use the web application context of the
     * current request.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {
        binder.registerCustomEditor(Person.class, new PersonEditor(RequestContextUtils.getWebApplicationContext(request)));
        binder.registerCustomEditor(List.class, "dataGroup.assignTo",
                new PersonCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(value = { "/data-group/api/list.*" }, method = RequestMethod.GET)
    @ResponseBody
    public DataGroups listApi(DataGroupForm form, Map<String, Object> model) {
        List<DataGroup> filteredDataGroups = new ArrayList<DataGroup>();
        DataGroups allDataGroups = dataGroupService.findDataGroups(form.getSearchCriteria());

        // Users flagged as touch-base only see just the groups linked to them. Everyone else gets
        // the service result unchanged.
        if (Constants.getLoggedInUser().isUserHasTouchBaseOnly())
        {
            List<DataGroup> dataGroups = allDataGroups.getItems();

            for (DataGroup dataGroup: dataGroups) {
                // A group is kept when its id appears anywhere within the user's data group id
                // string. StringUtils.contains returns false when either side is null, so a group
                // with a null id is never kept.
                if (StringUtils.contains(Constants.getLoggedInUser().getDataGroupIdsStr(), dataGroup.getId()))
                    filteredDataGroups.add(dataGroup);
            }

            // The filtered list replaces the items on the same result object that is then
            // returned.
            allDataGroups.setItems(filteredDataGroups);

            return allDataGroups;
        } else
            return allDataGroups;
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(value = { "/data-group/api/rename.*" }, method = RequestMethod.POST)
    @ResponseBody
    public Object renameApi(DataGroupForm form, Errors errors, HttpServletRequest request) {
        // Errors already holds binding failures, and validate adds to it. Any error stops the
        // rename and is returned as a list of ApiError messages with status 404.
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
            // fromDataGroupId names the group before the rename, and the bound dataGroup carries
            // the new values. On success the body is just the success string.
            dataGroupService.rename(form.getFromDataGroupId(), form.getDataGroup());
            return JSON_SUCCESS;
        }
    }


    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(value = { "/data-group/api/delete.*" }, method = RequestMethod.POST)
    @ResponseBody
    public Object deleteApi(DataGroupForm form, Errors errors, HttpServletRequest request) {
        // Delete does not call validate. It is refused when the service reports weak references to
        // the bound group's id, and a single errors.e5 message is returned with status 404.
        boolean hasWeakReferences = dataGroupService.hasWeakReferences(form.getDataGroup().getId());
        if (hasWeakReferences)
        {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity(errList, HttpStatus.NOT_FOUND);
            return responseEntity;

        } else {
            dataGroupService.delete(form.getDataGroup());
            return JSON_SUCCESS;
        }

    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(value = { "/data-group/api/save.*" }, method = RequestMethod.POST)
    @ResponseBody
    public Object save(DataGroupForm form, Errors errors, HttpServletRequest request) {
        // validate here also runs the duplicate-name check, so an existing name on a new group
        // fails with errors.e45.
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
        } else
        {
            // The current user is loaded as a Person by email and added to the group's assignee
            // list before the save. The stored group therefore includes the caller among its
            // assignees.
            Person loggedInUser = personService.findByEmail(Constants.getLoggedInUser().getEmail());

            DataGroup dataGroup = form.getDataGroup();
            dataGroup.getAssignTo().add(loggedInUser);

            dataGroupService.save(dataGroup);

            // The response carries only the id and the name, each HTML-escaped. A name such as a<b
            // comes back as a&lt;b.
            IdName idName = new IdName();
            idName.setId(HtmlUtils.htmlEscape(form.getDataGroup().getId()));
            idName.setName(HtmlUtils.htmlEscape(form.getDataGroup().getName()));
            return idName;
        }
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(value = { "/data-group/list.html" }, method = RequestMethod.GET)
    public ModelAndView list() {
        return new ModelAndView("datagroup/list");
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(method = RequestMethod.GET, value = { "/data-group/new.html" })
    public ModelAndView createGet(DataGroupForm form, Map<String, Object> model) {
        // New groups start with both read and write set to true before the form is shown.
        form.getDataGroup().setRead(true);
        form.getDataGroup().setWrite(true);
        model.put("action", "create");
        // The create page receives every stored data group, sorted by name.
        model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
        return new ModelAndView("datagroup/data_group", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(method = RequestMethod.POST, value = { "/data-group/new.html" })
    public ModelAndView createPost(DataGroupForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        // When validation fails, nothing is saved and success is never set, so the view shows the
        // form again with the bound errors.
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            dataGroupService.save(form.getDataGroup());
            model.put("success", true);
        }

        // notAssigned is set whether or not the save ran. A null assignee list counts the same as
        // an empty one.
        if (form.getAssignToList() == null || form.getAssignToList().isEmpty()) {
            model.put("notAssigned", Boolean.TRUE);
        }

        return new ModelAndView("datagroup/data_group");
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(value = { "/data-group/edit.html" }, method = RequestMethod.GET)
    public ModelAndView editGet(@RequestParam("dataGroup.id") String id, DataGroupForm form, Map<String, Object> model) {
        // The stored group replaces the empty one from setupForm, so the edit page is filled from
        // storage.
        DataGroup dataGroup = dataGroupService.findById(id);

        form.setDataGroup(dataGroup);
        model.put("action", "edit");
        return new ModelAndView("datagroup/data_group", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP')")
    @RequestMapping(value = { "/data-group/edit.html" }, method = RequestMethod.POST)
    public ModelAndView editPost(DataGroupForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
        validate(form, errors, request);
        if (!errors.hasErrors()) {
            // When no assignTo value arrives, binding leaves assignTo as the bound group already
            // had it. An empty list is set here so the save stores the group with no assignees.
            String assignTo = request.getParameter("dataGroup.assignTo");
            if (StringUtils.isEmpty(assignTo))
                form.getDataGroup().setAssignTo(new ArrayList<Person>());

            dataGroupService.save(form.getDataGroup());

            model.put("success", true);
        }

        if (form.getAssignToList() == null || form.getAssignToList().isEmpty()) {
            model.put("notAssigned", Boolean.TRUE);
        }

        return new ModelAndView("datagroup/data_group", model);
    }

    private void validate(DataGroupForm form, Errors errors, HttpServletRequest request) {

        RequestContext requestContext = new RequestContext(request);

        // Checks the request for invalid characters, then rejects an empty or whitespace-only name
        // with errors.e3, using the localised field label as the argument.
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "dataGroup.name", "errors.e3",
                new String[] { requestContext.getMessage("admin.dataGroup.name") }, "no message");

        // The stored copy is looked up only for a group that already has an id, so it stays null
        // for a new group.
        DataGroup originalDataGroup = null;
        if (StringUtils.isNotEmpty(form.getDataGroup().getId()))
            originalDataGroup = dataGroupService.findById(form.getDataGroup().getId());

        // only check for duplicate names on new groups or when the name changed
        if (originalDataGroup == null || !form.getDataGroup().getName().equals(originalDataGroup.getName()) || form.getDataGroup().getId() == null) {
            // For example, editing a group stored as Sales and submitted as Sales skips this
            // block. Submitting it as Ops, or creating any new group, compares the submitted name
            // with the names of all stored groups.
            List<DataGroup> dataGroups = new ArrayList<DataGroup>();
            dataGroups = dataGroupService.findAll();
            List<String> dataGroupNames = new ArrayList<String>();

            for (int i = 0; i < dataGroups.size(); i++) {
                dataGroupNames.add(dataGroups.get(i).getName());
            }
            // checkForDuplicates is given the dataGroup.name field, the errors.e45 code, the
            // collected names and the localised field label as its argument.
            BambooValidationUtils.checkForDuplicates(errors, "dataGroup.name", "errors.e45", dataGroupNames,
                    new String[] { requestContext.getMessage("admin.dataGroup.name") }, "no message");
        }
    }

}
