/*
 * Spring MVC controller for administering person records, serving HTML pages and JSON endpoints
 * for the person list, the create and edit form, contact items, devices, bulk and single
 * messaging, renames, deletes and password changes. Each request binds into forms prepared by the
 * @ModelAttribute methods, and initBinder turns submitted ids into domain objects through editors.
 * Many handlers reload the stored person and continue only if the logged-in user holds
 * ROLE_SYSTEM_ADMIN or shares one of that person's data groups. Validation helpers add rejections
 * to the Errors object. JSON calls turn those rejections into ApiError lists, while page handlers
 * re-render the person view; several POST handlers finish by delegating to editGet.
 */
package au.com.priritra.bamboo.ui.controller.admin.person;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.BesService;
import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.DepartmentService;
import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.TitleService;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.BulkSend;
import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.api.admin.DataGridItems;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.api.admin.Licencees;
import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Picklist;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.admin.bes.BesSelectForm;
import au.com.priritra.bamboo.ui.controller.admin.user.UserForm;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ConsoleGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ConsoleGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.DepartmentEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.LicenceeEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.OfficeEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PersonEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PositionCollectionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.PositionEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.TitleEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.EmailValidator;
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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class PersonController {

	/**
	 * Values of the "action" request parameter; the params conditions on the edit.html mappings
	 * use them to route a POST to sendRegistrationEmail or sendRegistrationSMS instead of
	 * editPost.
	 */
	private static final String ACTION_SEND_REG_EMAIL = "send_reg_email";

	private static final String ACTION_SEND_REG_SMS = "send_reg_sms";

	/**
	 * Item type values compared against personItem.type in validatePersonItem, and for mobile also
	 * in isPersonHasMobile, to pick type-specific rules.
	 */
	private static final String TYPE_PHONE = "phone";

	private static final String TYPE_MOBILE = "mobile";

	private static final String TYPE_EMAIL = "email";

	private static final String TYPE_PIN = "pin";

	/**
	 * Used only by listApi. For searchField "lastName.json?page=3", substringBefore this separator
	 * yields the field "lastName".
	 */
	private static final String SEARCH_PARAM_SEPARATOR = ".json?";

	/**
	 * Used only by listApi. For the same "lastName.json?page=3", substringAfter this separator
	 * yields the page text "3".
	 */
	private static final String PAGE_PARAM_SEPARATOR = ".json?page=";
	
	/**
	 * Plain string body returned by JSON handlers when an operation completes without a validation
	 * error.
	 */
	private static final String JSON_SUCCESS = "success";

	/**
	 * Only deletePersonApi logs through this, when a delete throws.
	 */
	private static final Log LOG = LogFactory.getLog(PersonController.class);

	@Autowired
	private PersonService personService;

	@Autowired
	private TitleService titleService;

	@Autowired
	private DepartmentService departmentService;

	@Autowired
	private OfficeService officeService;

	@Autowired
	private LicenceeService licenceeService;

	@Autowired
	private PositionService positionService;

	/**
	 * Used through MessageSourceAccessor to resolve error codes into ApiError text. Labels passed
	 * as error arguments come from RequestContext instead.
	 */
	@Autowired
	private MessageSource messageSource;

	@Autowired
	private DataGroupService dataGroupService;

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private BesService besService;

	@Autowired
	private ReferenceDataService referenceDataService;

	/**
	 * Switches the login data group and refreshes a user's authentication after a password change.
	 */
	@Autowired
	private AuthService authService;

	@ModelAttribute("personForm")
	public PersonForm setupForm() {
		PersonForm form = new PersonForm();
		form.setPerson(new Person());
		form.setSearchCriteria(new SingleFieldSearchCriteria());
		return form;
	}

	@ModelAttribute("besSelectForm")
	public BesSelectForm setupBesSelectForm() {
		BesSelectForm form = new BesSelectForm();
		return form;
	}

	@ModelAttribute("bulkSendForm")
	public BulkSendForm setupBulkSendForm() {
		BulkSendForm form = new BulkSendForm();
		return form;
	}

	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(Person.class, "person", new PersonEditor(
				RequestContextUtils.getWebApplicationContext(request), PersonLogic.LOAD_TYPES.LOAD_ALL_REFS));
		binder.registerCustomEditor(Title.class, "person.title", new TitleEditor(RequestContextUtils
				.getWebApplicationContext(request)));
		binder.registerCustomEditor(Department.class, "person.department", new DepartmentEditor(
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Office.class, "person.office", new OfficeEditor(RequestContextUtils
				.getWebApplicationContext(request)));
		binder.registerCustomEditor(Position.class, new PositionEditor(RequestContextUtils
				.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "person.positions", new PositionCollectionEditor(List.class,
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(ConsoleGroup.class, new ConsoleGroupEditor(RequestContextUtils
				.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "person.consoleGroups", new ConsoleGroupCollectionEditor(List.class,
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(DataGroup.class, new DataGroupEditor(RequestContextUtils
				.getWebApplicationContext(request)));
		binder.registerCustomEditor(List.class, "person.dataGroups", new DataGroupCollectionEditor(List.class,
				RequestContextUtils.getWebApplicationContext(request)));
		binder.registerCustomEditor(Licencee.class, "licencee", new LicenceeEditor(RequestContextUtils
				.getWebApplicationContext(request)));
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/list.html", method = RequestMethod.GET)
	public ModelAndView list(final Map<String, Object> model, BulkSendForm form) {
		model.put("msgTypeList", referenceDataService.findByCategoryCode(CategoryCode.BULK_SEND));
		model.put("enablePushMessaging", configurationService.findGlobalConfiguration().isEnablePushMessaging());
		return new ModelAndView("person/list", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_MANAGE_DATA_GROUP', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/search.*", method = RequestMethod.POST)
	@ResponseBody
	public List<Picklist> searchApi(PersonForm form, HttpServletRequest request, HttpServletResponse response) {
		return personService.findByKeyword(form.getSearchCriteria());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/list.*", method = RequestMethod.GET)
	@ResponseBody
	public List<Person> listApi(PersonForm form, HttpServletRequest request, HttpServletResponse response) {

		// Defaults of page 1 and 20 rows apply when the parameters are absent or empty. A
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		int page = 1;

		SingleFieldSearchCriteria searchCriteria = form.getSearchCriteria();

		String searchFieldStr = request.getParameter("searchField");
		String pageStr = "";
		// When searchField is present, the page number comes only from the text after
		// ".json?page=" inside it, and the separate "page" parameter is ignored. If that marker is
		// missing, substringAfter returns "", so page stays 1, and substringBefore returns the
		// whole value as the field.
		if (StringUtils.isNotEmpty(searchFieldStr)) {
			String searchField = StringUtils.substringBefore(searchFieldStr, SEARCH_PARAM_SEPARATOR);
			searchCriteria.setSearchField(searchField);
			pageStr = StringUtils.substringAfter(searchFieldStr, PAGE_PARAM_SEPARATOR);
		} else {
			pageStr = request.getParameter("page");
		}

		if (StringUtils.isNotEmpty(pageStr)) {
			page = Integer.valueOf(pageStr);
		}

		int perPage = 20;

		String perPageStr = request.getParameter("per_page");
		if (StringUtils.isNotEmpty(perPageStr)) {
			perPage = Integer.valueOf(perPageStr);
		}

		// Start and end are zero-based and inclusive. For page 3 with per_page 20, startNo = 2 *
		// 20 = 40 and endNo = 40 + 20 - 1 = 59.
		int startNo = (page - 1) * perPage;
		searchCriteria.setStartNo(startNo);
		int endNo = startNo + perPage - 1;
		searchCriteria.setEndNo(endNo);

		// Sort field and direction are overwritten only when supplied, so otherwise the criteria
		// keep whatever defaults they were created with.
		String sortBy = request.getParameter("sortBy");
		if (StringUtils.isNotEmpty(sortBy)) {
			searchCriteria.setSortField(sortBy);
		}

		String sortDir = request.getParameter("sortDir");
		if (StringUtils.isNotEmpty(sortDir)) {
			searchCriteria.setSort(sortDir);
		}

		List<Person> persons = personService.findPersonListWithAction(searchCriteria).getItems();

		// getTotal is read after findPersonListWithAction, so the header shows the criteria as
		// that call left them, for example "items=40-59/137".
		response.setHeader("Content-Range", "items=" + searchCriteria.getStartNo() + "-" + searchCriteria.getEndNo()
				+ "/" + searchCriteria.getTotal());

		return persons;
	}

	@PreAuthorize("hasAnyRole('ROLE_MANAGE_DATA_GROUP', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/find-by-id.*", method = RequestMethod.GET)
	@ResponseBody
	public Person findPersonByIdApi(HttpServletRequest request, HttpServletResponse response) {
		String id = request.getParameter("id");
		return personService.findById(id, PersonLogic.LOAD_TYPES.LOAD_TITLE);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/list-devices.*", method = RequestMethod.GET)
	@ResponseBody
	public Licencees listDeviceApi(PersonForm form) {

		// The person is reloaded by id so the permission check uses stored data groups, not
		// anything submitted with the request.
		form.setPerson(personService.findById(form.getPerson().getId()));

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return null;
		}

		return licenceeService.findAll(form.getPerson().getId());

	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/list-bes-to-device.*", method = RequestMethod.GET)
	@ResponseBody
	public Object listDevBesApi(PersonForm form) {

		Person person = personService.findById(form.getPerson().getId());
		form.setPerson(person);

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return null;
		}

		List<Object> devices = new ArrayList<Object>();
		for (Licencee dev : licenceeService.findAll(form.getPerson().getId()).getItems()) {
			if ("blackberry".equals(dev.getClientType())) {
				final Bes besForDevice = besService.findByDevice(dev);
				// The final local copies let the anonymous class capture the loop's device and its
				// Bes.
				final Licencee deviceCopy = dev;
				// The anonymous object's public getters become the JSON fields deviceId, besId,
				// name, domain, ipAddress, port and encrypted. Port and encrypted are turned into
				// strings, for example 8443 becomes "8443".
				Object entry = new Object() {

					private Bes bes = besForDevice;
					private Licencee device = deviceCopy;

					public String getDeviceId() {
						return device.getDeviceId();
					}

					public String getBesId() {
						return bes.getId();
					}

					public String getName() {
						return bes.getName();
					}

					public String getDomain() {
						return bes.getDomain();
					}

					public String getIpAddress() {
						return bes.getIpAddress();
					}

					public String getPort() {
						return Integer.toString(bes.getPort());
					}

					public String getEncrypted() {
						return Boolean.toString(bes.getEncrypted()).toString();
					}

				};
				devices.add(entry);
			}
		}
		return new DataGridItems(devices);

	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/save-bes-to-device.*", method = RequestMethod.POST)
	@ResponseBody
	public Object saveBesToDeviceApi(BesSelectForm form, Errors errors, HttpServletRequest request) {

		Person person = personService.findById(form.getPersonId());

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(person.getDataGroups())) {
			return null;
		}

		Licencee device = licenceeService.findByDeviceId(form.getDeviceId());
		device.setBesId(form.getBesId());
		licenceeService.save(device);

		return JSON_SUCCESS;

	}

	@PreAuthorize("hasAnyRole('ROLE_SEND_MESSAGE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/bulk-send.*", method = RequestMethod.POST)
	@ResponseBody
	public Object bulkSendPost(BulkSendForm form, Errors errors, HttpServletRequest request) {
		final RequestContext requestContext = new RequestContext(request);
		if (form.getBulkSendList() == null || form.getBulkSendList().isEmpty()) {
			errors.reject("errors.e21", new String[] { requestContext.getMessage("admin.person.person") }, "");
			return getErrorResponseEntity(errors);
		} else {
			if (StringUtils.isEmpty(form.getMsgType())) {
				errors.reject("errors.e21", new String[] { requestContext.getMessage("admin.person.messageType") }, "");
				return getErrorResponseEntity(errors);
			} else if ((StringUtils.equals(BulkSend.SEND_MESSAGE.name(), form.getMsgType()) || StringUtils.equals(
					BulkSend.SEND_SMS.name(), form.getMsgType()))
					&& StringUtils.isEmpty(form.getMessage())) {
				errors.reject("errors.e3", new String[] { requestContext.getMessage("admin.person.message") }, "");
				return getErrorResponseEntity(errors);
			} else {
				// Converts the validated type string into the BulkSend constant used by the
				// service.
				BulkSend msgType = BulkSend.valueOf(BulkSend.class, form.getMsgType());
				try {
					final PersonService.BulkSendResult result = personService.sendBulkMessages(
							form.getBulkSendList(), msgType, form.getMessage());
					// A queued result reports only the number of persons targeted. Otherwise a
					// zero send count gives the "no valid devices" message, and any other count
					// reports sent and targeted, for example 5 messages to 3 persons.
					if (result.isQueued()) {
						return requestContext.getMessage("admin.person.bulkSendMessagesQueued",
								new Object[] { result.getNumPersonsTargeted() }, "Messages queued.");
					} else {
						if (result.getNumMessagesSentOrQueued() == 0) {
							return requestContext.getMessage("admin.person.bulkSendNoValidDevices");
						}
						return requestContext.getMessage("admin.person.bulkSendMessagesSent", new Object[] {
								result.getNumMessagesSentOrQueued(), result.getNumPersonsTargeted() }, "Messages sent.");
					}
				} catch (Exception e) {
					errors.reject("errors.e56", new String[] { e.getMessage() }, "Unknown error");
					return getErrorResponseEntity(errors);
				}
			}
		}

	}

	/**
	 * Resolves each error's code and arguments through the message source into an ApiError and
	 * wraps the list with HTTP 404. Field rejections made without arguments pass null arguments to
	 * getMessage.
	 */
	private ResponseEntity<List<ApiError>> getErrorResponseEntity(Errors errors) {
		MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
		List<ApiError> errList = new ArrayList<ApiError>();
		for (ObjectError oe : errors.getAllErrors()) {
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
			errList.add(apiError);
		}
		ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
				HttpStatus.NOT_FOUND);
		return responseEntity;
	}

	@PreAuthorize("hasAnyRole('ROLE_SEND_MESSAGE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/send-sms.*", method = RequestMethod.POST)
	@ResponseBody
	public Object sendSms(PersonForm form, Errors errors, HttpServletRequest request) {

		if (StringUtils.isEmpty(form.getMessage())) {
			final RequestContext requestContext = new RequestContext(request);
			errors.reject("errors.e3", new String[] { requestContext.getMessage("admin.person.message") }, "");
			return getErrorResponseEntity(errors);
		}

		List<String> personIds = new ArrayList<String>();
		personIds.add(form.getPersonId());

		try {
			personService.sendBulkMessages(personIds, BulkSend.SEND_SMS, form.getMessage());
			return JSON_SUCCESS;
		} catch (Exception e) {
			errors.reject("errors.e56", new String[] { e.getMessage() }, "Unknown error");
			return getErrorResponseEntity(errors);
		}

	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/revoke-device.*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void revokeDeviceApi(PersonForm form) {
		form.setPerson(personService.findById(form.getLicencee().getPersonId()));
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return;
		}
		licenceeService.revokeDevice(form.getLicencee());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/reinstate-device.*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void reinstateDeviceApi(PersonForm form) {
		form.setPerson(personService.findById(form.getLicencee().getPersonId()));
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return;
		}
		licenceeService.reinstateDevice(form.getLicencee());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/delete-device.*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void deleteDeviceApi(PersonForm form) {
		form.setPerson(personService.findById(form.getLicencee().getPersonId()));
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return;
		}
		licenceeService.delete(form.getLicencee());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/change-login-data-group.*", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	public void changeLoginDataGroupApi(HttpServletRequest request) {

		String dataGroupId = StringUtils.trimToEmpty(request.getParameter("dataGroupId"));
		authService.changeLoginDataGroup(dataGroupId);

	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/enable-locate-my-team.*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void enableLocateMyTeamApi(PersonForm form) {
		form.setPerson(personService.findById(form.getLicencee().getPersonId()));
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return;
		}
		licenceeService.enableLocateMyTeamOnDevice(form.getLicencee());
	}

	@PreAuthorize("hasAnyRole('ROLE_LOCATE_MY_TEAM', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/disable-locate-my-team.*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void disableLocateMyTeamApi(PersonForm form) {
		form.setPerson(personService.findById(form.getLicencee().getPersonId()));
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return;
		}
		licenceeService.disableLocateMyTeamOnDevice(form.getLicencee());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/list-items.*", method = RequestMethod.GET)
	@ResponseBody
	public Items listItemsApi(PersonForm form) {
		form.setPerson(personService.findById(form.getPerson().getId()));
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return null;
		}
		return personService.findAllItemsById(form.getPerson().getId());
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/save-item.*", method = RequestMethod.POST)
	@ResponseBody
	public Object saveItemApi(PersonForm form, Errors errors, HttpServletRequest request) {
		form.setPerson(personService.findById(form.getPerson().getId()));

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(form.getPerson().getDataGroups())) {
			return null;
		}

		validatePersonItem(form, errors, request);

		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			// Items saved through this endpoint are flagged as manual entries before they are
			// stored under the person's id.
			form.getPersonItem().setManualEntry(true);
			personService.save(form.getPerson().getId(), form.getPersonItem());
			return JSON_SUCCESS;
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/delete-item.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteItemApi(PersonForm form, Errors errors, HttpServletRequest request) {

		if (personService.hasWeakReferences(form.getPersonItem().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			personService.delete(form.getPersonItem());
			return JSON_SUCCESS;
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deletePersonApi(PersonForm form, Errors errors, HttpServletRequest request) {

		try {
			if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
					&& !Constants.getLoggedInUser().isUserInDataGroup(personService.findById(form.getPerson().getId()).getDataGroups())) {
				return new ResponseEntity(HttpStatus.FORBIDDEN);
			}
			personService.delete(form.getPerson());
			return JSON_SUCCESS;
		} catch (Exception ex) {
			LOG.error(ex);

			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e34"));
			errList.add(apiError);
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.INTERNAL_SERVER_ERROR);
			return responseEntity;
		}

	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renameApi(final PersonForm form, Errors errors, HttpServletRequest request) {

		Person storedPerson = personService.findById(form.getFromPersonId());
		if (storedPerson == null) {
			return null;
		}
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(storedPerson.getDataGroups())) {
			return null;
		}

		validatePersonName(form, errors, request);

		if (errors.hasErrors()) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			for (ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
					HttpStatus.NOT_FOUND);
			return responseEntity;
		} else {
			personService.rename(form.getFromPersonId(), form.getPerson());
			return JSON_SUCCESS;
		}
	}

	/**
	 * Validation for create and edit. It checks invalid characters across the request, required
	 * first name, last name and email, and data groups, which are required unless the user is a
	 * system administrator. It also checks email format and ownership, and that each chosen
	 * position fits the person's data groups. All failures accumulate, so several errors can be
	 * reported together.
	 */
	private void validatePerson(PersonForm form, Errors errors, HttpServletRequest request) {
		final RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.firstName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.firstName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.lastName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.lastName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.email", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.email") }, "no message");

		if ((form.getPerson().getDataGroups() == null || form.getPerson().getDataGroups().isEmpty())
				&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			errors.rejectValue("person.dataGroups", "errors.e1", new String[] { requestContext
					.getMessage("admin.person.dataGroups") }, "no message");
		}

		String email = form.getPerson().getEmail();
		if (StringUtils.isNotEmpty(email)) {
			if (EmailValidator.getInstance().isValid(email)) {
				// A valid email that already belongs to a different person id is rejected with
				// "errors.e12". If the email is free, or belongs to this same person, the
				// changed-email check below runs.
				Person person = personService.findByEmail(email);
				if (StringUtils.isNotEmpty(email) && person != null
						&& !StringUtils.equals(person.getId(), form.getPerson().getId())) {
					errors.rejectValue("person.email", "errors.e12");
				} else {
					Person orgPerson = personService.findById(form.getPerson().getId());
					// Existing person
					if (orgPerson != null && !email.equalsIgnoreCase(orgPerson.getEmail())) {
						// Email has changed
						List<Licencee> devices = licenceeService.findPersonDevices(orgPerson.getId());
						if (devices != null && !devices.isEmpty()) {
							errors.rejectValue("person.email", "errors.e32");
						}
					}
				}
			} else {
				errors.rejectValue("person.email", "errors.e16");
			}
		}

		// Each position is reloaded to get its data group ids, and
		// EclipseStringUtils.stringListContains compares them with the person's data group id
		// string. Each position that fails adds a global "errors.e37" error naming that position.
		if (form.getPerson().getPositions() != null && !form.getPerson().getPositions().isEmpty()) {
			for (Position position : form.getPerson().getPositions()) {
				Position positionWithRef = positionService.findById(position.getId());
				String positionDataGroupIdsStr = positionWithRef.getDataGroupIds();
				String personDataGroupIdsStr = form.getPerson().getDataGroupIds();
				boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr,
						personDataGroupIdsStr);
				if (!hasPermission) {
					errors.reject("errors.e37", new String[] { positionWithRef.getName() }, "");
				}
			}
		}
	}

	/**
	 * Only names are required here; unlike validatePerson there is no invalid-character, email or
	 * data group check.
	 */
	private void validatePersonName(PersonForm form, Errors errors, HttpServletRequest request) {
		final RequestContext requestContext = new RequestContext(request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.firstName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.firstName") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "person.lastName", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.lastName") }, "no message");
	}

	/**
	 * The name, type and value of an item are always required. The extra rules depend on the
	 * exact, case-sensitive type, and unknown types get only the required checks.
	 */
	private void validatePersonItem(PersonForm form, Errors errors, HttpServletRequest request) {
		final RequestContext requestContext = new RequestContext(request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "personItem.name", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.item.name") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "personItem.type", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.item.type") }, "no message");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "personItem.value", "errors.e3",
				new String[] { requestContext.getMessage("admin.person.item.value") }, "no message");

		if (TYPE_EMAIL.equals(form.getPersonItem().getType())) {
			if (!EmailValidator.getInstance().isValid(form.getPersonItem().getValue())) {
				errors.rejectValue("personItem.value", "errors.e16");
			}
		} else if (TYPE_PHONE.equals(form.getPersonItem().getType())) {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "personItem.idd", "errors.e1",
					new String[] { requestContext.getMessage("admin.person.item.idd") }, "no message");
			if (StringUtils.isNotEmpty(form.getPersonItem().getIdd())
					&& !StringUtils.startsWith(form.getPersonItem().getValue(), form.getPersonItem().getIdd())) {
				errors.rejectValue("personItem.value", "errors.e23", new String[] { form.getPersonItem().getIdd() },
						"no message");
			}
			if (!EclipseStringUtils.isValidChar(form.getPersonItem().getValue(), new char[] { '0', '1', '2', '3', '4',
					'5', '6', '7', '8', '9', ' ', '+' })) {
				errors.rejectValue("personItem.value", "errors.e17");
			}
		} else if (TYPE_MOBILE.equals(form.getPersonItem().getType())) {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "personItem.idd", "errors.e1",
					new String[] { requestContext.getMessage("admin.person.item.idd") }, "no message");
			if (StringUtils.isNotEmpty(form.getPersonItem().getIdd())
					&& !StringUtils.startsWith(form.getPersonItem().getValue(), form.getPersonItem().getIdd())) {
				errors.rejectValue("personItem.value", "errors.e23", new String[] { form.getPersonItem().getIdd() },
						"no message");
			}
			if (!EclipseStringUtils.isValidChar(form.getPersonItem().getValue(), new char[] { '0', '1', '2', '3', '4',
					'5', '6', '7', '8', '9', ' ', '+' })) {
				errors.rejectValue("personItem.value", "errors.e18");
			}
		} else if (TYPE_PIN.equals(form.getPersonItem().getType())) {
			// A PIN must be exactly 8 hexadecimal characters in either case, and both failures use
			// "errors.e19". "1A2b3C4d" passes, while "1234567" fails on length. A null value has
			// length 0, so it fails here as well as in the required check.
			if (StringUtils.length(form.getPersonItem().getValue()) != 8) {
				errors.rejectValue("personItem.value", "errors.e19");
			} else if (!EclipseStringUtils.isValidChar(
					form.getPersonItem().getValue(),
					new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'a',
							'b', 'c', 'd', 'e', 'f' })) {
				errors.rejectValue("personItem.value", "errors.e19");
			}
		}

	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(PersonForm form, Map<String, Object> model, HttpServletRequest request) {
		String defaultBundleId = configurationService.findGlobalConfiguration().getDefaultBundleId();
		form.getPerson().setBundleId(defaultBundleId);
		model.put("action", "create");
		model.put("defaultBundleId", defaultBundleId);
		populateModel(model, request, form);
		return new ModelAndView("person/person", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(final PersonForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		validatePerson(form, errors, request);
		if (!errors.hasErrors()) {
			Person person = form.getPerson();
			person.setPasswordReset(false);
			personService.savePersonWithPositionsAndDataGroups(person);
			model.put("success", true);
		}
		populateModel(model, request, form);
		return new ModelAndView("person/person");
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_READ', 'ROLE_WRITE')")
	@RequestMapping(value = "/person/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(@RequestParam("person.id") final String id, final PersonForm form, Errors errors,
			Map<String, Object> model, HttpServletRequest request) {
		Person person = personService.findById(id);
		if (person == null) {
			return new ModelAndView("static/record_not_found");
		}
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(person.getDataGroups())) {
			return new ModelAndView("static/access_denied");
		}
		form.setPerson(person);
		model.put("enablePushMessaging", configurationService.findGlobalConfiguration().isEnablePushMessaging());
		model.put("action", "edit");
		// The button flags come from the person's devices (any notification token) and items (any
		// mobile-type item).
		model.put("enableMessageButton", isPersonRegisteredForNotification(id));
		model.put("enableSmsButton", isPersonHasMobile(id));
		populateModel(model, request, form);
		return new ModelAndView("person/person", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(PersonForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		Person storedPerson = personService.findById(form.getPerson().getId());
		if (storedPerson == null) {
			return new ModelAndView("static/record_not_found");
		}
		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(storedPerson.getDataGroups())) {
			return new ModelAndView("static/access_denied");
		}
		validatePerson(form, errors, request);
		if (!errors.hasErrors()) {
			Person person = form.getPerson();
			personService.savePersonWithPositionsAndDataGroups(person);
			model.put("success", true);
		}
		model.put("enableMessageButton", isPersonRegisteredForNotification(form.getPerson().getId()));
		populateModel(model, request, form);
		return new ModelAndView("person/person", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/edit.html", method = RequestMethod.POST, params = "action=" + ACTION_SEND_REG_EMAIL)
	public ModelAndView sendRegistrationEmail(PersonForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		personService.sendRegistrationEmail(form.getPerson().getId());
		model.put("emailSuccess", true);
		return editGet(form.getPerson().getId(), form, errors, model, request);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/person/edit.html", method = RequestMethod.POST, params = "action=" + ACTION_SEND_REG_SMS)
	public ModelAndView sendRegistrationSMS(PersonForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// A failure is recorded as an "errors.e56" global error with smsSuccess false. The same
		// Errors object then goes into editGet, so the page shows it.
		try {
			personService.sendRegistrationSMS(form.getPerson().getId());
			model.put("smsSuccess", true);
		} catch (Exception e) {
			errors.reject("errors.e56", new String[] { e.getMessage() }, "Unknown error");
			model.put("smsSuccess", false);
		}
		return editGet(form.getPerson().getId(), form, errors, model, request);
	}

	/**
	 * True as soon as one of the person's devices has a non-empty notification token; false when
	 * the person has no devices.
	 */
	private Boolean isPersonRegisteredForNotification(String personId) {
		boolean notify = false;
		List<Licencee> list = licenceeService.findAll(personId).getItems();
		if (list != null && !list.isEmpty()) {
			for (Licencee licencee : list) {
				if (StringUtils.isNotEmpty(licencee.getNotificationToken())) {
					notify = true;
					break;
				}
			}
		}
		return notify;
	}

	/**
	 * Item types are compared here ignoring case, unlike the exact match in validatePersonItem, so
	 * "Mobile" also counts.
	 */
	private Boolean isPersonHasMobile(String personId) {
		boolean hasMobile = false;
		Items items = personService.findAllItemsById(personId);
		for (Item item : items.getItems()) {
			if (TYPE_MOBILE.equalsIgnoreCase(item.getType())) {
				hasMobile = true;
				break;
			}
		}
		return hasMobile;
	}

	/**
	 * Adds the reference lists the person form needs. System administrators and users with
	 * ROLE_MANAGE_DATA_GROUP get every data group. Other users get only their own groups, looked
	 * up by id, with ids that find nothing skipped. When the user's data group ids are null, no
	 * dataGroupList entry is added.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, PersonForm form) {
		model.put("titleList", titleService.findAll());
		model.put("departmentList", departmentService.findAll());
		model.put("officeList", officeService.findAll());
		model.put("positionList", Position.sortByName(positionService.findAll(false)));
		model.put("besList", besService.findAll());
		model.put("configuration", configurationService.findGlobalConfiguration());
		model.put("iddList", referenceDataService.findByCategoryCode(CategoryCode.IDD));
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				|| Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
			model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
		} else {
			List<DataGroup> dataGroups = new ArrayList<DataGroup>();
			if (Constants.getLoggedInUser().getDataGroupIds() != null) {
				for (String dataGroupId : Constants.getLoggedInUser().getDataGroupIds()) {
					DataGroup dataGroup = dataGroupService.findById(dataGroupId);
					if (dataGroup != null) {
						dataGroups.add(dataGroup);
					}
				}
				model.put("dataGroupList", DataGroup.sortByName(dataGroups));
			}
		}
	}

	@RequestMapping(value = "/person/edit-password.html", method = RequestMethod.GET)
	public ModelAndView editPasswordGet(UserForm form) {
		return new ModelAndView("person/user_password");
	}

	@RequestMapping(value = "/person/edit-password.html", method = RequestMethod.POST)
	public ModelAndView editPasswordPost(UserForm form, Errors errors, HttpServletRequest request,
			Map<String, Object> model) {
		// After validation, the reset flag is cleared and the user's authentication refreshed
		// before the LDAP change runs. A result other than SUCCESS is mapped to an error code on
		// newPassword, and the view is shown again either way.
		validateUserPassword(form, errors, request);
		if (!errors.hasErrors()) {
			form.getPerson().setPasswordReset(false);
			authService.refreshUserAuth(form.getPerson());
			LdapUtils.LdapResult ldapResult = personService.changePassword(form.getPerson().getUsername(),
					form.getCurrentPassword(), form.getNewPassword());
			if (LdapUtils.LdapResult.SUCCESS.equals(ldapResult)) {
				model.put("success", true);
			} else {
				errors.rejectValue("newPassword", LdapUtils.getLdapErrorMessage(ldapResult));
			}
		}
		return new ModelAndView("person/user_password", model);
	}

	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN', 'ROLE_READ', 'ROLE_WRITE')")
	@RequestMapping(value = "/person/remove-from-xmpp.html", method = RequestMethod.GET)
	public ModelAndView removeUserFromXMPPGet(@RequestParam("person.id") final String id, PersonForm form, Errors errors,
			HttpServletRequest request, Map<String, Object> model) {

		Person person = personService.findById(id);
		if (person == null) {
			return new ModelAndView("static/record_not_found");
		}

		if (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				&& !Constants.getLoggedInUser().isUserInDataGroup(person.getDataGroups())) {
			return new ModelAndView("static/access_denied");
		}

		personService.removeUserFromXMPP(person);
		model.put("removeFromXMPPSuccess", true);

		return editGet(id, form, errors, model, request);
	}

	/**
	 * When the current password is empty, only that error is reported and the new-password fields
	 * are not checked. Otherwise both new fields are required, and a mismatch adds "errors.e10"
	 * only when both are non-empty. For example, an empty current password with new "a" and verify
	 * "b" yields just the current-password error.
	 */
	private void validateUserPassword(UserForm form, Errors errors, HttpServletRequest request) {
		final RequestContext requestContext = new RequestContext(request);
		if (StringUtils.isEmpty(form.getCurrentPassword())) {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "currentPassword", "errors.e3",
					new String[] { requestContext.getMessage("admin.person.currentPassword") }, "no message");
		} else {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "newPassword", "errors.e3",
					new String[] { requestContext.getMessage("admin.person.newPassword") }, "no message");
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "verifyNewPassword", "errors.e3",
					new String[] { requestContext.getMessage("admin.person.verifyNewPassword") }, "no message");
			if (StringUtils.isNotEmpty(form.getNewPassword())
					&& StringUtils.isNotEmpty(form.getVerifyNewPassword())
					&& !StringUtils.equals(form.getNewPassword(), form.getVerifyNewPassword())) {
				errors.rejectValue("newPassword", "errors.e10");
			}
		}
	}


}
