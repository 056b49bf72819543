/*
 * Serves position administration as a Spring MVC controller, through JSON endpoints (list, rename,
 * delete, save) and HTML pages (list, create, edit). Every request binds into a PositionForm
 * created by setupForm, and initBinder registers editors that turn submitted ids into Position,
 * Person and DataGroup objects. Write actions call validate first and reach PositionService only
 * when it recorded no errors. JSON endpoints turn errors into a list of ApiError with status 404;
 * pages get success and notAssigned flags plus the choice lists from populateModel. The class
 * requires a license role, and writes also require data group write or system admin.
 */
package au.com.priritra.bamboo.ui.controller.admin.position;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.api.admin.Positions;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PositionEditor;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.HtmlUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class PositionController {

	/**
	 * Plain body returned by the JSON write endpoints when the operation went through.
	 */
	private static final String JSON_SUCCESS = "success";

	@Autowired
	private PersonService personService;

	@Autowired
	private PositionService positionService;

	@Autowired
	private MessageSource messageSource;
	@Autowired
	private DataGroupService dataGroupService;

	/**
	 * Sets up form object
	 */
	@ModelAttribute(value = "positionForm")
	public PositionForm setupForm() {
		// A fresh Position and search criteria give nested request parameters such as
		// position.name and searchCriteria fields existing objects to bind into, and listApi
		// relies on getSearchCriteria being set.
		final PositionForm form = new PositionForm();
		form.setPosition(new Position());
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@InitBinder
	public void initBinder(final WebDataBinder binder, final HttpServletRequest request) {
		// The Position editor applies only to the position.reportsTo path, while the Person editor
		// is registered for every Person-typed property. Each editor gets the web application
		// context of the current request.
		binder.registerCustomEditor(Position.class, "position.reportsTo",
				new PositionEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Person.class,
				new PersonEditor(RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "position.assignTo", new PersonCollectionEditor(List.class,
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "position.dataGroups", new DataGroupCollectionEditor(List.class,
				RequestContextUtils.getWebApplicationContext(request)));
	}

	// api

	/**
	 * Lists positions matching the search criteria
	 */
	@RequestMapping(value = "/position/api/list.*", method = RequestMethod.GET)
	@ResponseBody
	public Positions listApi(final PositionForm form, final Map<String, Object> model) {
		// Runs the search with whatever criteria fields were bound from the request parameters;
		// the returned Positions object becomes the response body.
		return positionService.findPositions(form.getSearchCriteria());
	}

	/**
	 * Renames a position after validating the form.
	 */
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/position/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renameApi(final PositionForm form, final Errors errors, final HttpServletRequest request) {
		// validate adds its rejections to the same Errors that binding filled, so binding problems
		// and validation failures are reported together.
		validate(form, errors, request);
		if (errors.hasErrors()) {
			final MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			final List<ApiError> errList = new ArrayList<ApiError>();
			// Each error code is resolved with its own arguments, giving one ApiError message per
			// error in the order Errors returns them.
			for (final ObjectError oe : errors.getAllErrors()) {
				final ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			// Failures come back as the error list with status 404, so clients tell failure from
			// success by status rather than by body.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			// Renames using the id given in fromPositionId together with the bound position.
			positionService.rename(form.getFromPositionId(), form.getPosition());
		}
		return JSON_SUCCESS;
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/position/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteApi(final PositionForm form, final Errors errors, final HttpServletRequest request) {
		// No form validation runs here; the only guard is hasWeakReferences on the submitted id,
		// and a true result returns the single errors.e5 message with status 404 instead of
		// deleting.
		if (positionService.hasWeakReferences(form.getPosition().getId())) {
			final MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			final List<ApiError> errList = new ArrayList<ApiError>();
			final ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			// The whole bound position is passed to delete, not just its id.
			positionService.delete(form.getPosition());
		}
		return JSON_SUCCESS;
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/position/api/save.*", method = RequestMethod.POST)
	@ResponseBody
	public Object save(final PositionForm form, final Errors errors, final HttpServletRequest request) {
		// Error handling matches renameApi; only the success path differs, returning an IdName
		// instead of the success string.
		validate(form, errors, request);
		if (errors.hasErrors()) {
			final MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			final List<ApiError> errList = new ArrayList<ApiError>();
			for (final ObjectError oe : errors.getAllErrors()) {
				final ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			positionService.save(form.getPosition());
		} // Id is now set
		// save() is expected to have assigned the id. Id and name are HTML-escaped before return,
		// so a name "A & B" comes back as "A &amp; B".
		final IdName idName = new IdName();
		idName.setId(HtmlUtils.htmlEscape((form.getPosition().getId())));
		idName.setName(HtmlUtils.htmlEscape((form.getPosition().getName())));
		return idName;
	}

	// html controllers

	@RequestMapping(value = "/position/list.html", method = RequestMethod.GET)
	public ModelAndView list() {
		return new ModelAndView("position/list");
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/position/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(final PositionForm form, final Map<String, Object> model,
			final HttpServletRequest request) {
		// The action value tells the shared position/position view which mode to render.
		model.put("action", "create");
		populateModel(model, request, form);
		return new ModelAndView("position/position", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/position/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(final PositionForm form, final Errors errors, final HttpServletRequest request,
			final Map<String, Object> model) {
		// The success flag is set only when the save ran; populateModel runs either way, so the
		// form re-renders with its choice lists after a failure too.
		validate(form, errors, request);
		if (!errors.hasErrors()) {
			positionService.save(form.getPosition());
			model.put("success", true);
		}

		// ---- populateModel

		populateModel(model, request, form);
		// notAssigned is set whenever the position has no assigned persons, even after a
		// successful save.
		if (form.getAssignToList() == null || form.getAssignToList().isEmpty()) {
			model.put("notAssigned", Boolean.TRUE);
		}
		return new ModelAndView("position/position");
	}

	@RequestMapping(value = "/position/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(@RequestParam(value = "position.id") final String id, final PositionForm form,
			final Map<String, Object> model, final HttpServletRequest request) {
		// The loaded position replaces the blank one from setupForm, so populateModel then leaves
		// this position out of positionList.
		final Position position = positionService.findById(id);
		form.setPosition(position);
		populateModel(model, request, form);
		model.put("action", "edit");
		return new ModelAndView("position/position", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/position/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(final PositionForm form, final Errors errors, final HttpServletRequest request,
			final Map<String, Object> model) {
		validate(form, errors, request);
		if (!errors.hasErrors()) {
			positionService.save(form.getPosition());
			model.put("success", true);
		}

		// ---- populateModel

		populateModel(model, request, form);
		if (form.getAssignToList() == null || form.getAssignToList().isEmpty()) {
			model.put("notAssigned", Boolean.TRUE);
		}
		return new ModelAndView("position/position", model);
	}

	/**
	 * Wrapper Around validation
	 */

	private void validate(final PositionForm form, final Errors errors, final HttpServletRequest request) {

		// The request context is used only to localize the field label passed as an argument to
		// the empty-name message.
		final RequestContext requestContext = new RequestContext(request);

		// Character checks work on the request itself, so they run before any field checks.
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		// A name that is empty or only whitespace is rejected under errors.e3, with the localized
		// label as its argument.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "position.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.position.name") }, "no message");

		//
		// / START validation for dataGroups : each assigned person's dataGroups
		// are checked against the position's dataGroups, rejecting on mismatch

		final List<DataGroup> positionDataGroups = form.getPosition().getDataGroups();

		// The data group check runs only when the position has data groups; with none, any person
		// may be assigned.
		if (positionDataGroups != null && !positionDataGroups.isEmpty()) { // dataGroups
																			// exists

			final StringBuffer positionDataGroupIdsStr = new StringBuffer();
			// Ids are joined with a trailing space each, so groups g1 and g2 give "g1 g2 ".
			for (final DataGroup dataGroup : form.getPosition().getDataGroups()) {
				positionDataGroupIdsStr.append(dataGroup.getId()).append(" ");
			}
			if (form.getAssignToList() != null) {
				for (final Person assignTo : form.getAssignToList()) {
					// Each person is reloaded by id so the comparison uses the stored data groups,
					// not what was submitted.
					final Person assignToWithRef = personService.findById(assignTo.getId());
					// Persons the service cannot find, and persons with no data groups, skip the
					// check and are never rejected here.
					if (assignToWithRef != null && assignToWithRef.getDataGroups() != null
							&& !assignToWithRef.getDataGroups().isEmpty()) { // person's
																				// dataGroups
																				// exists
						final StringBuffer assignToDataGroupIdsStr = new StringBuffer();
						for (final DataGroup dataGroup : assignToWithRef.getDataGroups()) {
							assignToDataGroupIdsStr.append(dataGroup.getId()).append(" ");
						}
						// The position's and the person's space-separated id strings go to
						// stringListContains, and a false result counts as a mismatch.
						final boolean hasPermission = EclipseStringUtils.stringListContains(
								positionDataGroupIdsStr.toString(), assignToDataGroupIdsStr.toString());
						if (!hasPermission) {
							// A global error is added per mismatched person, naming them by the
							// submitted name; several persons give several errors.
							errors.reject("errors.e35", new String[] { assignTo.getName() }, "");
						}
					}
				}
			}
		}
		// / END validation for dataGroups

	}

	private void populateModel(final Map<String, Object> model, final HttpServletRequest request,
			final PositionForm form) {

		// positionList holds all positions except the one on the form, sorted by name.
		model.put("positionList", Position.sortByName(positionService.findAllExceptThis(form.getPosition(), false)));

		// System admins and data group managers are offered every data group, and anyone else only
		// the groups linked to their own user id.
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				|| (Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP"))) {

			model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));

		} else {

			model.put("dataGroupList", DataGroup.sortByName(personService.findDataGroups(Constants.getLoggedInUser()
					.getUserId())));
		}

	}

}
