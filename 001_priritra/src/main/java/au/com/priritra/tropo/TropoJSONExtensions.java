package au.com.priritra.tropo;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads the JSON Tropo posts to the application.
 */
public final class TropoJSONExtensions {

	/**
	 * Shared; an ObjectMapper is thread-safe once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(
			DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private TropoJSONExtensions() {
	}

	/**
	 * 
	 * @param json The session JSON, {"session":{...,"parameters":{...}}}
	 * @return The session read from the JSON
	 * @throws IOException If the JSON cannot be parsed or does not fit a session
	 */
	public static Session readSessionFromJson(String json) throws IOException {
		return MAPPER.readValue(json, Session.class);
	}

}
