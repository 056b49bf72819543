/*
 * Accepts a POST of one or more audit events as repeated, parallel request parameters, where the
 * i-th value of each parameter belongs to the i-th event. The request is validated first. Then the
 * person named by the email parameter is authenticated with the optional device id, and the
 * parameters are turned into AuditTrail objects. These are saved with the device id, and the
 * resulting ApiAudit becomes the response body. Validation guarantees the equal array lengths that
 * convert relies on when it indexes every present parameter array by the same position.
 */
package au.com.priritra.bamboo.api.controller.audit;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.AuditService;
import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.admin.Errors;
import au.com.priritra.bamboo.model.api.pub.ApiAudit;
import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

@Controller
public class AuditApiController extends BaseApiController {

    /**
     * Request parameter names, each repeated once per audit event; validate and convert both read
     * them with getParameterValues, so both must use these same names.
     */
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_ACTION_TYPE_CODE = "actionTypeCode";
    private static final String PARAM_TIMESTAMP = "timestamp";
    private static final String PARAM_TIMESTAMP_OFFSET = "timestampOffset";
    private static final String PARAM_TIMEZONE_OFFSET = "timezoneOffset";

    @Autowired
    private AuthService authService;

    @Autowired
    private AuditService auditService;

    @Autowired
    private PersonService personService;

