/*
 * Serves the admin pages and JSON endpoints for optional alerts: listing by search criteria,
 * creating, editing, renaming and deleting. Every request binds into a fresh OptionalAlertForm
 * from setupForm, and the editors registered in initBinder turn ids in the request into alerts,
 * data groups and people. Write paths run validate or validateName against the bound Errors before
 * calling OptionalAlertService. The JSON endpoints turn each error code into a message in an
 * ApiError list returned with HTTP 404. Page paths fill the model through populateModel so the
 * form view can offer the selectable data groups.
 */
package au.com.priritra.bamboo.ui.controller.admin.optionalalert;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.OptionalAlertService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.OptionalAlerts;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.OptionalAlertEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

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
@PreAuthorize("(hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_HAS_MODULE_MY_ALERT_BUTTON') and hasRole('ROLE_MY_ALERT_BUTTON')) or hasRole('ROLE_SYSTEM_ADMIN')")
public class OptionalAlertController {
  @Autowired
  private OptionalAlertService optionalAlertService;

  @Autowired
  private DataGroupService dataGroupService;

  @Autowired
  private MessageSource messageSource;

  @Autowired
  private PersonService personService;

  /**
   * Builds the form every handler binds into. It starts with an empty OptionalAlert and search
   * criteria so binding to nested paths such as optionalAlert.name finds non-null targets.
   */
  @ModelAttribute("optionalAlertForm")
  public OptionalAlertForm setupForm() {
    OptionalAlertForm form = new OptionalAlertForm();
    form.setOptionalAlert(new OptionalAlert());
    form.setSearchCriteria(new SingleFieldSearchCriteria());
    return form;
  }

  /**
   * Each request's binder gets editors that turn ids in parameters into model objects. The
   * optionalAlert path loads an OptionalAlert, and any DataGroup or Person property goes through
   * its own editor.
   */
  @InitBinder
  public void initBinder(WebDataBinder binder, HttpServletRequest request) {
    binder.registerCustomEditor(OptionalAlert.class, "optionalAlert",
        new OptionalAlertEditor(RequestContextUtils.getWebApplicationContext(request)));
    binder.registerCustomEditor(DataGroup.class,
        new DataGroupEditor(RequestContextUtils.getWebApplicationContext(request)));
    binder.registerCustomEditor(Person.class,
        new PersonEditor(RequestContextUtils.getWebApplicationContext(request)));
    // This path-specific List editor turns the assignTo parameters into Person entries; validate
    // later reloads each one by id.
    binder.registerCustomEditor(List.class, "optionalAlert.assignTo",
        new PersonCollectionEditor(List.class,
            RequestContextUtils.getWebApplicationContext(request)));

  }

  /**
   * Lists optional alerts matching the search criteria
   * 
   * @param form
   * @param model
   * @return
   */
  @RequestMapping(value = "/optional-alert/api/list.*", method = RequestMethod.GET)
  @ResponseBody
  public OptionalAlerts listApi(OptionalAlertForm form, Map<String, Object> model) {
    // The criteria come from request parameters bound onto the SingleFieldSearchCriteria that
    // setupForm puts in place. The service result is written directly as the response body.
    return optionalAlertService.findOptionalAlerts(form.getSearchCriteria());
  }


  /**
   * rename optionalAlert
   * 
   * @param form
   * @param errors
   * @param request
   * @return
   */
  @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
  @RequestMapping(value = "/optional-alert/api/rename.*", method = RequestMethod.POST)
  @ResponseBody
  public Object renameApi(OptionalAlertForm form, Errors errors, HttpServletRequest request) {
    // Only the name is checked here, unlike save, so data groups and assignees are not validated
    // on rename.
    validateName(form, errors, request);
    if (errors.hasErrors()) {
      // Each error code is resolved with its arguments against messageSource; for errors.e3 the
      // argument is the field label already looked up in validateName.
      MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
      List<ApiError> errList = new ArrayList<ApiError>();
      for (ObjectError oe : errors.getAllErrors()) {
        ApiError apiError = new ApiError();
        apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
        errList.add(apiError);
      }
      // Validation failures come back as a 404 carrying the message list, so clients must read
      // that status as a rejected request.
      ResponseEntity<List<ApiError>> responseEntity =
          new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
      return responseEntity;
    } else {
      // fromOptionalAlertId identifies the alert being renamed, while the bound optionalAlert
      // carries the new name and is echoed back as the body.
      this.optionalAlertService.rename(form.getFromOptionalAlertId(), form.getOptionalAlert());
      return form.getOptionalAlert();
    }
  }

