/*
 * Receives JSON batches of message templates and either saves or deletes them. Both endpoints
 * check the body's server token against the global configuration first. They then validate every
 * template in the list and call the service only when the inherited error list is still empty, so
 * a batch is applied whole or not at all. Each path ends by printing buildResponse output to the
 * response writer, whether the request succeeded or failed.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.messagetemplate;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.MessageTemplateService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.api.inbound.MessageTemplateApiRequest;
import au.com.priritra.bamboo.model.api.inbound.MessageTemplateApiRequest.MessageTemplateApi;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.MessageTemplate;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller("apiMessageTemplateController")
public class MessageTemplateController extends ApiController {
    private static final Log LOG = LogFactory.getLog(MessageTemplateController.class);

    /**
     * Stores saved templates, deletes them by external id, and looks up existing ones during
     * delete validation.
     */
    @Autowired
    private MessageTemplateService messageTemplateService;
    /**
     * Supplies the global configuration whose server token every request must match.
     */
    @Autowired private ConfigurationService configurationService;

    @SuppressWarnings("Duplicates")
    @RequestMapping(method = RequestMethod.POST, value = "/api/template/message.json")
    public void messageTempatePost(HttpServletRequest request, HttpServletResponse response, @RequestBody MessageTemplateApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Message TemplateAPI Request");
        long startTime = System.nanoTime();
        // A null body and a body without a token both fall to the "Missing Server Token" branch.
        // An empty-string token is not null, so it goes on to the comparison.
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            // The match is exact and case-sensitive. On a mismatch the method responds and returns
            // early, so the timing log below never runs.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {

                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getMessageTemplates() != null) {
                // The boolean from validate is ignored so that every template is checked. Errors
                // from all entries are collected, but each template reports at most its first
                // failing check.
                for (MessageTemplateApi messageTemplate : requestBody.getMessageTemplates()) {
                    LOG.debug("processing messageTemplate: " + messageTemplate.getExternalId());
                    this.validate(messageTemplate);
                }

                // One invalid template blocks the save of the whole batch.
                if (errors.isEmpty()) {
                    LOG.debug("save message templates");
                    messageTemplateService.save(requestBody.getMessageTemplates());
                }
            } else {
                // A missing list is an error with an empty field key. An empty list passes the
                // null check, validates nothing and goes straight to the errors check.
                addError("", getMessage("api.messageTemplate.e4"));
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            // Nanoseconds times 1e-9 gives seconds; for example, 2,500,000,000 ns is logged as 2.5
            // seconds.
            LOG.debug("Time to Process Message Template Import is " + (double) duration * 0.000000001 + " seconds");

            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    @SuppressWarnings("Duplicates")
    @RequestMapping(method = RequestMethod.DELETE, value = "/api/template/message.json")
    public void messageTempateDelete(HttpServletRequest request, HttpServletResponse response, @RequestBody MessageTemplateApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Message Template API Request");
        long startTime = System.nanoTime();
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {

                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getMessageTemplates() != null) {
                for (MessageTemplateApi messageTemplate : requestBody.getMessageTemplates()) {
                    LOG.debug("processing messageTemplate: " + messageTemplate.getExternalId());
                    this.validateDelete(messageTemplate);
                }

                if (errors.isEmpty()) {
                    LOG.debug("save messageTemplate");
                    messageTemplateService.deleteByExternalId(requestBody.getMessageTemplates());
                }
            } else {
                addError("", getMessage("api.messageTemplate.e4"));
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            LOG.debug("Time to Process Message Template Import is " + (double) duration * 0.000000001 + " seconds");

            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, adding one error and
     * returning false. Once the external id is known, errors are keyed by it.
     */
    public boolean validate(MessageTemplateApi messageTemplateApi) {
        // The id is missing here, so the error is keyed by an empty string.
        if (StringUtils.isEmpty(messageTemplateApi.getExternalId())) {
            addError("", getMessage("api.messageTemplate.e2"));
            return false;
        }
        if (StringUtils.isEmpty(messageTemplateApi.getName())) {
            addError(messageTemplateApi.getExternalId(), getMessage("api.messageTemplate.e1"));
            return false;
        }
        if (StringUtils.isEmpty(messageTemplateApi.getType())) {
            addError(messageTemplateApi.getExternalId(), getMessage("api.messageTemplate.e3"));
            return false;
        }
        // Only the exact lowercase strings "email" and "sms" pass. "EMAIL" is rejected here with
        // e7, so the case-insensitive test below only ever sees "email".
        if (!"email".equals(messageTemplateApi.getType()) && !"sms".equals(messageTemplateApi.getType())) {
            addError(messageTemplateApi.getExternalId(), getMessage("api.messageTemplate.e7"));
            return false;
        }
        // Subject uses isBlank, so a subject of " " is rejected. Content below uses isEmpty, so
        // content of " " passes.
        if (StringUtils.equalsIgnoreCase(messageTemplateApi.getType(), "email") &&
                StringUtils.isBlank(messageTemplateApi.getSubject())) {
            addError(messageTemplateApi.getExternalId(), getMessage("api.messageTemplate.e6"));
            return false;
        }
        if (StringUtils.isEmpty(messageTemplateApi.getContent())) {
            addError(messageTemplateApi.getExternalId(), getMessage("api.messageTemplate.e5"));
            return false;
        }
        // A null or empty group list is accepted. A single group with a blank name fails the whole
        // template.
        if (messageTemplateApi.getDataGroups() != null) {
            for (DataGroupApi dataGroupApi : messageTemplateApi.getDataGroups()) {
                if (StringUtils.isBlank(dataGroupApi.getName())) {
                    addError(messageTemplateApi.getExternalId(), getMessage("api.dataGroup.name"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires a non-empty external id that matches an existing template, which costs one service
     * lookup per entry.
     */
    public boolean validateDelete(MessageTemplateApi messageTemplateApi) {
        if (StringUtils.isEmpty(messageTemplateApi.getExternalId())) {
            addError("", getMessage("api.messageTemplate.e2"));
            return false;
        }
        // Any id that reaches this point is non-empty, so the lookup always runs.
        if (!StringUtils.isEmpty(messageTemplateApi.getExternalId())) {
            MessageTemplate messageTemplate = messageTemplateService.findByExternalId(messageTemplateApi.getExternalId());
            if (messageTemplate == null) {
                // The not-found error is keyed by an empty string, so the response does not name
                // the missing id.
                addError("", getMessage("api.messageTemplate.e8"));
                return false;
            }
        }
        return true;
    }

}
