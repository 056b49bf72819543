/*
 * Handles bulk create/update and delete of procedure (general content) records sent as JSON to one
 * URL, with the HTTP method choosing the handler. Both handlers follow the same sequence. They
 * reject a missing or mismatched server API token, then validate every item in generalContents.
 * They call procedureService only if the errors collection inherited from ApiController is still
 * empty, so one bad item blocks the whole batch. Results reach the caller only through the string
 * from buildResponse, which is written to the response on every exit path.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.procedure;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.api.inbound.ProcedureApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Procedure;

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

@Controller("apiProcedureController")
public class ProcedureController extends ApiController {

    private static final Log LOG = LogFactory.getLog(ProcedureController.class);

    @Autowired
    private ProcedureService procedureService;

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Has three exits (missing token, wrong token, normal finish), and each one prints
     * buildResponse output, so the client always gets a body rather than an empty reply.
     */
    @RequestMapping(value = "/api/general-content.json", method = RequestMethod.POST)
    public void procedureApi(HttpServletRequest request,
                         HttpServletResponse response,
                         @RequestBody ProcedureApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Procedure (general content) API Request");
        long startTime = System.nanoTime();

        // A null body or null token stops the request before the configuration lookup; the error
        // is keyed "apiServerToken" so it can be told apart from per-item errors keyed by external
        // id.
        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        Configuration configuration = configurationService.findGlobalConfiguration();

        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        // A missing generalContents list is not an error: the handler goes straight to the
        // response with nothing saved and no error added.
        if (requestBody.getGeneralContents() != null) {

            // Every item is validated even after an earlier one fails, so the response can report
            // one error per bad item instead of stopping at the first.
            for (ProcedureApiRequest.ProcedureApi procedureApi : requestBody.getGeneralContents()) {
                LOG.debug("processing Procedure: " + procedureApi.getExternalId());
                validate(procedureApi);
            }

            // Saving is all-or-nothing here: with three items where only the second lacks a name,
            // nothing is passed to procedureService.save.
            if (errors.isEmpty()) {
                LOG.debug("Save Positions");
                procedureService.save(requestBody.getGeneralContents());
            }
        }

        long endTime = System.nanoTime();
        long duration = (endTime - startTime);
        // duration is in nanoseconds; multiplying by 1e-9 gives seconds, so 1,500,000,000 ns logs
        // as 1.5.
        LOG.debug("Time to Process Position Import is " + (duration * 0.000000001) + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * DELETE on the same URL repeats the token checks, then requires every listed external id to
     * match a stored procedure before deleting any of them.
     */
    @RequestMapping(value = "/api/general-content.json", method = RequestMethod.DELETE)
    public void procedureDelete(HttpServletRequest request,
                        HttpServletResponse response,
                        @RequestBody ProcedureApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Procedure API Request");
        long startTime = System.nanoTime();

        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        Configuration configuration = configurationService.findGlobalConfiguration();

        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        if (requestBody.getGeneralContents() != null) {

            for (ProcedureApiRequest.ProcedureApi procedureApi : requestBody.getGeneralContents()) {
                LOG.debug("processing procedure: " + procedureApi.getExternalId());
                validateDelete(procedureApi);
            }

            if (errors.isEmpty()) {
                LOG.debug("Save Procedures");
                procedureService.deleteByExternalId(requestBody.getGeneralContents());
            }
        }

        long endTime = System.nanoTime();
        long duration = (endTime - startTime);
        LOG.debug("Time to Process Procedures Import is " + (duration * 0.000000001) + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Checks externalId, name and text in that order, then each data group name, stopping at the
     * first failure so an item adds at most one error. A missing externalId is reported under an
     * empty key because there is no id to key it by. Text uses isEmpty, so whitespace-only text
     * passes.
     */
    private Boolean validate(ProcedureApiRequest.ProcedureApi procedure) {
        if (StringUtils.isEmpty(procedure.getExternalId())) {
            addError("", getMessage("api.procedure.e1"));
            return false;
        }
        if (StringUtils.isEmpty(procedure.getName())) {
            addError(procedure.getExternalId(), getMessage("api.procedure.e2"));
            return false;
        }

        if (StringUtils.isEmpty(procedure.getText())) {
            addError(procedure.getExternalId(), getMessage("api.procedure.e3"));
            return false;
        }

        // A null dataGroups list is allowed; groups that are present need a non-blank name, so a
        // name of "  " fails here even though it would pass the isEmpty checks above.
        if (procedure.getDataGroups() != null) {
            for (DataGroupApi dataGroupApi : procedure.getDataGroups()) {
                if (StringUtils.isBlank(dataGroupApi.getName())) {
                    addError(procedure.getExternalId(), getMessage("api.dataGroup.name"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An item passes only if its externalId is non-empty and procedureService.findByExternalId
     * returns a procedure; an unknown id is reported under that id.
     */
    private Boolean validateDelete(ProcedureApiRequest.ProcedureApi procedure) {
        if (StringUtils.isEmpty(procedure.getExternalId())) {
            addError("", getMessage("api.procedure.e1"));
            return false;
        }

        if (!StringUtils.isEmpty(procedure.getExternalId())) {
            Procedure procedureToDelete = procedureService.findByExternalId(procedure.getExternalId());
            if (procedureToDelete == null) {
                addError(procedure.getExternalId(), getMessage("api.position.e5"));
                return false;
            }
        }

        return true;
    }
}
