/*
 * Serves the admin list page and JSON endpoints for alert-button records: a paged list, reading
 * and adding notes, changing a status, messaging a person and an Excel export. Each POST handler
 * runs its private validator into the bound Errors first. If anything is rejected, it turns every
 * error into a localized ApiError and returns that list with HTTP 404. Otherwise it calls a
 * service and returns the string "success". The @ModelAttribute factories put fresh form objects
 * into the model before every handler runs.
 */
package au.com.priritra.bamboo.ui.controller.admin.myalertbutton;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.MyAlertButtonService;
import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;

/**
 * The expression guards every handler in the class: the caller needs the license role and the
 * module role, plus either the alert-button role or system admin.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_HAS_MODULE_MY_ALERT_BUTTON') and (hasRole('ROLE_MY_ALERT_BUTTON') or hasRole('ROLE_SYSTEM_ADMIN'))")
public class MyAlertButtonController {

    /**
     * Marker inside a combined searchField value; the text before it is taken as the search term.
     */
    private static final String SEARCH_PARAM_SEPARATOR = ".json?";

    /**
     * Marker inside a combined searchField value; the text after it is read as the page number.
     */
    private static final String PAGE_PARAM_SEPARATOR = ".json?page=";

    private static final String JSON_SUCCESS = "success";

    /**
     * Limit enforced by validateStatusForm, and also passed as the second argument of its length
     * error message.
     */
    private static final int MY_ALERT_BUTTON_STATUS_MAX_LENGTH = 12;

    @Autowired
    private MyAlertButtonService myAlertButtonService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private MessageSource messageSource;

    /**
     * The default model name Spring gives a MyAlertButtonForm parameter is "myAlertButtonForm".
     * Handlers taking that type therefore receive this instance, already holding a non-null search
     * criteria, which listApi and exportListCsv rely on.
     */
    @ModelAttribute("myAlertButtonForm")
    public MyAlertButtonForm setupForm() {
        final MyAlertButtonForm form = new MyAlertButtonForm();
        form.setMyAlertButtonRecords(new ArrayList<MyAlertButton>());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    /**
     * Matches the default name of addNoteApi's MyAlertNoteForm parameter, so that handler binds
     * onto this empty form.
     */
    @ModelAttribute("myAlertNoteForm")
    public MyAlertNoteForm setupMyAlertNoteForm() {
        final MyAlertNoteForm form = new MyAlertNoteForm();
        return form;
    }

    /**
     * Exposes a fresh status form on each request under the name "myAlertNoteStatusForm".
     */
    @ModelAttribute("myAlertNoteStatusForm")
    public MyAlertButtonStatusForm setupMyAlertButtonStatusForm() {
        final MyAlertButtonStatusForm form = new MyAlertButtonStatusForm();
        return form;
    }

    /**
     * Renders the "myalertbutton/list" view with all records from the service and the global
     * push-messaging flag.
     */
    @RequestMapping(value = "/my-alert-button/list.html", method = RequestMethod.GET)
    ModelAndView listMyAlertButtons(final Map<String, Object> model, final MyAlertButtonForm myAlertButtonForm) {
        model.put("myAlertRecords", this.myAlertButtonService.findMyAlertButtonRecords());
        model.put("enablePushMessaging",  this.configurationService.findGlobalConfiguration().isEnablePushMessaging());
        return new ModelAndView("myalertbutton/list", model);
    }

    /**
     * The page number comes from a combined searchField value when one is sent; only otherwise is
     * it read from the "page" parameter. For searchField "fire.json?page=3", the term is "fire"
     * and the page is 3. If searchField has no page marker, the page stays 1 even when "page" is
     * sent. A non-numeric page or per_page makes Integer.valueOf throw NumberFormatException.
     */
    @RequestMapping(value = "/my-alert-button" + "/api/list" + ".*", method = RequestMethod.GET)
    public @ResponseBody
    List<MyAlertButton> listApi(final MyAlertButtonForm form, final HttpServletRequest request, final HttpServletResponse response) {
        int page = 1;
        final SingleFieldSearchCriteria searchCriteria = form.getSearchCriteria();
        final String searchFieldStr = request.getParameter("searchField");
        String pageStr = "";

        if (StringUtils.isNotEmpty(searchFieldStr)) {
            final String searchField = StringUtils.substringBefore(searchFieldStr, SEARCH_PARAM_SEPARATOR);
            searchCriteria.setSearchField(searchField);
            pageStr = StringUtils.substringAfter(searchFieldStr, PAGE_PARAM_SEPARATOR);
        } else {
            pageStr = request.getParameter("page");
        }

        if (StringUtils.isNotEmpty(pageStr)) {
            page = Integer.valueOf(pageStr).intValue();
        }

        int perPage = 20;
        final String perPageStr = request.getParameter("per_page");
        if (StringUtils.isNotEmpty(perPageStr)) {
            perPage = Integer.valueOf(perPageStr).intValue();
        }
        // Inclusive zero-based range: page 3 at the default 20 per page gives startNo (3-1)*20 =
        // 40 and endNo 40+20-1 = 59.
        final int startNo = ((page - 1) * perPage);
        searchCriteria.setStartNo(startNo);
        final int endNo = startNo + perPage - 1;
        searchCriteria.setEndNo(endNo);

        // get any sorting fields
        final String sortBy = request.getParameter("sortBy");
        // Sorting is optional; when a parameter is absent, the criteria keep the sort settings
        // they already had.
        if (StringUtils.isNotEmpty(sortBy)) {
            searchCriteria.setSortField(sortBy);
        }
        final String sortDir = request.getParameter("sortDir");
        if (StringUtils.isNotEmpty(sortDir)) {
            searchCriteria.setSort(sortDir);
        }

        final List<MyAlertButton> myAlertButtons = this.myAlertButtonService.findMyAlertButtonListWithAction(searchCriteria).getItems();
        // The header is built after the search so it reports whatever total the search left on the
        // criteria, for example "items=40-59/137".
        response.setHeader("Content-Range", "items=" + searchCriteria.getStartNo() + "-" + searchCriteria.getEndNo() + "/" + searchCriteria.getTotal());
        return myAlertButtons;
    }

    @RequestMapping(value = "/my-alert-button" + "/api/notes" + ".*", method = RequestMethod.GET)
    public @ResponseBody
    List<MyAlertNote> listNotesAPI(final HttpServletRequest request, final HttpServletResponse response) {
        // A missing or blank id gives a null body without querying the service; otherwise that
        // record's notes are returned as JSON.
        final String mabId = StringUtils.trimToEmpty(request.getParameter("myalertbutton.id"));
        if (mabId == null || mabId.isEmpty()) {
            return null;
        }

        final List<MyAlertNote> myAlertNotes = this.myAlertButtonService.findMyAlertButtonNotesByMABId(mabId).getNotes();
        return myAlertNotes;
    }

    /**
     * The Errors parameter must stay directly after the form parameter, because Spring pairs it
     * with the model attribute that precedes it.
     */
    @RequestMapping(value = "/my-alert-button" + "/api/notes" + ".*", method = RequestMethod.POST)
    public @ResponseBody
    Object addNoteApi(final MyAlertNoteForm form, final Errors errors, final HttpServletRequest request) {
        this.validateMyAlertNoteForm(form, errors, request);
        if (errors.hasErrors()) {
            // Each error code is resolved through the message source with its arguments, so a code
            // such as errors.e3 becomes readable text with the field label filled in.
            final MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            final List<ApiError> errList = new ArrayList<ApiError>();
            for (final ObjectError oe : errors.getAllErrors()) {
                final ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            final ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        final MyAlertNote newNote = form.getMyAlertNote();
        // The note and the record id are passed to the service exactly as bound from the request.
        this.myAlertButtonService.save(form.getMyAlertButtonId(), newNote);
        return JSON_SUCCESS;
    }

    /**
     * Only after validateStatusForm passes is the record loaded by id, given the new status and
     * written back through updateStatus.
     */
    @RequestMapping(value = "/my-alert-button" + "/api/status" + ".*", method = RequestMethod.POST)
    public @ResponseBody
    Object updateMABStatus(final MyAlertButtonStatusForm form, final Errors errors, final HttpServletRequest request) {
        this.validateStatusForm(form, errors, request);
        if (errors.hasErrors()) {
            final MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            final List<ApiError> errList = new ArrayList<ApiError>();
            for (final ObjectError oe : errors.getAllErrors()) {
                final ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            final ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        final MyAlertButton mab = this.myAlertButtonService.findMyAlertButtonById(form.getMyAlertButtonId());
        mab.setStatus(form.getStatus());
        this.myAlertButtonService.updateStatus(mab);
        return JSON_SUCCESS;
    }

    /**
     * Once the message is found non-blank, the text is sent to the person named by personId
     * through the notification service.
     */
    @RequestMapping(value = "/my-alert-button" + "/api/send-message" + ".*", method = RequestMethod.POST)
    public @ResponseBody
    Object sendMessageToUser(final MyAlertButtonMessageForm form, final Errors errors, final HttpServletRequest request) {
        this.validateMessageForm(form, errors, request);
        if (errors.hasErrors()) {
            final MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            final List<ApiError> errList = new ArrayList<ApiError>();
            for (final ObjectError oe : errors.getAllErrors()) {
                final ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            final ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        this.notificationService.broadcastMessageToPerson(form.getPersonId(), form.getMessage());

        return JSON_SUCCESS;
    }

    /**
     * Fetches no data itself. It only sets the search term and the full range on the bound form's
     * criteria, then names the "myAlertButtonExcelView" view, which receives the model holding
     * that form. Unlike listApi, any page marker inside searchField is dropped.
     */
    @RequestMapping(value = "/my-alert-button" + "/api/export.xls", method = RequestMethod.GET)
    public ModelAndView exportListCsv(final MyAlertButtonForm form, final HttpServletRequest request, final Map<String, Object> model) {

        final SingleFieldSearchCriteria searchCriteria = form.getSearchCriteria();
        final String searchFieldStr = request.getParameter("searchField");

        if (StringUtils.isNotEmpty(searchFieldStr)) {
            final String searchField = StringUtils.substringBefore(searchFieldStr, SEARCH_PARAM_SEPARATOR);
            searchCriteria.setSearchField(searchField);
        }

        // get all result set, not limited by paging params
        searchCriteria.setStartNo(0);
        searchCriteria.setEndNo(-1);

        return new ModelAndView("myAlertButtonExcelView", model);
    }

    /**
     * Labels are looked up in the request's locale through RequestContext. The two checks are
     * independent. A null or blank status gets "errors.e3". A status longer than 12 characters
     * gets "errors.e41" with the label and "12" as arguments. A 13-space status fails both.
     */
    private void validateStatusForm(final MyAlertButtonStatusForm form, final Errors errors, final HttpServletRequest request) {
        final RequestContext requestContext = new RequestContext(request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "status", "errors.e3",
                new String[] {
                    requestContext.getMessage("myAlertButton.status")
                }, "no message");
        if (form.getStatus() != null && form.getStatus().length() > MY_ALERT_BUTTON_STATUS_MAX_LENGTH) {
            errors.rejectValue("status", "errors.e41",
                    new String[] {
                            requestContext.getMessage("myAlertButton.status"), Integer.toString(MY_ALERT_BUTTON_STATUS_MAX_LENGTH)
                    }, "no message");
        }
    }

    /**
     * Rejects a null or blank message with "errors.e3", using the "myAlertButton.message" label as
     * its argument.
     */
    private void validateMessageForm(final MyAlertButtonMessageForm form, final Errors errors, final HttpServletRequest request) {
        final RequestContext requestContext = new RequestContext(request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "message", "errors.e3",
                new String[] {
                    requestContext.getMessage("myAlertButton.message")
                }, "no message");
    }

    /**
     * Checks the note text through the nested path "myAlertNote.note" and reuses the message label
     * as the error argument.
     */
    private void validateMyAlertNoteForm(final MyAlertNoteForm form, final Errors errors, final HttpServletRequest request) {
        final RequestContext requestContext = new RequestContext(request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "myAlertNote.note", "errors.e3",
                new String[] {
                    requestContext.getMessage("myAlertButton.message")
                }, "no message");
    }
}
