package au.com.priritra.bamboo.utils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The ObjectMapper the services register their mix-ins on and the web apps' converters write
 * with. Within a web request both reach a mapper of that request alone, so a response is shaped
 * by the mix-ins its own request registered, whatever other requests register before or at the
 * same time. Outside a request this mapper itself is used.
 */
public class RequestObjectMapper extends ObjectMapper {

	private static final String REQUEST_MAPPER = RequestObjectMapper.class.getName();

	@Override
	public SerializationConfig getSerializationConfig() {
		ObjectMapper mapper = requestMapper();
		return mapper == null ? super.getSerializationConfig() : mapper.getSerializationConfig();
	}

	@Override
	public void writeValue(JsonGenerator jgen, Object value) throws IOException, JsonGenerationException,
			JsonMappingException {
		ObjectMapper mapper = requestMapper();
		if (mapper == null) {
			super.writeValue(jgen, value);
		} else {
			mapper.writeValue(jgen, value);
		}
	}

	/**
	 * The mapper of the current request, made at its first use; null outside a request.
	 */
	private ObjectMapper requestMapper() {
		RequestAttributes request = RequestContextHolder.getRequestAttributes();
		if (request == null) {
			return null;
		}
		ObjectMapper mapper = (ObjectMapper) request.getAttribute(REQUEST_MAPPER, RequestAttributes.SCOPE_REQUEST);
		if (mapper == null) {
			mapper = new ObjectMapper();
			request.setAttribute(REQUEST_MAPPER, mapper, RequestAttributes.SCOPE_REQUEST);
		}
		return mapper;
	}
}
