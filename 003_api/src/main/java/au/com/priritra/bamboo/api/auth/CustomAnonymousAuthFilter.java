package au.com.priritra.bamboo.api.auth;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

/**
 * Authorisation filter for the API.
 */
public class CustomAnonymousAuthFilter extends AnonymousAuthenticationFilter {
	private static final Log LOG = LogFactory.getLog(CustomAnonymousAuthFilter.class);

	private AuthService authService;

	ResourceBundle resourceBundle = ResourceBundle.getBundle("validation-messages");
	ResourceBundle appResourceBundle = ResourceBundle.getBundle("applicationResources");

	String errorCode = "";
	String errorMessage = "";

	private static final String BASIC_AUTH = "Basic ";
	private static final String ERROR_RESPONSE_PARAMETER = "?errorresponse=";
	private static final String EMAIL_PARAMETER = "email";
	private static final String DEVICEID_PARAMETER = "deviceId";

	private static final String AUTHORIZATION_PARAMETER = "Authorization";
	private static final String SEPARATOR = "~";

	/**
	 * {@inheritDoc}
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException {
		LOG.debug("Entering the doFilter method");

		HttpServletRequest httpRequest = (HttpServletRequest) req;

		String email = httpRequest.getParameter(EMAIL_PARAMETER);
		String deviceId = httpRequest.getParameter(DEVICEID_PARAMETER);
		String securityToken = httpRequest.getHeader(AUTHORIZATION_PARAMETER);

		LOG.debug("uri=" + httpRequest.getRequestURI());
		LOG.debug("email=" + email);
		LOG.debug("deviceId=" + deviceId);
		LOG.debug("secureToken in header present=" + StringUtils.isNotEmpty(securityToken));

		// base64 decode email if it is base64 encoded
		if (email != null && Base64.isBase64(email.getBytes())) {
			// A plain address contains '@', which is not a base64 character, so it is left as is.
			// Only base64-looking values are decoded.
			email = new String(Base64.decode(email.getBytes()));
			LOG.debug("base64 decoded email=" + email);
		}

		// if securityToken is not in header, get from params.
		if (StringUtils.isEmpty(securityToken)) {
			securityToken = httpRequest.getParameter(AUTHORIZATION_PARAMETER);
			LOG.debug("secureToken in param present=" + StringUtils.isNotEmpty(securityToken));
		}

		// remove control characters
		email = StringUtils.trimToEmpty(email).replaceAll("\\p{Cntrl}", "");
		deviceId = StringUtils.trimToEmpty(deviceId).replaceAll("\\p{Cntrl}", "");
		securityToken = StringUtils.trimToEmpty(securityToken).replaceAll("\\p{Cntrl}", "");

		if (LOG.isDebugEnabled()) {
			LOG.debug("after strip off control chars");
			LOG.debug("email=" + email);
			LOG.debug("deviceId=" + deviceId);
			LOG.debug("secureToken present=" + StringUtils.isNotEmpty(securityToken));
		}

		// check request parameters
		String responseErrorMsg = isAPIRequestValid(httpRequest, email, deviceId, securityToken);

		// check if any error message
		if (!StringUtils.isEmpty(responseErrorMsg)) {
			req.getRequestDispatcher("/apierror" + responseErrorMsg).forward(req, res);
			return;
		}

		// create anonymous authentication and proceed
		SecurityContextHolder.getContext().setAuthentication(createAuthentication(httpRequest));
		LOG.debug("Exiting the doFilter method");
		// the controllers read the email from the request again, so they are handed the decoded one
		final String decodedEmail = email;
		chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
			public String getParameter(String name) {
				return EMAIL_PARAMETER.equals(name) ? decodedEmail : super.getParameter(name);
			}

			public String[] getParameterValues(String name) {
				return EMAIL_PARAMETER.equals(name) ? new String[] { decodedEmail } : super.getParameterValues(name);
			}
		}, res);
	}

	/**
	 * Validates the user, device and secure token of the request
	 * 
	 * @param req
	 * @param email
	 * @param deviceId
	 * @param securityToken
	 * @return error response parameters, or empty string if the request is valid
	 */
	private String isAPIRequestValid(HttpServletRequest req, String email, String deviceId, String securityToken) {
		// The buffer starts with the prefix. If it is still unchanged at the end, no error was
		// added and "" is returned.
		StringBuffer responseErrorMsg = new StringBuffer(ERROR_RESPONSE_PARAMETER);
		try {

			String pathInfo = req.getPathInfo();

			// The lookup runs before the empty-email check. With an empty email its result is
			// ignored and only e1 is reported.
			Person person = authService.findByEmail(email);

			// check user exists
			if (StringUtils.isEmpty(email)) {
				// Checks do not stop at the first failure. Every failing check appends its own
				// code~message~ pair.
				appendErrorMessages(responseErrorMsg, "e1");
			} else if (person != null) {
				LOG.debug("found user with email id " + email);
			} else {
				appendErrorMessages(responseErrorMsg, "e7");
			}

			// check device id exists
			if (StringUtils.isEmpty(deviceId)) {
				appendErrorMessages(responseErrorMsg, "e4");
			}

			// device token
			if (StringUtils.isEmpty(securityToken)) {
				appendErrorMessages(responseErrorMsg, "e5");
			} else {

				// This lookup runs even when deviceId is empty, so e4 and a later device error can
				// both be reported.
				Licencee licencee = authService.findLicencee(deviceId);
				String deviceStatusCode = "";
				if (licencee != null) {
					deviceStatusCode = licencee.getStatusCode();
					LOG.debug("device status=" + deviceStatusCode);

					// check device is still active
					if (!StringUtils.equals("active", deviceStatusCode)) {
						appendErrorMessages(responseErrorMsg, "e29");
					}
				}

				// handle different validations for registration and other requests
				if (isRegisterationRequest(pathInfo)) {

					// get secure token from user instead of device for registration on a new device
					String userSecureToken = "";
					// Registration compares the token with the person's own secure token, because
					// the device may not have a record yet.
					if (person != null) {
						userSecureToken = person.getSecureToken();
					}

					LOG.debug("user secure token present=" + StringUtils.isNotEmpty(userSecureToken));

					// The header must equal "Basic " + the stored token exactly. The stored token
					// is used as is, not encoded here.
					if (StringUtils.isEmpty(userSecureToken)
							|| !StringUtils.equals(securityToken, BASIC_AUTH + userSecureToken)) {
						appendErrorMessages(responseErrorMsg, "e26");
					} else {
						// valid username and password

						// if device already registered under different person id
						if (licencee != null && person != null
								&& !StringUtils.equals(licencee.getPersonId(), person.getId())) {
							LOG.debug("found device registered under person id=" + licencee.getPersonId());

							// need to check if the originally registered person exists
							// if the person doesn't exist, allow user to register this device
							Person originalRegisteredPerson = authService.findPersonById(licencee.getPersonId());

							// If the device's original owner no longer exists, the device record
							// is deleted and no error is added, so registration can go ahead.
							if (originalRegisteredPerson == null) {
								LOG.debug("registered person doesn't exist anymore=" + licencee.getPersonId());
								LOG.debug("deleting orphan device=" + licencee.getDeviceId());
								// delete orphan device record
								authService.deleteDevice(licencee.getDeviceId());
							} else {
								LOG.debug("device already registered under person id=" + licencee.getPersonId());
								appendErrorMessages(responseErrorMsg, "e35");
							}
						}
					}

				} else {
					// non-register requests

					if (licencee == null) {
						// Every non-registration request needs an already registered device.
						appendErrorMessages(responseErrorMsg, "e8");
					} else {
						String deviceSecureToken = licencee.getSecureToken();
						LOG.debug("device secure token present=" + StringUtils.isNotEmpty(deviceSecureToken));

						if (StringUtils.isEmpty(deviceSecureToken)
								|| !StringUtils.equals(securityToken, BASIC_AUTH + deviceSecureToken)) {
							appendErrorMessages(responseErrorMsg, "e6");
						} else {
							// valid username and password
							// check user and device matches
							if (licencee != null && person != null
									&& !StringUtils.equals(licencee.getPersonId(), person.getId())) {
								// A valid device token still fails with e35 when the device
								// belongs to another person. If the person was not found, this
								// check is skipped.
								LOG.debug("device and person not matched. device's person id=" + licencee.getPersonId()
										+ " person id=" + person.getId());
								appendErrorMessages(responseErrorMsg, "e35");
							}
						}
					}

				}
			}

		} catch (Exception e) {
			// Any exception, from a lookup or from a missing bundle key, adds e10 after whatever
			// errors were already collected.
			appendErrorMessages(responseErrorMsg, "e10");
		}

		return responseErrorMsg.toString().equalsIgnoreCase(ERROR_RESPONSE_PARAMETER) ? "" : responseErrorMsg
				.toString();
	}

	/**
	 * Append error messages to response
	 * 
	 * @param responseErrorMsg
	 * @param errCode
	 */
	private void appendErrorMessages(StringBuffer responseErrorMsg, String errCode) {
		// Unlike in the app download filter, no prefix is added here, because the caller seeds the
		// buffer with it.
		responseErrorMsg.append(resourceBundle.getString("api.errors." + errCode + ".code"));
		responseErrorMsg.append(SEPARATOR + resourceBundle.getString("api.errors." + errCode + ".message")
				+ SEPARATOR);
	}

	public void setAuthService(AuthService authService) {
		this.authService = authService;
	}

	private boolean isRegisterationRequest(String pathInfo) {
		// startsWith returns false for null, so a request without path info is treated as
		// non-registration. Any path beginning with "/register" counts as registration.
		return StringUtils.startsWith(pathInfo, "/register");
	}
}
