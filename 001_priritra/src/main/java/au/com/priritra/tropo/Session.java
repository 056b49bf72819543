package au.com.priritra.tropo;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Tropo session JSON as Tropo posts it to the application when a session starts. Only the
 * parameters passed to the session API are kept; every other property is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {

	/**
	 * The "session" object wrapping the details.
	 */
	public Details session;

	/**
	 * Details of a Tropo session: the parameters given when it was created (token, action and the
	 * caller's own, such as to and message).
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Details {

		/**
		 * Null when Tropo sends no parameters.
		 */
		public Map<String, String> parameters;

	}

}
