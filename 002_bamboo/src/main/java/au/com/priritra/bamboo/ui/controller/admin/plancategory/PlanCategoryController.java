package au.com.priritra.bamboo.ui.controller.admin.plancategory;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanCategoryService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.PlanCategories;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.PlanCategoryEditor;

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

/**
 * Controller for the management of PlanCategory records.
 *
 * @see au.com.priritra.bamboo.model.jcr
 */
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
@Controller
public class PlanCategoryController {

  /** Injected to perform persistence actions on PlanCategory's. */
  @Autowired
  private PlanCategoryService planCategoryService;

  /** Injected to perform persistence actions on Plan's. */
  @Autowired
  private PlanService planService;

  /** Injected to read the global configuration. */
  @Autowired
  private ConfigurationService configurationService;

  /** Injected to publish localizable messages. */
  @Autowired
  private MessageSource messageSource;

  /**
   * Utility used to ensure consistent and tested model available for each form request.
   *
   * @return model
   */
  @ModelAttribute("planCategoryForm")
  public PlanCategoryForm setupForm() {

    /* Model for PlanCategory and search criteria. */
    PlanCategoryForm form = new PlanCategoryForm();
    // Every request starts from an empty PlanCategory and empty criteria, so bound fields never
    // land on null. A request value converted by PlanCategoryEditor can still replace this
    // category.
    form.setPlanCategory(new PlanCategory());

    // listApi passes these criteria straight to the service, so they must be set here even when no
    // search fields are sent.
    form.setSearchCriteria(new SingleFieldSearchCriteria());

    return form;
  }

  /**
   * Utility that handles conversion of client side directed request to entity.
   *
   * @param binder to set custom defined editors
   * @param request original client request
   */
  @InitBinder
  public void initBinder(WebDataBinder binder, HttpServletRequest request) {

    /*
     * If the view edits a PlanCategory, convert back to model using appropriately registered
     * editor.
     */
    binder.registerCustomEditor(PlanCategory.class,
        new PlanCategoryEditor(RequestContextUtils.getWebApplicationContext(request)));
  }

  /**
   * List the planCategoryList in the context.
   *
   * Support restful json responses to the UI.
   *
   * @param form from client
   * @param model to populate response
   * @return JSON object representation of records
   */
  @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/api/list", method = RequestMethod.GET)
  public @ResponseBody PlanCategories listApi(PlanCategoryForm form, Map<String, Object> model) {

    return planCategoryService.findPlanCategories(form.getSearchCriteria());
  }

  /**
   * API gateway for save PlanCategory.
   *
   * Support restful json responses to the UI.
   *
   * @param form bind to client directed request fields
   * @param errors used to hold failed business validation messages
   * @param request original client request
   * @return error or entity
   */
  @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/api/save.*", method = RequestMethod.POST)
  public @ResponseBody Object save(PlanCategoryForm form, Errors errors,
      HttpServletRequest request) {

    /* Validate */
    validateName(form, errors, request);

    // Each error becomes one ApiError with its resolved message, and the whole list goes back with
    // 404 status, the same shape delete uses.
    if (errors.hasErrors()) {
      MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
      List<ApiError> errList = new ArrayList<ApiError>();
      ApiError apiError = null;
      for (ObjectError oe : errors.getAllErrors()) {
        apiError = new ApiError();
        // Resolved by code and arguments only, so the default text given in validateName is never
        // used. A code with no message in the source throws instead of falling back.
        apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
        errList.add(apiError);
      }
      // The raw ResponseEntity constructor needs the unchecked suppression; the body is still a
      // List of ApiError.
      @SuppressWarnings("unchecked")
      ResponseEntity<List<ApiError>> responseEntity =
          new ResponseEntity(errList, HttpStatus.NOT_FOUND);
      return responseEntity;
    }

    // Reached only with a non-blank name; the saved category is echoed back as the JSON body.
    planCategoryService.save(form.getPlanCategory());

    /* Returns PlanCategory JCR model */
    return form.getPlanCategory();
  }

