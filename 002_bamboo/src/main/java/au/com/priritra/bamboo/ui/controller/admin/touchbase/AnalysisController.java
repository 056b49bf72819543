/*
 * Serves the analysis screen for one touch-base response and the JSON endpoints behind it. The
 * page handler loads a response and its parent touch base. The endpoints list that response's
 * replies a page at a time, change one reply's status, send an SMS to one person, and run bulk
 * actions over a list of replies. Each write endpoint checks its bound form first. If a check
 * fails, it returns the resolved error messages with a 404 status instead of calling the service.
 * Otherwise it returns the plain string "success".
 */
package au.com.priritra.bamboo.ui.controller.admin.touchbase;

import au.com.priritra.bamboo.business.TouchBaseService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.admin.myalertbutton.MyAlertButtonForm;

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

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_HAS_MODULE_TOUCH_BASE') and "
		+ "(hasRole('ROLE_TOUCH_BASE') or hasRole('ROLE_SYSTEM_ADMIN'))")
public class AnalysisController {

	private static final String SEARCH_PARAM_SEPARATOR = ".json?";
	private static final String PAGE_PARAM_SEPARATOR = ".json?page=";
	private static final String JSON_SUCCESS = "success";
	/**
	 * Longest status text accepted: 12 characters pass validation and 13 are rejected.
	 */
	private static final int TOUCH_BASE_RESPONSE_REPLY_STATUS_MAX_LENGTH = 12;
	/**
	 * Values of the bulk form's action field; each one selects a different service call in
	 * bulkSendPost.
	 */
	private static final String BULK_UPDATE_STATUS = "updateStatus";
	private static final String SEND_NEW_SMS_MESSAGE = "newSMSMessage";
	private static final String RESEND_ORIGINAL_SMS = "resendOriginalSMS";
	
	@Autowired
	private TouchBaseService touchBaseService;
	
	@Autowired
    private MessageSource messageSource;
	
	/**
	 * Each of the three model attributes below creates an empty form for every request, so views
	 * can bind to it and POST handlers start from a fresh instance.
	 */
	@ModelAttribute("responseReplyStatusForm")
	public ResponseReplyStatusForm setupResponseReplyStatusForm() {
		return new ResponseReplyStatusForm();
	}
	
	@ModelAttribute("sendReponseReplySMSForm")
	public SendResponseReplySMSForm setupSendResponseReplySMSForm() {
		return new SendResponseReplySMSForm();
	}
	
	@ModelAttribute("bulkActionForm")
	public BulkActionForm setupBulkActionForm() {
		return new BulkActionForm();
	}
	
	@RequestMapping(value = "/touch-base/analysis.html", method = RequestMethod.GET)
    public ModelAndView listMessageCentre(Map<String, Object> model, HttpServletRequest request) {
		
		// The response is loaded first because its touchBaseId is needed to look up the parent
		// touch base.
		String touchBaseResponseId = request.getParameter("response.id");
		TouchBaseResponse tbr = touchBaseService.findTouchBaseReponseById(touchBaseResponseId);
		
		TouchBase tb = touchBaseService.findById(tbr.getTouchBaseId());
		model.put("touchBaseResponse", tbr);
		model.put("touchBase", tb);

        return new ModelAndView("touchbase/analysis",model);
    }
	