  /**
   * delete optionalAlert
   * 
   * @param form
   * @param errors
   * @param request
   * @return
   */
  @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
  @RequestMapping(value = "/optional-alert/api/delete.*", method = RequestMethod.POST)
  @ResponseBody
  public Object deleteApi(OptionalAlertForm form, Errors errors, HttpServletRequest request) {

    /**
     * 该alertName处于被引用的状态
     */
    if (dataGroupService.hasWeakReferences(form.getOptionalAlert().getId())) {
      // Deletion is refused with the errors.e5 message, again as a 404, while dataGroupService
      // reports weak references to the alert id; nothing is deleted in that case.
      MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
      List<ApiError> errList = new ArrayList<ApiError>();
      ApiError apiError = new ApiError();
      apiError.setErrorMessage(msa.getMessage("errors.e5"));
      errList.add(apiError);
      ResponseEntity<List<ApiError>> responseEntity =
          new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
      return responseEntity;
    } else {
      // Reached only when no references exist; the alert resolved by OptionalAlertEditor is passed
      // to the service and returned.
      optionalAlertService.delete(form.getOptionalAlert());
      return form.getOptionalAlert();
    }
  }

  /**
   * JSON counterpart of createPost and editPost: full validation, then save, returning either the
   * 404 error list or the saved alert.
   */
  @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
  @RequestMapping(value = "/optional-alert/api/save.*", method = RequestMethod.POST)
  @ResponseBody
  public Object save(OptionalAlertForm form, Errors errors, HttpServletRequest request) {
    validate(form, errors, request);
    if (errors.hasErrors()) {
      MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
      List<ApiError> errList = new ArrayList<ApiError>();
      for (ObjectError oe : errors.getAllErrors()) {
        ApiError apiError = new ApiError();
        apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
        errList.add(apiError);
      }
      ResponseEntity<List<ApiError>> responseEntity =
          new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
      return responseEntity;
    } else {
      optionalAlertService.save(form.getOptionalAlert());
      return form.getOptionalAlert();
    }
  }



  /**
   * Renders the list view with no model data of its own; editPost also returns this view after a
   * successful save.
   */
  @RequestMapping(value = "/optional-alert/list.html", method = RequestMethod.GET)
  public ModelAndView list() {
    return new ModelAndView("optionalalert/list");
  }

  /**
   * Create page
   * 
   * @param form
   * @param model
   * @param request
   * @return
   */

  @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
  @RequestMapping(value = "/optional-alert/new.html", method = RequestMethod.GET)
  public ModelAndView createGet(OptionalAlertForm form, Map<String, Object> model,
      HttpServletRequest request) {
    // The action flag tells the shared optional_alert view it is in create mode; editGet sets
    // "edit" for the same view.
    model.put("action", "create");
    populateModel(model, request, form);
    return new ModelAndView("optionalalert/optional_alert", model);
  }

  @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
  @RequestMapping(value = "/optional-alert/new.html", method = RequestMethod.POST)
  public ModelAndView createPost(OptionalAlertForm form, Errors errors, HttpServletRequest request,
      Map<String, Object> model) {
    // On success the alert is saved and success is flagged, but the form view is shown either way
    // so errors or the confirmation render in place.
    validate(form, errors, request);
    if (!errors.hasErrors()) {
      optionalAlertService.save(form.getOptionalAlert());
      model.put("success", true);
    }
    populateModel(model, request, form);
    return new ModelAndView("optionalalert/optional_alert");
  }


  /**
   * Edit page
   * 
   * @param form
   * @param request
   * @param model
   * @return
   */

  @RequestMapping(value = "/optional-alert/edit.html", method = RequestMethod.GET)
  public ModelAndView editGet(OptionalAlertForm form, HttpServletRequest request,
      Map<String, Object> model) {
    populateModel(model, request, form);
    model.put("action", "edit");
    return new ModelAndView("optionalalert/optional_alert", model);
  }