  /**
   * API gateway for rename PlanCategory.
   *
   * Support restful json responses to the UI.
   *
   * @param form bind to client directed request fields
   * @param errors used to hold failed business validation messages
   * @param request original client request
   * @return error or entity
   */
  @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/api/rename.*", method = RequestMethod.POST)
  public @ResponseBody Object rename(PlanCategoryForm form, Errors errors,
      HttpServletRequest request) {

    /* Validate */
    validateName(form, errors, request);

    // Same error handling as save, with the same 404 status.
    if (errors.hasErrors()) {
      MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
      List<ApiError> errList = new ArrayList<ApiError>();
      ApiError apiError = null;
      for (ObjectError oe : errors.getAllErrors()) {
        apiError = new ApiError();
        apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
        errList.add(apiError);
      }
      @SuppressWarnings("unchecked")
      ResponseEntity<List<ApiError>> responseEntity =
          new ResponseEntity(errList, HttpStatus.NOT_FOUND);
      return responseEntity;
    }

    // fromPlanCategoryId names the category being renamed. Only the new name is validated, not
    // this id.
    planCategoryService.rename(form.getFromPlanCategoryId(), form.getPlanCategory());

    /* Returns PlanCategory JCR model */
    return form.getPlanCategory();
  }

  /**
   * Return JSP to list the PlanCategory's.
   *
   * @return JSP to list the PlanCategory's.
   */
  @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/list.html", method = RequestMethod.GET)
  public ModelAndView list() {
    return new ModelAndView("plancategory/list");
  }

  /**
   * API gateway for delete PlanCategory.
   *
   * Support restful json responses to the UI.
   *
   * @param form bind to client directed request fields
   * @param errors used to hold failed business validation messages
   * @param request original client request
   * @return error or entity
   */
  @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/api/delete.*", method = RequestMethod.POST)
  public @ResponseBody Object delete(PlanCategoryForm form, Errors errors,
      HttpServletRequest request) {

    /* Validate for any weak references so that we can warn user. */
    if (planCategoryService.hasWeakReferences(form.getPlanCategory().getId())) {
      // A category that still has weak references is never deleted. The client gets a single
      // ApiError with 404 and the record stays.
      MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
      List<ApiError> errList = new ArrayList<ApiError>();
      ApiError apiError = new ApiError();
      apiError.setErrorMessage(msa.getMessage("errors.e5"));
      errList.add(apiError);
      @SuppressWarnings("unchecked")
      ResponseEntity<List<ApiError>> responseEntity =
          new ResponseEntity(errList, HttpStatus.NOT_FOUND);
      return responseEntity;
    }

    /* JCR model */
    planCategoryService.delete(form.getPlanCategory());

    /* Returns PlanCategory JCR model */
    return form.getPlanCategory();
  }

