package au.com.priritra.bamboo.ui.controller.admin.title;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.TitleService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.api.admin.Titles;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.TitleEditor;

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

/**
 * The Title Controller.
 * 
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class TitleController {

	private static final String JSON_SUCCESS = "success";

	@Autowired
	private TitleService titleService;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private DataGroupService dataGroupService;

	/**
	 * Set up the title form.
	 * 
	 * @return {@link TitleForm}
	 */
	@ModelAttribute("titleForm")
	public TitleForm setupForm() {
		TitleForm form = new TitleForm();
		form.setTitle(new Title());
		form.setSearchCriteria(new SingleFieldSearchCriteria());

		return form;
	}

	/**
	 * Initialiser for the data binder. Sets up special editors for Title and
	 * DataGroup objects.
	 * 
	 * @param binder
	 * @param request
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(Title.class, new TitleEditor(
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(DataGroup.class, new DataGroupEditor(
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "title.dataGroups",
				new DataGroupCollectionEditor(List.class, RequestContextUtils.getWebApplicationContext(request)));
	}

	/**
	 * List all the titles in JSON format.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @param model
	 *            model attributes
	 * @return titles List of {@link Title} List of titles
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/api/list", method = RequestMethod.GET)
	@ResponseBody
	public Titles listApi(TitleForm form, Map<String, Object> model) {

		return titleService.findTitles(form.getSearchCriteria());
	}

	/**
	 * Editing title, launched in a dialog.
	 * 
	 * @param titleId
	 *            Title identifier
	 * @param form
	 *            {@link TitleForm}
	 * @param request
	 *            {@link HttpServletRequest}
	 * @param model
	 *            model attributes
	 * @return {@link ModelAndView}
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/api/edit.*", method = RequestMethod.GET)
	public ModelAndView editGetApi(
			@RequestParam(value = "titleId") String titleId,
			TitleForm form, HttpServletRequest request, Map<String, Object> model) {

		model.put("currentPage", "titlePage");

		Title title;
		if (StringUtils.isEmpty(titleId)) {
			title = new Title();
		} else {
			title = titleService.findById(titleId);
			if (!Constants.getLoggedInUser().isUserInRole(
					"ROLE_SYSTEM_ADMIN")
					&& !Constants.getLoggedInUser().isUserInDataGroup(
							title.getDataGroups())) {
				return new ModelAndView("static/access_denied");
			}

		}

		form.setTitle(title);

		populateModel(model, request, form);

		return new ModelAndView("title/title_dialog");
	}

	/**
	 * Update or create a title in a dialog.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 */

	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/api/edit.*", method = RequestMethod.POST)
	public void editApi(TitleForm form) {

		Title originalTitle = form.getTitle();

		// If title id is not empty, this is an edit title action
		if (StringUtils.isNotEmpty(originalTitle.getId())) {
			originalTitle = titleService.findById(originalTitle.getId());
			// check user's role and data group
			if (Constants.getLoggedInUser().isUserInRole(
					"ROLE_SYSTEM_ADMIN")
					|| (Constants.getLoggedInUser().isUserInDataGroup(
							originalTitle.getDataGroups())
					&& Constants.getLoggedInUser().isUserInDataGroup(
							form.getTitle().getDataGroups()))) {
				titleService.save(form.getTitle());
			}
		} else {
			// this is a create title action
			// check user's role and the submitted data groups
			if (Constants.getLoggedInUser().isUserInRole(
					"ROLE_SYSTEM_ADMIN")
					|| Constants.getLoggedInUser().isUserInDataGroup(
							form.getTitle().getDataGroups())) {
				titleService.save(form.getTitle());
			}
		}
	}

	/**
	 * Saving the title JSON object.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @return error list if verification failed else the id and name of the
	 *         Title are returned
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/api/save.*", method = RequestMethod.POST)
	@ResponseBody
	public Object save(TitleForm form, Errors errors, HttpServletRequest request) {
		Title origTitle = null;
		boolean accessDenied = false;
		if (StringUtils.isNotEmpty(form.getTitle().getId())) {
			origTitle = titleService.findById(form.getTitle().getId());
			// check if user's role and data group
			if (!Constants.getLoggedInUser().isUserInRole(
					"ROLE_SYSTEM_ADMIN")
					&& (!Constants.getLoggedInUser().isUserInDataGroup(
							origTitle.getDataGroups())
					|| !Constants.getLoggedInUser().isUserInDataGroup(
							form.getTitle().getDataGroups()))) {
				accessDenied = true;
			}
		} else { // new title
			if (!Constants.getLoggedInUser().isUserInRole(
					"ROLE_SYSTEM_ADMIN")
					&& !Constants.getLoggedInUser().isUserInDataGroup(
							form.getTitle().getDataGroups())) {
				accessDenied = true;
			}
		}

		if (accessDenied) {

			List<ApiError> errList = new ArrayList<ApiError>();

			RequestContext requestContext = new RequestContext(request);
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);

			errors.rejectValue("title.dataGroups", "accessDeniedErrorMesg",
					new String[] { requestContext
							.getMessage("admin.title.title") }, "no message");

			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(),
						oe.getArguments()));

				errList.add(apiError);
			}

			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.FORBIDDEN);

			return responseEntity;
		}

		validate(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);

			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(),
						oe.getArguments()));

				errList.add(apiError);
			}

			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);

			return responseEntity;
		}

		titleService.save(form.getTitle());
		IdName idName = new IdName();
		idName.setId(HtmlUtils.htmlEscape(form.getTitle().getId()));
		idName.setName(HtmlUtils.htmlEscape(form.getTitle().getName()));
		return idName;
	}

	/**
	 * Renaming the title and ensuring that every reference to the old title is
	 * changed to the new title.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @return error list if verification failed else success title
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object rename(TitleForm form, Errors errors, HttpServletRequest request) {
		// check if business role and datagroup
		Title origTitle = titleService.findById(form.getFromTitleId());
		if (!Constants.getLoggedInUser().isUserInRole(
				"ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(
						origTitle.getDataGroups())) {
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}

		validate(form, errors, request);
		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();

			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(),
						oe.getArguments()));

				errList.add(apiError);
			}

			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);

			return responseEntity;
		}

		titleService.rename(form.getFromTitleId(), form.getTitle());

		return JSON_SUCCESS;
	}

	/**
	 * Gets called when user select the title tab, where the title page is shown
	 * which contains a list of titles.
	 * 
	 * @param model
	 *            model attributes
	 * @return title page
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/list.html", method = RequestMethod.GET)
	public ModelAndView list(Map<String, Object> model) {

		model.put("currentPage", "titlePage");

		return new ModelAndView("title/list");
	}

	/**
	 * Delete given Title.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @param request
	 *            {@link HttpServletRequest}
	 * @return {@link ResponseEntity} if the deletion is successful, a JSON
	 *         success object is returned, if there is problem, a HTTP status
	 *         Not_FOUND is returned along with the error message
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object delete(TitleForm form, Errors errors, HttpServletRequest request) {
		// check if logged in user has business role and datagroup
		Title origTitle = titleService.findById(form.getTitle().getId());
		if (!Constants.getLoggedInUser().isUserInRole(
				"ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(
						origTitle.getDataGroups())) {
			List<ApiError> errList = new ArrayList<ApiError>();
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.FORBIDDEN);
			return responseEntity;
		}

		if (titleService.hasWeakReferences(form.getTitle().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);

			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);

			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(
					errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}

		titleService.delete(form.getTitle());
		return JSON_SUCCESS;
	}

	/**
	 * The validation for a title.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @param errors
	 *            {@link Errors}
	 * @param request
	 *            {@link HttpServletRequest}
	 */
	private void validate(TitleForm form, Errors errors,
			HttpServletRequest request) {

		RequestContext requestContext = new RequestContext(request);

		BambooValidationUtils.rejectIfInvalidChars(errors, request);

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "title.name",
				"errors.e3", new String[] { requestContext
						.getMessage("admin.title.name") }, "no message");
	}

	/**
	 * Gets the create title page.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @param model
	 *            model attributes
	 * @return title page.
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(TitleForm form, Map<String, Object> model,
			HttpServletRequest request) {

		model.put("action", "create");
		model.put("titleList", titleService.findAll());

		// populate datagroup list
		populateModel(model, request, form);

		model.put("currentPage", "titlePage");

		return new ModelAndView("title/title", model);
	}

	/**
	 * Creates a title.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @param model
	 *            model attributes
	 * @return if validation fails, the page is redirected to title page,
	 *         otherwise, a success flag is returned to the page
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(TitleForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {

		if (!Constants.getLoggedInUser()
				.isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(
						form.getTitle().getDataGroups())) {
			return new ModelAndView("static/access_denied", model);
		}

		validate(form, errors, request);

		if (!errors.hasErrors()) {
			titleService.save(form.getTitle());
			model.put("success", true);
		}

		model.put("titleList", titleService.findAll());
		model.put("currentPage", "titlePage");
		populateModel(model, request, form);

		return new ModelAndView("title/title");
	}

	/**
	 * Gets the create title page in a dialog.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @param request
	 *            {@link HttpServletRequest}
	 * @param model
	 *            model attributes
	 * @return {@link ModelAndView}
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/api/new.*", method = RequestMethod.GET)
	public ModelAndView createGetApi(TitleForm form,
			HttpServletRequest request, Map<String, Object> model) {

		model.put("currentPage", "titlePage");

		Title title = new Title();

		form.setTitle(title);

		populateModel(model, request, form);

		return new ModelAndView("title/title_dialog");
	}

	/**
	 * Gets the edit title page.
	 * 
	 * @param id
	 *            the identifier of the title, passed as a request parameter
	 * @param form
	 *            {@link TitleForm}
	 * @param model
	 *            model attributes
	 * @param request
	 *            {@link HttpServletRequest}
	 * @return title modelview
	 */
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(@RequestParam("id") String id, TitleForm form, Map<String, Object> model, HttpServletRequest request) {

		Title title = titleService.findById(id);
		// check if user's role and data group
		if (!Constants.getLoggedInUser()
				.isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(
						title.getDataGroups())) {
			return new ModelAndView("static/access_denied", model);
		}

		form.setTitle(title);

		model.put("action", "edit");
		model.put("titleList", titleService.findAll());
		model.put("currentPage", "titlePage");
		populateModel(model, request, form);

		return new ModelAndView("title/title", model);
	}

	/**
	 * Saving the edited title by POST.
	 * 
	 * @param form
	 *            {@link TitleForm}
	 * @param model
	 *            model attributes
	 * @return if validation fails, the page is redirected to title page,
	 *         otherwise, a success flag is returned to the page
	 */
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/title/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(TitleForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// check if user's roles and data group
		Title title = titleService.findById(form.getTitle().getId());
		if (!Constants.getLoggedInUser()
				.isUserInRole("ROLE_SYSTEM_ADMIN")
				&& (!Constants.getLoggedInUser().isUserInDataGroup(
						title.getDataGroups())
				|| !Constants.getLoggedInUser().isUserInDataGroup(
						form.getTitle().getDataGroups()))) {
			return new ModelAndView("static/access_denied", model);
		}
		validate(form, errors, request);

		if (!errors.hasErrors()) {
			titleService.save(form.getTitle());
			model.put("success", true);
		}

		model.put("titleList", titleService.findAll());
		model.put("currentPage", "titlePage");
		populateModel(model, request, form);

		return new ModelAndView("title/title", model);
	}

	/**
	 * Populate data group list.
	 * 
	 * @param model
	 *            {@link Map}
	 */
	private void populateModel(Map<String, Object> model,
			HttpServletRequest request, TitleForm form) {

		if (Constants.getLoggedInUser().isUserInRole(
				"ROLE_SYSTEM_ADMIN")
				|| Constants.getLoggedInUser().isUserInRole(
						"ROLE_MANAGE_DATA_GROUP")) {
			model.put("dataGroupList",
					DataGroup.sortByName(dataGroupService.findAll()));

		} else {

			List<DataGroup> dataGroups = new ArrayList<DataGroup>();

			if (Constants.getLoggedInUser().getDataGroupIds() != null) {
				for (String dataGroupId : Constants.getLoggedInUser()
						.getDataGroupIds()) {
					DataGroup dataGroup = dataGroupService
							.findById(dataGroupId);
					if (dataGroup != null) {
						dataGroups.add(dataGroup);
					}
				}

				model.put("dataGroupList", DataGroup.sortByName(dataGroups));
			}
		}
	}

}
