/*
 * Exposes GET endpoints that export the repository as XML, run a publish, clear a
 * publish-in-progress session flag and run a full publish. publishApi sets the session flag to
 * true and finishPublishApi sets it back to false, so a client calls them in that order around a
 * publish. Both publish endpoints turn failed results into localized ApiError messages. When any
 * result failed, they answer 404 with that list instead of the Publication.
 */
package au.com.priritra.bamboo.ui.controller.admin.publish;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.RepositoryService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.PublishResult;
import au.com.priritra.bamboo.model.api.pub.Publication;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublishController
{

    /**
     * Session key when publishing is in progress.
     */
    public static String SESSION_BAMBOO_PUBLISHING_IN_PROGRESS = "SESSION_BAMBOO_PUBLISHING_IN_PROGRESS";

    @Autowired
    RepositoryService repositoryService;

    @Autowired
    NotificationService notificationService;

    @Autowired
    ConfigurationService configurationService;

    @Autowired
    MessageSource messageSource;

    @Autowired
    PersonService personService;

    @RequestMapping(value = "/publish/api/export.*", method = RequestMethod.GET)
    public @ResponseBody
    PublishResult exportApi()
    {
        // Returns the service's result as it is, with no error mapping.
        return repositoryService.exportXml();
    }

    @PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_PUBLISH')")
    @RequestMapping(value = "/publish/api/publish.*", method = RequestMethod.GET)
    public @ResponseBody
    Object publishApi(HttpServletRequest request)
    {

        // Set before publishing starts, so the flag is already true while
        // repositoryService.publish() runs, and it stays true if publish throws.
        request.getSession().setAttribute(PublishController.SESSION_BAMBOO_PUBLISHING_IN_PROGRESS, true);

        au.com.priritra.bamboo.model.api.pub.Publication publication = repositoryService.publish();

        List<au.com.priritra.bamboo.model.api.pub.PublishResult> results = publication.getResults();

        List<ApiError> errList = new ArrayList<ApiError>();

        // Null or empty results mean nothing failed, so the Publication is returned unchanged.
        if (results != null && !results.isEmpty()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            for (au.com.priritra.bamboo.model.api.pub.PublishResult result : publication.getResults()) {
                if (!result.isSuccess()) {
                    ApiError apiError = new ApiError();
                    // The result's code is looked up in the MessageSource for the default locale,
                    // and the result's own message is the fallback when the code has no entry.
                    apiError.setErrorMessage(msa.getMessage(result.getCode(), result.getMessage()));
                    errList.add(apiError);
                }

            }
        }
        // One failed result replaces the whole Publication with a 404 that carries only the
        // failure messages; successful results are not reported in that case.
        if (!errList.isEmpty()) {
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
                HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        else {
            return publication;
        }
    }

    @PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_PUBLISH')")
    @RequestMapping(value = "/publish/api/finish-publish.*", method = RequestMethod.GET)
    public @ResponseBody
    Object finishPublishApi(HttpServletRequest request)
    {
        // Returns the plain string SUCCESS whether or not a publish was started in this session.
        request.getSession().setAttribute(PublishController.SESSION_BAMBOO_PUBLISHING_IN_PROGRESS, false);
        return "SUCCESS";
    }

    @RequestMapping(value = "/publish/api/full-publish.*", method = RequestMethod.GET)
    public @ResponseBody
    Object fullPublishApi(HttpServletRequest request)
    {
        boolean sendNotification = false;
        // trimToEmpty turns a missing parameter into an empty string, so only a case-insensitive
        // "true" enables notifications. For example " TRUE " becomes "TRUE" and matches, while
        // "yes", "1" or no parameter leave it false.
        String sendNotificationStr = StringUtils.trimToEmpty(request.getParameter("sendNotificationFlag"));
        if (StringUtils.equalsIgnoreCase(Boolean.TRUE.toString(), sendNotificationStr)) {
            sendNotification = true;
        }

        // Unlike publishApi, this path does not touch the session flag.
        Publication publication = repositoryService.fullPublish(sendNotification);

        List<au.com.priritra.bamboo.model.api.pub.PublishResult> results = publication.getResults();

        List<ApiError> errList = new ArrayList<ApiError>();

        if (results != null && !results.isEmpty()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            for (au.com.priritra.bamboo.model.api.pub.PublishResult result : publication.getResults()) {
                if (!result.isSuccess()) {
                    ApiError apiError = new ApiError();
                    apiError.setErrorMessage(msa.getMessage(result.getCode(), result.getMessage()));
                    errList.add(apiError);
                }

            }
        }
        // Same mapping as publishApi: any failed result yields a 404 with the translated messages.
        if (!errList.isEmpty()) {
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList,
                HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        else {
            return publication;
        }
    }

}
