/*
 * Exposes admin endpoints that send notifications: two JSON POST endpoints that send a message to
 * one person or one team, and a GET endpoint that passes a message to
 * NotificationService.broadcastMessage. The POST handlers bind a NotificationForm and use
 * validateMessage to require a non-blank message. If validation fails, they return the resolved
 * error texts as a list of ApiError with status 404. Otherwise they call the service and return
 * the plain string success. Every endpoint requires ROLE_SEND_MESSAGE or ROLE_SYSTEM_ADMIN.
 */
package au.com.priritra.bamboo.ui.controller.admin.notification;

import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.model.api.admin.ApiError;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

@Controller
public class NotificationController {

    /**
     * Plain body returned by both POST handlers after the service call returns.
     */
    private static final String JSON_SUCCESS = "success";

    private static final Log LOG = LogFactory.getLog(NotificationController.class);

    @Autowired
    private NotificationService notificationService;

    /**
     * Turns error codes and the notification.success and notification.failed keys into display
     * text.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Runs before each handler of this controller and adds a new, empty NotificationForm to the
     * model under the name personForm.
     */
    @ModelAttribute("personForm")
    public NotificationForm setupForm() {
        NotificationForm form = new NotificationForm();
        return form;
    }

    /**
     * Records a field error on message when it is null, empty or only whitespace. The error code
     * errors.e3 carries one argument: the message field's label, resolved through RequestContext
     * for the current request. The form argument is not read.
     */
    private void validateMessage(NotificationForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "message", "errors.e3", new String[] {
                requestContext.getMessage("admin.notification.message") }, "no message");
    }

    /**
     * Sends a message to a single person. Errors must directly follow the form parameter so that
     * Spring hands binding problems to this method instead of failing the request; validateMessage
     * adds to the same Errors.
     */
    @PreAuthorize("hasAnyRole('ROLE_SEND_MESSAGE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/notification/api/person-broadcast.*" }, method = RequestMethod.POST)
    public
    @ResponseBody
    Object personNotification(NotificationForm form, Errors errors, HttpServletRequest request) {

        validateMessage(form, errors, request);

        if (errors.hasErrors()) {
            // Each binding or validation error becomes one ApiError whose text is its code
            // resolved with its arguments, so a blank message alone yields one entry.
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            // The error list is the body and 404 is the status, so clients tell failure from the
            // plain success string by status.
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        // Only message is checked, so a personId absent from the request reaches the service as
        // null.
        this.notificationService.broadcastMessageToPerson(form.getPersonId(), form.getMessage());
        return JSON_SUCCESS;
    }

    /**
     * Same flow as personNotification, but the message goes to the team given by teamId.
     */
    @PreAuthorize("hasAnyRole('ROLE_SEND_MESSAGE', 'ROLE_SYSTEM_ADMIN')")
    @RequestMapping(value = { "/notification/api/team-broadcast.*" }, method = RequestMethod.POST)
    public
    @ResponseBody
    Object teamNotification(NotificationForm form, Errors errors, HttpServletRequest request) {

        validateMessage(form, errors, request);

        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            for (ObjectError oe : errors.getAllErrors()) {
                ApiError apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }

            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }

        // teamId is not validated here and is passed on as bound.
        this.notificationService.broadcastMessageToTeam(form.getTeamId(), form.getMessage());
        return JSON_SUCCESS;
    }

    /**
     * Broadcasts the required message query parameter; a request without it is rejected by Spring
     * with 400 before this runs. The body is message text resolved from the MessageSource, not
     * JSON.
     */
    @PreAuthorize("hasAnyRole('ROLE_SEND_MESSAGE', 'ROLE_SYSTEM_ADMIN')")
    @ResponseBody
    @RequestMapping(value = "/notification/broadcast.*", method = RequestMethod.GET)
    public String handleBroadcast(@RequestParam("message") String message) {

        LOG.debug("Called");

        MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);

        // Any exception from the service is logged and turned into the notification.failed text,
        // so a failed send still returns a normal response.
        try {
            this.notificationService.broadcastMessage(message);
        } catch (Exception ex) {
            LOG.error(ex);
            return msa.getMessage("notification.failed");
        }

        return msa.getMessage("notification.success");
    }
}
