/*
 * Admin pages and api endpoints for home screen categories, all requiring ROLE_HAS_LICENSE plus a
 * role list on each method. setupForm supplies a form with an empty category and empty criteria.
 * The binder converts data group values with DataGroupEditor and the homeScreenCategory.dataGroups
 * list with DataGroupCollectionEditor. Handlers then validate, call HomeScreenCategoryService and
 * render "homescreencategory/home_screen_category", with populateModel adding the data groups the
 * current user may choose from and, for a category that has an id, its content. The copy and
 * rename endpoints share validation with the form posts and report failures as ApiError lists with
 * status 404.
 */
package au.com.priritra.bamboo.ui.controller.admin.homescreencategory;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.HomeScreenCategoryService;
import au.com.priritra.bamboo.business.HomeScreenContentService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.HomeScreenCategories;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;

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
public class HomeScreenCategoryController {

	@Autowired
	private HomeScreenCategoryService homeScreenCategoryService;

	@Autowired
	private DataGroupService dataGroupService;

	@Autowired
	HomeScreenContentService homeScreenContentService;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Plain body returned by the delete endpoint.
	 */
	private static final String JSON_SUCCESS = "success";

	/**
	 * Runs before each handler. editGet later replaces the empty category with one loaded by id.
	 */
	@ModelAttribute("homeScreenCategoryForm")
	public HomeScreenCategoryForm setupForm() {
		HomeScreenCategoryForm form = new HomeScreenCategoryForm();
		form.setHomeScreenCategory(new HomeScreenCategory());
		form.setSearchCriteria(new SingleDependentFieldSearchCriteria());

		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		/*
		 * for all models corresponding to command objects for the form, the link between
		 * the request and the model is created by the initBinder method
		 */
		binder.registerCustomEditor(DataGroup.class, new DataGroupEditor(RequestContextUtils
				.getWebApplicationContext(request)));
		// This collection editor applies only to the homeScreenCategory.dataGroups path, while the
		// DataGroupEditor above applies to any DataGroup-typed property.
		binder.registerCustomEditor(List.class, "homeScreenCategory.dataGroups", new DataGroupCollectionEditor(
				List.class, RequestContextUtils.getWebApplicationContext(request)));
	}

	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_MANAGE_DATA_GROUP', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = { "/home-screen-category/list.html" }, method = RequestMethod.GET)
	public ModelAndView list() {
		// Renders the list view with no model entries.
		return new ModelAndView("homescreencategory/list");
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = "/home-screen-category/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(HomeScreenCategoryForm form, Map<String, Object> model,
			HttpServletRequest request) {
		// The form's category has no id here unless one was bound from the request. In that case
		// populateModel adds only the data group list.
		model.put("action", "create");
		this.populateModel(model, request, form);
		return new ModelAndView("homescreencategory/home_screen_category", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = "/home-screen-category/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(HomeScreenCategoryForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// A new category has an empty id, so validation also applies the maximum-count check
		// before save is reached.
		validateHomeScreenCategory(form, errors, request);
		if (!errors.hasErrors()) {
			this.homeScreenCategoryService.save(form.getHomeScreenCategory());
			model.put("success", true);
		}
		this.populateModel(model, request, form);
		return new ModelAndView("homescreencategory/home_screen_category", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = "/home-screen-category/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(@RequestParam("homeScreenCategory.id") String id, HomeScreenCategoryForm form,
			Map<String, Object> model, HttpServletRequest request) {
		// Loads the category by the request parameter and replaces whatever the binder placed in
		// the form. If findById returns null, populateModel's null check skips the content lookup.
		HomeScreenCategory homeScreenCategory = this.homeScreenCategoryService.findById(id);
		form.setHomeScreenCategory(homeScreenCategory);
		model.put("action", "edit");
		this.populateModel(model, request, form);
		return new ModelAndView("homescreencategory/home_screen_category", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = "/home-screen-category/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(HomeScreenCategoryForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// Same steps as createPost. Once the bound category carries an id, the maximum-count check
		// in validation is skipped.
		validateHomeScreenCategory(form, errors, request);
		if (!errors.hasErrors()) {
			this.homeScreenCategoryService.save(form.getHomeScreenCategory());
			model.put("success", true);
		}
		this.populateModel(model, request, form);
		return new ModelAndView("homescreencategory/home_screen_category", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = { "/home-screen-category/api/list.*" }, method = RequestMethod.GET)
	@ResponseBody
	public HomeScreenCategories listApi(HomeScreenCategoryForm form, Map<String, Object> model) {

		// Ignores the form's search criteria and wraps every category from findAll.
		HomeScreenCategories homeScreenCategories = new HomeScreenCategories();
		homeScreenCategories.setItems(this.homeScreenCategoryService.findAll());
		return homeScreenCategories;
	}

	/**
	 * Users with the system admin, manage data group or flexible home screen role get every data
	 * group sorted by name. Other users get only groups whose ids are on their user record and
	 * still resolve. For example, ids [a, b] where b is not found give a one-item list.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, HomeScreenCategoryForm form) {
		// Add data groups
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP") || Constants.getLoggedInUser().isUserInRole("ROLE_FLEXIBLE_HOME_SCREEN")) {
			model.put("dataGroupList",DataGroup.sortByName(this.dataGroupService.findAll()));
		}else {
			List<DataGroup> dataGroups = new ArrayList<>();
			// A user with null data group ids gets no dataGroupList entry at all, rather than an
			// empty list.
			if(Constants.getLoggedInUser().getDataGroupIds()!=null){
				for (String dataGroupId : Constants.getLoggedInUser().getDataGroupIds()) {
					DataGroup dataGroup = this.dataGroupService.findById(dataGroupId);
					// Ids that no longer resolve to a data group are skipped.
					if(dataGroup!=null){
						dataGroups.add(dataGroup);
					}
				}
				model.put("dataGroupList",
						DataGroup.sortByName(dataGroups));
			}
		}
		
		// Content is listed only for a category with a non-empty id, so a new category shows none.
		if (form.getHomeScreenCategory() != null && StringUtils.isNotEmpty(form.getHomeScreenCategory().getId())) {
			List<HomeScreenContent> homeScreenContent = this.homeScreenContentService
					.findAllByHomeScreenCategoryId(form.getHomeScreenCategory().getId());
			model.put("homeScreenContent", homeScreenContent);
		}
	}

	/**
	 * Two rules apply, and both attach their error to the name field. The name must not be null,
	 * empty or whitespace. A category with an empty id is refused once the service reports the
	 * maximum count, while existing categories pass that check.
	 */
	private void validateHomeScreenCategory(HomeScreenCategoryForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "homeScreenCategory.name", "errors.e3",
				new String[] { requestContext.getMessage("homeScreenCategory.name") }, "no message");
		if (StringUtils.isEmpty(form.getHomeScreenCategory().getId()) && this.homeScreenCategoryService.maxNumberOfHomeScreenCategoriesReached()) {
			errors.rejectValue("homeScreenCategory.name", "errors.e47", new String[] { requestContext.getMessage("homeScreenCategory.name") }, "no message");
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = { "/home-screen-category/api/delete.*" }, method = RequestMethod.POST)
	@ResponseBody
	public Object delete(HomeScreenCategoryForm form, Map<String, Object> model) {
		// Deletes whatever category the binder produced and always answers with the "success"
		// body.
		this.homeScreenCategoryService.delete(form.getHomeScreenCategory());
		return JSON_SUCCESS;
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = { "/home-screen-category/api/copy.*" }, method = RequestMethod.POST)
	@ResponseBody
	public Object copyHomeScreenCategoryApi(HomeScreenCategoryForm form, Errors errors, HttpServletRequest request) {
		// Validation runs against the bound target category. If its id is empty, the maximum-count
		// check applies, so a copy can be refused when the limit is reached.
		validateHomeScreenCategory(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}

			// Each error code is resolved with its arguments and the list is returned with status
			// 404.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// fromHomeScreenCategoryId names the source category. The bound target category is passed
		// to copy and returned as the body.
		homeScreenCategoryService.copy(form.getFromHomeScreenCategoryId(), form.getHomeScreenCategory());
		return form.getHomeScreenCategory();
	}

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_FLEXIBLE_HOME_SCREEN')")
	@RequestMapping(value = { "/home-screen-category/api/rename.*" }, method = RequestMethod.POST)
	@ResponseBody
	public Object renameHomeScreenCategoryApi(HomeScreenCategoryForm form, Errors errors, HttpServletRequest request) {

		// Same validation as copy, run against the bound category that carries the new name.
		validateHomeScreenCategory(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}

			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// fromHomeScreenCategoryId identifies the category to rename, and the bound category
		// supplies the new values.
		homeScreenCategoryService.rename(form.getFromHomeScreenCategoryId(), form.getHomeScreenCategory());
		return form.getHomeScreenCategory();
	}
}
