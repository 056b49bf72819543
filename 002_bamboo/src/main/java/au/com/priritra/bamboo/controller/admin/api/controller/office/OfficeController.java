/*
 * Receives JSON batches of offices and either saves them or deletes them. Each request must carry
 * a server token equal to the global configuration's token. Every office in the list is then
 * validated, and the service is called with the full list only when no errors were recorded, so
 * one bad office blocks the whole batch. Every outcome, including token failures, is written back
 * as buildResponse output.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.office;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest;
import au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest.OfficeApi;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Office;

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

@Controller("apiOfficeController")
public class OfficeController extends ApiController {
    private static final Log LOG = LogFactory.getLog(OfficeController.class);

    /**
     * Persists and deletes the office batches and finds an office by external id when a delete is
     * checked.
     */
    @Autowired
    private OfficeService officeService;
    /**
     * Provides the global configuration holding the expected server token.
     */
    @Autowired private ConfigurationService configurationService;

    @SuppressWarnings("Duplicates")
    @RequestMapping(method = RequestMethod.POST, value = "/api/office.json")
    public void officeApi(HttpServletRequest request, HttpServletResponse response, @RequestBody OfficeApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Office API Request");
        long startTime = System.nanoTime();
        // Without a body or a token, the request gets the "Missing Server Token" error instead of
        // a comparison.
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            // Returning right after the mismatch response means no office is validated or saved.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {

                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            // A null offices list adds no error, unlike the message template endpoint, so the
            // response carries only errors recorded elsewhere.
            if (requestBody.getOffices() != null) {
                for (OfficeApi office : requestBody.getOffices()) {
                    LOG.debug("processing office: " + office.getExternalOfficeId());
                    // The result is discarded on purpose so that all offices are checked and every
                    // failing one adds an error before the save decision.
                    this.validateOffice(office);
                }

                if (errors.isEmpty()) {
                    LOG.debug("Save Offices");
                    officeService.save(requestBody.getOffices());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            // The elapsed nanoseconds are scaled to seconds; 750,000,000 ns logs as 0.75.
            LOG.debug("Time to Process Office Import is " + (double) duration * 0.000000001 + " seconds");

            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    @SuppressWarnings("Duplicates")
    @RequestMapping(method = RequestMethod.DELETE, value = "/api/office.json")
    public void officeDeleteApi(HttpServletRequest request, HttpServletResponse response, @RequestBody OfficeApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Office API Request");
        long startTime = System.nanoTime();
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {

                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }

            if (requestBody.getOffices() != null) {
                for (OfficeApi office : requestBody.getOffices()) {
                    LOG.debug("processing office: " + office.getExternalOfficeId());
                    this.validateDelete(office);
                }

                // A single unknown id stops the whole batch from being deleted.
                if (errors.isEmpty()) {
                    LOG.debug("Save Offices");
                    officeService.delete(requestBody.getOffices());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            LOG.debug("Time to Process Office Import is " + (double) duration * 0.000000001 + " seconds");

            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * Checks the id, name, address, active flag and group names in that order. It returns false at
     * the first failure, keying errors by the external office id once that id is present.
     */
    public boolean validateOffice(OfficeApi office) {
        if (StringUtils.isEmpty(office.getExternalOfficeId())) {
            addError("", getMessage("api.office.e6"));
            return false;
        }
        if (StringUtils.isEmpty(office.getName())) {
            addError(office.getExternalOfficeId(), getMessage("api.office.e2"));
            return false;
        }
        // isEmpty rejects only null or "", so an address of spaces passes.
        if (StringUtils.isEmpty(office.getAddress())) {
            addError(office.getExternalOfficeId(), getMessage("api.office.e3"));
            return false;
        }
        // Only null is rejected; an explicit false is a valid inactive office.
        if (office.getActive() == null) {
            addError(office.getExternalOfficeId(), getMessage("api.office.e4"));
            return false;
        }
        // Group names must not be blank, while a null or empty group list is fine.
        if (office.getDataGroups() != null) {
            for (DataGroupApi dataGroupApi : office.getDataGroups()) {
                if (StringUtils.isBlank(dataGroupApi.getName())) {
                    addError(office.getExternalOfficeId(), getMessage("api.dataGroup.name"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a boxed Boolean that the DELETE handler ignores; only the error it adds matters.
     */
    private Boolean validateDelete(OfficeApi officeApi) {
        if (StringUtils.isEmpty(officeApi.getExternalOfficeId())) {
            addError("", getMessage("api.office.e6"));
            return false;
        }
        if (!StringUtils.isEmpty(officeApi.getExternalOfficeId())) {
            // The id is known to be non-empty here, so every entry costs one lookup.
            Office office = officeService.findByExternalId(officeApi.getExternalOfficeId());
            if (office == null) {
                // The not-found error is keyed by an empty string rather than the office id.
                addError("", getMessage("api.office.e7"));
                return false;
            }
        }

        return true;
    }
}