  /**
   * Common validation logic called by create and edit actions.
   *
   * @param form bind to client directed request fields
   * @param errors used to hold failed business validation messages
   * @param request original client request
   */
  private void validate(PlanCategoryForm form, Errors errors, HttpServletRequest request) {

    // Resolves the field label in the request's locale, which is passed as the error argument.
    RequestContext requestContext = new RequestContext(request);

    // Only createPost and editPost apply this character check; the save and rename APIs check the
    // name alone.
    BambooValidationUtils.rejectIfInvalidChars(errors, request);

    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "planCategory.name", "errors.e3",
        new String[] {requestContext.getMessage("planCategory.name")}, "no message");
  }

  /**
   * Validate the name is at least populated.
   *
   * Used by the save and rename API actions.
   *
   * @param form bind to client directed request fields
   * @param errors used to hold failed business validation messages
   * @param request original client request
   */
  private void validateName(PlanCategoryForm form, Errors errors, HttpServletRequest request) {

    RequestContext requestContext = new RequestContext(request);

    // Blank or whitespace-only names fail with errors.e3 and the localized label as argument.
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "planCategory.name", "errors.e3",
        new String[] {requestContext.getMessage("planCategory.name")}, "no message");
  }

  // ----- BEGIN - CRUD METHODS -----

  /**
   * Create method to support creation of a single PlanCategory.
   *
   * @param form that is being used
   * @param model that is being populated
   * @return ModelAndView view name
   */
  @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/new.html", method = RequestMethod.GET)
  public ModelAndView createGet(PlanCategoryForm form, Map<String, Object> model) {

    // Puts the shared plan_category view into create mode; editGet reuses the same view with
    // "edit".
    model.put("action", "create");

    return new ModelAndView("plancategory/plan_category", model);
  }

  /**
   * Create method to support creation of a single PlanCategory.
   *
   * @param form that is being used
   * @param errors used to hold failed business validation messages
   * @param request original client request
   * @param model that is being populated
   * @return ModelAndView view name
   */
  @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/new.html", method = RequestMethod.POST)
  public ModelAndView createPost(PlanCategoryForm form, Errors errors, HttpServletRequest request,
      Map<String, Object> model) {

    /* Validate */
    validate(form, errors, request);

    if (!errors.hasErrors()) {

      /* JCR model */
      planCategoryService.save(form.getPlanCategory());

      // success is set only after a save. The category list below is refreshed either way, so a
      // failed post still shows current records.
      model.put("success", true);

    }

    /* All PlanCategory records for the view */
    model.put("planCategoryList", planCategoryService.findAll());

    return new ModelAndView("plancategory/plan_category");
  }

  /**
   * Edit method to support edit of a single planCategory.
   *
   * @param form that is being used
   * @param model that is being populated
   * @return ModelAndView view name
   */
  @PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/edit.html", method = RequestMethod.GET)
  public ModelAndView editGet(PlanCategoryForm form, Map<String, Object> model) {

    model.put("action", "edit");

    // Plans are loaded only for a category without a scenario; editPost follows the same split.
    if (!form.getPlanCategory().isHasScenario()) {

      /* Plans in this category */
      List<Plan> plans = planService.findByPlanCategory(form.getPlanCategory().getId());
      model.put("plans", plans);

    }

    return new ModelAndView("plancategory/plan_category", model);
  }

  /**
   * Edit method to support update of a single PlanCategory.
   *
   * @param form that is being used
   * @param errors used to hold failed business validation messages
   * @param request original client request
   * @param model that is being populated
   * @return ModelAndView view name
   */
  @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/edit.html", method = RequestMethod.POST)
  public ModelAndView editPost(PlanCategoryForm form, Errors errors, HttpServletRequest request,
      Map<String, Object> model) {

    /* Validate */
    validate(form, errors, request);

    if (!errors.hasErrors()) {

      // Three cases. A scenario category is saved directly. Without a scenario and with no
      // submitted plan values, it is saved only when no plans are in it. Otherwise the category
      // and the submitted plan values are both saved.
      if (form.getPlanCategory().isHasScenario()) {

        /* JCR model */
        planCategoryService.save(form.getPlanCategory());
        model.put("success", true);

      } else if (form.getPlanMap().isEmpty()) {

        /* Plans in this category */
        List<Plan> plans = planService.findByPlanCategory(form.getPlanCategory().getId());

        // Put in the model before the check, so the view lists the plans even when the save is
        // skipped. A null list also skips the save.
        model.put("plans", plans);

        /* Only save if there aren't any plans on record */
        if (plans != null && plans.isEmpty()) {

          /* JCR model */
          planCategoryService.save(form.getPlanCategory());
          model.put("success", true);

        }
      } else {

        // The category is saved first, then the plan values from planMap; success is set only
        // after both calls return.
        planCategoryService.save(form.getPlanCategory());

        planService.save(form.getPlanMap());

        model.put("success", true);

        // The global configuration is read on every post. Plans are reloaded for the view only
        // when it asks to always show the internal scenario.
        if (configurationService.findGlobalConfiguration().isAlwaysShowInternalScenario()) {
          /* Plans in this category */
          List<Plan> plans = planService.findByPlanCategory(form.getPlanCategory().getId());
          model.put("plans", plans);
        }
      }
    } else if ((!form.getPlanCategory().isHasScenario() && !form.getPlanMap().isEmpty())) {


      /* Plans in this category */
      List<Plan> plans = planService.findByPlanCategory(form.getPlanCategory().getId());
      // On validation failure with submitted plan values, the plans are reloaded so the re-shown
      // form still lists them.
      model.put("plans", plans);
    }

    /* All PlanCategory records for the view */
    model.put("planCategoryList", planCategoryService.findAll());

    return new ModelAndView("plancategory/plan_category", model);
  }

  /**
   * Handles a change of the selected PlanCategory.
   *
   * @param form that is being used
   * @param errors used to hold failed business validation messages
   * @param request original client request
   * @param model that is being populated
   * @return ModelAndView view name
   */
  @PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
  @RequestMapping(value = "/plan-category/change-category.html", method = RequestMethod.POST)
  public ModelAndView onCategoryChange(PlanCategoryForm form, Errors errors,
      HttpServletRequest request, Map<String, Object> model) {

    /* Plans in this category, for the view to choose each one's internal scenario */
    model.put("plans", planService.findByPlanCategory(form.getPlanCategory().getId()));

    /* All PlanCategory records for the view */
    model.put("planCategoryList", planCategoryService.findAll());

    return new ModelAndView("plancategory/plan_category", model);
  }

  // ----- END - CRUD METHODS -----
}
