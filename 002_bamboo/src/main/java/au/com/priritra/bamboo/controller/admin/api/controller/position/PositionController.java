/*
 * Handles creating and deleting positions at /api/position.json behind the shared server-token
 * check. Posting runs two passes over the request: field validation of each position, then a check
 * that every non-blank reportsTo id matches either a stored position or another position in the
 * same request. If no errors were recorded, the list is replaced with the result of
 * orderPositionsForSave and passed to the service in one call. Deletion checks that each external
 * id names a stored position and then deletes by external id. Every path prints buildResponse() to
 * the response.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.position;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.api.inbound.PositionApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Position;

import java.io.IOException;
import java.util.List;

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

/**
 * Registers the controller under the explicit bean name apiPositionController.
 */
@Controller("apiPositionController")
public class PositionController extends ApiController {

    private static final Log LOG = LogFactory.getLog(PositionController.class);

    /**
     * Used for saving, for lookup by external id during validation, and for deletion.
     */
    @Autowired
    private PositionService positionService;

    /**
     * Supplies the global configuration that holds the expected server API token.
     */
    @Autowired
    private ConfigurationService configurationService;

    /**
     * Process positions api tree posting
     *
     * @param requestBody RequestBody
     * @param response    HttpServletResponse
     * @param request  HttpServletRequest
     */
    @RequestMapping(value = { "/api/position.json" }, method = RequestMethod.POST)
    public void positionApi(final HttpServletRequest request,
                               final HttpServletResponse response,
                               @RequestBody PositionApiRequest requestBody
    ) throws IOException {
        LOG.debug("Start Processing Positions API Request");
        long startTime = System.nanoTime();
        // Both a body and a token must be present; otherwise a missing-token error is written.
        if (requestBody != null && requestBody.getServerApiToken() != null ) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            // A mismatched token writes the error and returns before any position is validated.
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
            // Unlike the plan controllers, a null positions list adds no error here; the response
            // is simply built from whatever errors already exist.
            if (requestBody.getPositions() != null) {
                for (PositionApiRequest.PositionApi positionApi : requestBody.getPositions()) {
                    LOG.debug("processing Position: " + positionApi.getExternalId());
                    validate(positionApi);
                }
                // The reference check runs as a second pass so that it can see every position in
                // the request, including ones listed after the referring position.
                for (PositionApiRequest.PositionApi positionApi : requestBody.getPositions()) {
                    //Validate incoming refer to positions
                    if (!StringUtils.isBlank(positionApi.getReportsToExternalId())) {
                        validateReferToPosition(positionApi, requestBody.getPositions());
                    }
                }
                if (this.errors.isEmpty()) {
                    LOG.debug("Save Positions");
                    // The reordered list is stored back on the request, and that list, not the
                    // original request order, is what gets saved.
                    requestBody.setPositions(PositionApiRequest.PositionApi.orderPositionsForSave(requestBody.getPositions()));
                    positionService.save(requestBody.getPositions());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            LOG.debug("Time to Process Position Import is " + (duration * 0.000000001) + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * Process positions for delete task
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param requestBody RequestBody
     */
    @RequestMapping(value = { "/api/position.json" }, method = RequestMethod.DELETE)
    public void positionDelete(final HttpServletRequest request,
                               final HttpServletResponse response,
                                 @RequestBody PositionApiRequest requestBody
    ) throws IOException {
        LOG.debug("Start Processing Position API Request");
        long startTime = System.nanoTime();
        if (requestBody != null && requestBody.getServerApiToken() != null) {
            Configuration configuration = configurationService.findGlobalConfiguration();
            if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
                addError("apiServerToken", "Invalid Server Token");
                String responseStr = buildResponse();
                response.getWriter().print(responseStr);
                return;
            }
            // As in the post handler, a null list adds no error and only the response is written.
            if (requestBody.getPositions() != null) {
                for (PositionApiRequest.PositionApi positionApi : requestBody.getPositions()) {
                    LOG.debug("processing position: " + positionApi.getExternalId());
                    // Every position is checked before anything is deleted, so one unknown
                    // external id stops the whole batch.
                    validateDelete(positionApi);
                }
                if (this.errors.isEmpty()) {
                    LOG.debug("Save Positions");
                    // The full request list goes to the service, which deletes by the external ids
                    // it carries.
                    positionService.deleteByExternalId(requestBody.getPositions());
                }
            }
            long endTime = System.nanoTime();
            long duration = endTime - startTime;
            LOG.debug("Time to Process Position Import is " + (duration * 0.000000001) + " seconds");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        } else {
            // Reached when the body or token is null; nothing is loaded or deleted.
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
        }
    }

    /**
     * Validate position
     *
     * @param position positionApi
     * @return boolean is valid
     */
    private Boolean validate(PositionApiRequest.PositionApi position) {
        //externalId empty check
        if (StringUtils.isEmpty(position.getExternalId())) {
            // The error is keyed by an empty string because the position has no external id to
            // report.
            this.addError("", getMessage("api.position.e1"));
            return false;

            //name empty check
        } else if (StringUtils.isEmpty(position.getName())) {
            // StringUtils.isEmpty only rejects null or "", so a whitespace-only name passes.
            this.addError(position.getExternalId(), getMessage("api.position.e2"));
            return false;
        }
        // A null data group list is allowed. Otherwise the first data group with a blank name adds
        // one error and stops, so with three groups where the second and third are blank, only one
        // error is recorded.
        if (position.getDataGroups() != null) {
            for (DataGroupApi dataGroupApi : position.getDataGroups()) {
                if (StringUtils.isBlank(dataGroupApi.getName())) {
                    this.addError(position.getExternalId(), getMessage("api.dataGroup.name"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Validate reference position
     *
     * @param position positionApi
     * @return boolean is valid
     */
    private Boolean validateReferToPosition(PositionApiRequest.PositionApi position, List<PositionApiRequest.PositionApi>  requestPositions) {
        Position reportsToPosition;

        // Stored positions are checked first, and the request list is scanned only when none is
        // found; if A reports to B and B exists only in this request, the scan finds B and returns
        // true.
        if (!StringUtils.isEmpty(position.getReportsToExternalId())) {
            //check whether reference already created
            reportsToPosition = positionService.findByExternalId(position.getReportsToExternalId());
            if (reportsToPosition != null) {
                return true;
            } else {
                //check whether reference is in current list
                for (PositionApiRequest.PositionApi positionApi : requestPositions) {
                    // The scan includes the position itself, so a reportsTo id equal to the
                    // position's own external id is accepted.
                    if (position.getReportsToExternalId().equals(positionApi.getExternalId())) {
                        return true;
                    }
                }
                // The error is keyed by the referring position, not by the missing target.
                this.addError(position.getExternalId(), getMessage("api.position.e4"));
                return false;
            }
        }
        return true;
    }

    /**
     * Validate position for delete task
     *
     * @param position positionApi
     * @return boolean is valid
     */
    private Boolean validateDelete(PositionApiRequest.PositionApi position) {
        Position positionToDelete;
        //check external Id
        if (StringUtils.isEmpty(position.getExternalId())) {
            this.addError("", getMessage("api.position.e1"));
            return false;
        } else if (!StringUtils.isEmpty(position.getExternalId())) {
            // check if existing position id in database
            positionToDelete = positionService.findByExternalId(position.getExternalId());
            if (positionToDelete == null) {
                // This uses its own message key, so an unknown id reads differently from an empty
                // one.
                this.addError(position.getExternalId(), getMessage("api.position.e5"));
                return false;
            }
        }
        return true;
    }

}