    @RequestMapping(value = "/audit", method = RequestMethod.POST)
    @ResponseBody
    public Object audit(final HttpServletRequest request) {

        // Validation runs before authentication and conversion, and convert relies on its length
        // checks to index all arrays by the same position.
        Errors errors = validate(request);
        if (errors != null) {
            return errors;
        }

        // The Unique Device Identifier. Optional.
        String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));

        // Email address of the Person. Mandatory.
        String email = StringUtils.trimToEmpty(request.getParameter("email"));
        // convert looks the person up again by the same email to set each trail's person id.
        Person person = personService.findByEmail(email);

        // Authenticate
        authService.authenticatePersonForPublicApi(person, deviceId);

        // Convert request parameters into list of AuditTrail objects
        List<AuditTrail> auditTrails = convert(request);

        ApiAudit apiAudit = auditService.save(deviceId, auditTrails);

        return apiAudit;
    }

    /**
     * Returns an Errors for the first failed check, or null when all pass, so at most one error is
     * reported. First, actionTypeCode, timestamp and timestampOffset must be present with no empty
     * value. Next, every present parameter must have as many values as actionTypeCode, and then no
     * present parameter may hold an empty value. Last, coordinates must pass isDouble, and
     * timestamps and offsets must pass isLong.
     */
    private Errors validate(HttpServletRequest request) {
        String[] longitudes = request.getParameterValues(PARAM_LONGITUDE);
        String[] latitudes = request.getParameterValues(PARAM_LATITUDE);
        String[] actions = request.getParameterValues(PARAM_ACTION);
        String[] actionTypeCodes = request.getParameterValues(PARAM_ACTION_TYPE_CODE);
        String[] timestamps = request.getParameterValues(PARAM_TIMESTAMP);
        String[] timestampOffsets = request.getParameterValues(PARAM_TIMESTAMP_OFFSET);
        String[] timeZoneOffsets = request.getParameterValues(PARAM_TIMEZONE_OFFSET);

        Errors errors = null;
        RequestContext requestContext = new RequestContext(request);
        // StringUtils.indexOfAny("", values) returns 0 when some value is the empty string,
        // because "".indexOf("") is 0 and any non-empty search string gives -1. Each mandatory
        // parameter therefore fails when absent or when any of its values is empty.
        if (ArrayUtils.isEmpty(actionTypeCodes) || StringUtils.indexOfAny("", actionTypeCodes) == 0) {
            String errorString = getError(requestContext.getMessage("api.errors.e15.code"), requestContext.getMessage("api.errors.e15.message"));
            return getErrors(errorString);
        } else if (ArrayUtils.isEmpty(timestamps) || StringUtils.indexOfAny("", timestamps) == 0) {
            String errorString = getError(requestContext.getMessage("api.errors.e16.code"), requestContext.getMessage("api.errors.e16.message"));
            return getErrors(errorString);
        } else if (ArrayUtils.isEmpty(timestampOffsets) || StringUtils.indexOfAny("", timestampOffsets) == 0) {
            String errorString = getError(requestContext.getMessage("api.errors.e17.code"), requestContext.getMessage("api.errors.e17.message"));
            return getErrors(errorString);
        } else if (longitudes != null && !ArrayUtils.isSameLength(longitudes, actionTypeCodes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e18.code"), requestContext.getMessage("api.errors.e18.message", new String[]{PARAM_LONGITUDE}));
            return getErrors(errorString);
        } else if (latitudes != null && !ArrayUtils.isSameLength(latitudes, actionTypeCodes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e18.code"), requestContext.getMessage("api.errors.e18.message", new String[]{PARAM_LATITUDE}));
            return getErrors(errorString);
        } else if (actions != null && !ArrayUtils.isSameLength(actions, actionTypeCodes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e18.code"), requestContext.getMessage("api.errors.e18.message", new String[]{PARAM_ACTION}));
            return getErrors(errorString);
        } else if (timestamps != null && !ArrayUtils.isSameLength(timestamps, actionTypeCodes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e18.code"), requestContext.getMessage("api.errors.e18.message", new String[]{PARAM_TIMESTAMP}));
            return getErrors(errorString);
        } else if (timestampOffsets != null && !ArrayUtils.isSameLength(timestampOffsets, actionTypeCodes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e18.code"), requestContext.getMessage("api.errors.e18.message", new String[]{PARAM_TIMESTAMP_OFFSET}));
            return getErrors(errorString);
        } else if (timeZoneOffsets != null && !ArrayUtils.isSameLength(timeZoneOffsets, actionTypeCodes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e18.code"), requestContext.getMessage("api.errors.e18.message", new String[]{PARAM_TIMEZONE_OFFSET}));
            return getErrors(errorString);
        } else if (actionTypeCodes != null && EclipseStringUtils.hasEmptyString(actionTypeCodes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e15.code"), requestContext.getMessage("api.errors.e15.message"));
            return getErrors(errorString);
        } else if (timestamps != null && EclipseStringUtils.hasEmptyString(timestamps)) {
            String errorString = getError(requestContext.getMessage("api.errors.e16.code"), requestContext.getMessage("api.errors.e16.message"));
            return getErrors(errorString);
        } else if (timestampOffsets != null && EclipseStringUtils.hasEmptyString(timestampOffsets)) {
            String errorString = getError(requestContext.getMessage("api.errors.e17.code"), requestContext.getMessage("api.errors.e17.message"));
            return getErrors(errorString);
        } else if (longitudes != null && EclipseStringUtils.hasEmptyString(longitudes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e19.code"), requestContext.getMessage("api.errors.e19.message"));
            return getErrors(errorString);
        } else if (latitudes != null && EclipseStringUtils.hasEmptyString(latitudes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e20.code"), requestContext.getMessage("api.errors.e20.message"));
            return getErrors(errorString);
        } else if (actions != null && EclipseStringUtils.hasEmptyString(actions)) {
            String errorString = getError(requestContext.getMessage("api.errors.e21.code"), requestContext.getMessage("api.errors.e21.message"));
            return getErrors(errorString);
        } else if (timeZoneOffsets != null && EclipseStringUtils.hasEmptyString(timeZoneOffsets)) {
            String errorString = getError(requestContext.getMessage("api.errors.e30.code"), requestContext.getMessage("api.errors.e30.message"));
            return getErrors(errorString);
        } else if (longitudes != null && !EclipseStringUtils.isDouble(longitudes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e24.code"), requestContext.getMessage("api.errors.e24.message"));
            return getErrors(errorString);
        } else if (latitudes != null && !EclipseStringUtils.isDouble(latitudes)) {
            String errorString = getError(requestContext.getMessage("api.errors.e25.code"), requestContext.getMessage("api.errors.e25.message"));
            return getErrors(errorString);
        } else if (timestamps != null && !EclipseStringUtils.isLong(timestamps)) {
            String errorString = getError(requestContext.getMessage("api.errors.e22.code"), requestContext.getMessage("api.errors.e22.message"));
            return getErrors(errorString);
        } else if (timestampOffsets != null && !EclipseStringUtils.isLong(timestampOffsets)) {
            String errorString = getError(requestContext.getMessage("api.errors.e23.code"), requestContext.getMessage("api.errors.e23.message"));
            return getErrors(errorString);
        } else if (timeZoneOffsets != null && !EclipseStringUtils.isLong(timeZoneOffsets)) {
            String errorString = getError(requestContext.getMessage("api.errors.e31.code"), requestContext.getMessage("api.errors.e31.message"));
            return getErrors(errorString);
        }

        return errors;
    }

    /**
     * Builds one AuditTrail per actionTypeCode value, in request order, taking the i-th value of
     * every other present parameter for the i-th trail. It expects validate to have passed:
     * timestamps and timestampOffsets are read without null checks, and every present array must
     * match actionTypeCodes in length. For example, two actionTypeCode values, two timestamps and
     * two timestampOffsets with no longitude give two trails with longitude left unset.
     */
    private List<AuditTrail> convert(HttpServletRequest request) {
        // Email address of the Person. Mandatory.
        String email = StringUtils.trimToEmpty(request.getParameter("email"));
        // Every trail gets its person id from this lookup, the same person that audit passed to
        // authentication.
        Person person = personService.findByEmail(email);

        String[] longitudes = request.getParameterValues(PARAM_LONGITUDE);
        String[] latitudes = request.getParameterValues(PARAM_LATITUDE);
        String[] actions = request.getParameterValues(PARAM_ACTION);
        String[] actionTypeCodes = request.getParameterValues(PARAM_ACTION_TYPE_CODE);
        String[] timestamps = request.getParameterValues(PARAM_TIMESTAMP);
        String[] timestampOffsets = request.getParameterValues(PARAM_TIMESTAMP_OFFSET);
        String[] timeZoneOffsets = request.getParameterValues(PARAM_TIMEZONE_OFFSET);

        // The logged-in user's data group ids are joined with single spaces, for example g1 and g2
        // become "g1 g2", and that one string is set on every trail.
        String dataGroupIds = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " ");

        List<AuditTrail> auditTrails = new ArrayList<AuditTrail>();

        for (int i = 0; i < actionTypeCodes.length; i++) {
            AuditTrail auditTrail = new AuditTrail();

            auditTrail.setDataGroupIds(dataGroupIds);
            auditTrail.setPersonId(person.getId());

            // Optional parameters are copied only when present; coordinates and action are stored
            // as raw strings, not parsed.
            if (longitudes != null) {
                auditTrail.setLongitude(longitudes[i]);
            }

            if (latitudes != null) {
                auditTrail.setLatitude(latitudes[i]);
            }

            if (actions != null) {
                auditTrail.setAction(actions[i]);
            }

            auditTrail.setActionTypeCode(actionTypeCodes[i]);
            // Timestamps and timestamp offsets are mandatory and always parsed to Long, while the
            // time-zone offset below is parsed only when sent.
            auditTrail.setTimestamp(Long.valueOf(timestamps[i]));
            auditTrail.setTimestampOffsetInSec(Long.valueOf(timestampOffsets[i]));

            if (timeZoneOffsets != null) {
                auditTrail.setTimeZoneOffsetInMilliSec(Long.valueOf(timeZoneOffsets[i]));
            }

            auditTrails.add(auditTrail);
        }

        return auditTrails;
    }
}
