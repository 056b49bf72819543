package au.com.priritra.tropo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts outbound Tropo sessions through Tropo's REST session API. The API's URL is read from the
 * system property tropo.session.url on every call, defaulting to a local address.
 */
public final class TropoCreateSessionExtensions {

	private static final Log LOG = LogFactory.getLog(TropoCreateSessionExtensions.class);

	/**
	 * System property holding the URL of the session API, e.g. https://api.tropo.com/1.0/sessions
	 */
	public static final String SESSION_URL_PROPERTY = "tropo.session.url";

	public static final String DEFAULT_SESSION_URL = "http://127.0.0.1:8090/1.0/sessions";

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;

	private static final int READ_TIMEOUT_MILLIS = 30000;

	private static final String ENCODING = "UTF-8";

	private TropoCreateSessionExtensions() {
	}

	/**
	 * Creates a session with a GET of {url}?action=create&token={token}&{name}={value}...; Tropo
	 * hands the parameters on to the application in the session JSON.
	 * 
	 * @param token The token of the Tropo application to start
	 * @param headers The session parameters (null values are left out)
	 * @return The response body; the caller closes it
	 * @throws IOException If the request fails or Tropo answers with an error status
	 */
	public static InputStream createSession(String token, Map<String, String> headers) throws IOException {
		String sessionUrl = System.getProperty(SESSION_URL_PROPERTY, DEFAULT_SESSION_URL);

		StringBuilder query = new StringBuilder();
		appendParameter(query, "action", "create");
		appendParameter(query, "token", token);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// action and token are set above and are not sent twice
				if (!"action".equals(header.getKey()) && !"token".equals(header.getKey())) {
					appendParameter(query, header.getKey(), header.getValue());
				}
			}
		}

		URL url = new URL(sessionUrl + (sessionUrl.indexOf('?') < 0 ? "?" : "&") + query);
		// the query carries the token, so only the session API's URL is logged
		LOG.debug("Creating Tropo session at " + sessionUrl);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		connection.setUseCaches(false);

		int status = connection.getResponseCode();
		if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
			InputStream error = connection.getErrorStream();
			if (error != null) {
				error.close();
			}
			connection.disconnect();
			throw new IOException("Tropo session API answered HTTP " + status + " " + connection.getResponseMessage());
		}
		return connection.getInputStream();
	}

	private static void appendParameter(StringBuilder query, String name, String value) throws UnsupportedEncodingException {
		if (name == null || value == null) {
			return;
		}
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(name, ENCODING)).append('=').append(URLEncoder.encode(value, ENCODING));
	}

}