	/**
	 * Pagination comes from page (default 1) and per_page (default 20). A value that is not a
	 * number makes Integer.valueOf throw NumberFormatException.
	 */
	@RequestMapping(value = "/touch-base/api/replies/list.*", method = RequestMethod.GET)
    @ResponseBody
    public List<TouchBaseResponseReply> listApi(HttpServletRequest request, HttpServletResponse response) {
        int page = 1;
        String pageStr = "";
        
        pageStr = request.getParameter("page");
        if (StringUtils.isNotEmpty(pageStr)) {
        	page = Integer.valueOf(pageStr);
        }
        int perPage = 20;
        String perPageStr = request.getParameter("per_page");
        if (StringUtils.isNotEmpty(perPageStr)) {
        	perPage = Integer.valueOf(perPageStr);
        }
        
        SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
        
        // The client can append the paging query to the id itself, for example "abc.json?page=3".
        // The id is cut at ".json?", and any number after ".json?page=" overrides the page
        // parameter.
        String touchBaseResponseId = request.getParameter("response.id");
        if (StringUtils.isNotEmpty(touchBaseResponseId)) {
        	String responseId = StringUtils.substringBefore(touchBaseResponseId, SEARCH_PARAM_SEPARATOR);
        	searchCriteria.setDependentId(responseId);
        	pageStr = StringUtils.substringAfter(touchBaseResponseId, PAGE_PARAM_SEPARATOR);
        	if (StringUtils.isNotEmpty(pageStr)) {
        		page = Integer.valueOf(pageStr);
        	}
        } else {
        	pageStr = request.getParameter("page");
        }
        
        // Converts a 1-based page into an inclusive row window. With page 3 and perPage 20,
        // startNo is 40 and endNo is 59.
        int startNo = (page - 1) * perPage;
        searchCriteria.setStartNo(startNo);
        int endNo = (startNo + perPage) - 1;
        searchCriteria.setEndNo(endNo);
        searchCriteria.setSortField("SMS_SENT_DATETIME"); // Default
        searchCriteria.setSort("desc");
        
        List<TouchBaseResponseReply> touchBaseResponseReplyList = touchBaseService.findRepliesByResponseId(searchCriteria);

        // The header reports the requested window and the criteria's total as it stands after the
        // search, e.g. "items=40-59/" followed by that total.
        response.setHeader("Content-Range", "items=" + searchCriteria.getStartNo() + "-"
				+ searchCriteria.getEndNo() + "/" + searchCriteria.getTotal());
        return touchBaseResponseReplyList;
    }
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "touch-base/api/response-reply/status.*", method = RequestMethod.POST)
	@ResponseBody
	public Object updateTBRRStatus(ResponseReplyStatusForm form, Errors errors, HttpServletRequest request) {
		validateStatusForm(form, errors, request);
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
		}
		
		touchBaseService.updateTouchBaseResponseReplyStatus(form.getResponseReplyId(), form.getStatus());
		
		return JSON_SUCCESS;
	}
	
	@PreAuthorize("hasAnyRole('ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "touch-base/api/response-reply/send-sms.*", method = RequestMethod.POST)
	@ResponseBody
	public Object sendSMSMessageToPerson(SendResponseReplySMSForm form, Errors errors, HttpServletRequest request) {
		validateReplySMSMessageForm(form, errors, request);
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
		}
		
		touchBaseService.sendSMSMessage(form.getPersonId(), form.getMessage());
		
		return JSON_SUCCESS;
	}
	
	/**
	 * Two rules apply to status. It must not be empty or whitespace (errors.e3), and it must not
	 * exceed the maximum length (errors.e41). The localized field label, and for e41 also the
	 * limit, are passed as message arguments.
	 */
	private void validateStatusForm(ResponseReplyStatusForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "status", "errors.e3", new String[] { requestContext.getMessage("touchBase.status") }, "no message");
		
		// The null check stops the length test from failing when status is missing; that case is
		// already covered by the emptiness rule above.
		if (form.getStatus() != null && form.getStatus().length() > TOUCH_BASE_RESPONSE_REPLY_STATUS_MAX_LENGTH) {
			errors.rejectValue("status", "errors.e41", new String[] { requestContext.getMessage("touchBase.status"),
					Integer.toString(TOUCH_BASE_RESPONSE_REPLY_STATUS_MAX_LENGTH) }, "no message");
		}
	}
	
	/**
	 * Only the message text is required here; personId is passed on to the service without any
	 * check.
	 */
	private void validateReplySMSMessageForm(SendResponseReplySMSForm form, Errors errors, HttpServletRequest request) {
		RequestContext requestContext = new RequestContext(request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "message", "errors.e3", new String[] { requestContext.getMessage("touchBase.message") }, "no message");
	}
	
	/**
	 * Applies one action to every reply id in the form's list. An empty or missing list is
	 * rejected with global error errors.e21 before the action is read.
	 */
	@PreAuthorize("hasAnyRole('ROLE_SEND_MESSAGE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/touch-base/api/bulk-action.*", method = RequestMethod.POST)
	@ResponseBody
	public Object bulkSendPost(BulkActionForm form, Errors errors, HttpServletRequest request) {
		if (form.getBulkActionList() == null || form.getBulkActionList().isEmpty()) {
			RequestContext requestContext = new RequestContext(request);
			errors.reject("errors.e21", new String[] { requestContext.getMessage("touchBase.response") }, "");
			return getErrorResponseEntity(errors);
		}
		
		String action = form.getAction();
		// For the SMS action, the value field is the new message text. For the status action, it
		// is the new status. Resending the original SMS ignores it.
		if (action.equals(SEND_NEW_SMS_MESSAGE)) {
			touchBaseService.sendBulkSMSMessages(form.getBulkActionList(), form.getValue());
			
			return JSON_SUCCESS;
		} else if (action.equals(RESEND_ORIGINAL_SMS)) {
			touchBaseService.resendOriginalSMS(form.getBulkActionList());
			
			return JSON_SUCCESS;
		} else if (action.equals(BULK_UPDATE_STATUS)) {
			touchBaseService.bulkUpdateResponseReplyStatus(form.getBulkActionList(), form.getValue());
			
			return JSON_SUCCESS;
		}
		// An action string that matches none of the constants calls no service method and still
		// returns "success".
		return JSON_SUCCESS;
	}
	
	/**
	 * Turns every error into an ApiError holding the message resolved from its code and arguments,
	 * and wraps the list with HTTP 404. The same steps are repeated inline in the two single-item
	 * handlers.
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
	
	/**
	 * Hands the request's model unchanged to the touchBaseResponseReplyExcelView bean, which
	 * renders the .xls download.
	 */
	@RequestMapping(value = "/touch-base/api/response-reply/export.xls", method = RequestMethod.GET)
	public ModelAndView exportListCsv(MyAlertButtonForm form, HttpServletRequest request, Map<String, Object> model) {
		return new ModelAndView("touchBaseResponseReplyExcelView", model);
	}
}