  @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_DATA_GROUP_WRITE')")
  @RequestMapping(value = "/optional-alert/edit.html", method = RequestMethod.POST)
  public ModelAndView editPost(OptionalAlertForm form, Errors errors, HttpServletRequest request,
      Map<String, Object> model) {
    validate(form, errors, request);
    // After a successful edit the list view is returned instead of the form; on errors the form is
    // shown again with its data group choices.
    if (!errors.hasErrors()) {
      optionalAlertService.save(form.getOptionalAlert());
      model.put("success", true);
      return list();
    }
    populateModel(model, request, form);
    return new ModelAndView("optionalalert/optional_alert", model);
  }


  /**
   * Adds a field error for a blank name, and one for an empty data group list when the user lacks
   * ROLE_SYSTEM_ADMIN. It then adds a global errors.e51 error for each assignee whose data groups
   * fail the check against the alert's groups.
   */
  private void validate(OptionalAlertForm form, Errors errors, HttpServletRequest request) {
    RequestContext requestContext = new RequestContext(request);
    /**
     * 必须上传名字
     */
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "optionalAlert.name", "errors.e3",
        new String[] {requestContext.getMessage("optionalAlert.name")}, "no message");

    /**
     * 必须设置Project，超级管理员不受限制
     */
    if ((form.getOptionalAlert().getDataGroups() == null
        || form.getOptionalAlert().getDataGroups().isEmpty())
        && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
      errors.rejectValue("optionalAlert.dataGroups", "errors.e1",
          new String[] {requestContext.getMessage("optionalAlert.dataGroups")}, "no message");
    }

    // Assignee checks run only when someone is assigned. Each assignee is reloaded by id so the
    // stored data groups are compared rather than whatever was bound.
    if (form.getOptionalAlert().getAssignTo() != null
        && !form.getOptionalAlert().getAssignTo().isEmpty()) {
      // The alert's group ids are joined into one space-separated string: groups g1 and g2 give
      // "g1 g2 ", and with no groups it stays empty.
      StringBuffer optionalAlertDataGroupIdsStr = new StringBuffer();
      if (form.getOptionalAlert().getDataGroups() != null) {
        for (DataGroup dataGroup : form.getOptionalAlert().getDataGroups()) {
          optionalAlertDataGroupIdsStr.append(dataGroup.getId()).append(" ");
        }
      }
      for (Person assignTo : form.getOptionalAlert().getAssignTo()) {
        Person assignToWithRef = this.personService.findById(assignTo.getId());
        // Assignees that cannot be found or belong to no data group are skipped and raise no
        // error.
        if (assignToWithRef == null || assignToWithRef.getDataGroups() == null
            || assignToWithRef.getDataGroups().isEmpty()) {
          continue;
        } else {
          StringBuffer assignToDataGroupIdsStr = new StringBuffer();
          for (DataGroup dataGroup : assignToWithRef.getDataGroups()) {
            assignToDataGroupIdsStr.append(dataGroup.getId()).append(" ");
          }
          // The outcome rests on EclipseStringUtils.stringListContains over the two
          // space-separated id strings, with the alert's ids first and the person's second.
          boolean hasPermission = EclipseStringUtils
              .stringListContains(optionalAlertDataGroupIdsStr.toString(),
                  assignToDataGroupIdsStr.toString());

          if (!hasPermission) {
            // A global rather than field error, so each failing assignee adds its own message
            // naming the bound person.
            errors.reject("errors.e51", new String[] {assignTo.getName()}, "");
          }
        }
      }
    }

  }

  private void validateName(OptionalAlertForm form, Errors errors, HttpServletRequest request) {
    // The rename API calls this before renaming: a blank name would be stored and leave the
    // alert's node under an empty name, which no later rename can move.
    RequestContext requestContext = new RequestContext(request);
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "optionalAlert.name", "errors.e3",
        new String[] {requestContext.getMessage("optionalAlert.name")}, "no message");
  }

  /**
   * Offers the data groups sorted by name. System admins and users with ROLE_MANAGE_DATA_GROUP see
   * all groups; others see only the groups found for their user id. The request and form are not
   * read.
   */
  private void populateModel(Map<String, Object> model, HttpServletRequest request,
      OptionalAlertForm form) {
    if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
        || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
      model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
    } else {
      model.put("dataGroupList", DataGroup.sortByName(
          this.personService.findDataGroups(Constants.getLoggedInUser().getUserId())));
    }
  }

}
