/*
 * Gives API controllers a JSON error and notice report that they fill while handling a request and
 * flush at its end. Subclasses call addError or addNotice as checks fail, then call buildResponse,
 * which writes the JSON and empties both maps. The maps are kept per thread, so one controller
 * instance can serve many requests at once without them seeing each other's messages. The
 * exception handlers use the same path, so any messages gathered before the failure appear in the
 * error body too.
 */
package au.com.priritra.bamboo.controller.admin.api.controller;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

public abstract class ApiController implements MessageSourceAware {
	private static final Log LOG = LogFactory.getLog(ApiController.class);

	protected Map<String, String> errors = perThreadMap();

	protected Map<String, String> notices = perThreadMap();

	/**
	 * Returns a map backed by a ThreadLocal HashMap, so each request thread reads and writes its
	 * own entries. Entries stay on a pooled thread until cleared, which is why buildResponse must
	 * end every request.
	 */
	private static Map<String, String> perThreadMap() {
		final ThreadLocal<Map<String, String>> local = new ThreadLocal<Map<String, String>>() {
			@Override
			protected Map<String, String> initialValue() {
				return new HashMap<>();
			}
		};
		// Only entrySet and put are overridden; AbstractMap builds get, containsKey, isEmpty,
		// keySet and clear on top of them, so all of these act on the calling thread's map.
		return new AbstractMap<String, String>() {
			@Override
			public Set<Map.Entry<String, String>> entrySet() {
				return local.get().entrySet();
			}

			@Override
			public String put(String key, String value) {
				return local.get().put(key, value);
			}
		};
	}

	protected MessageSourceAccessor messageSource;

	protected void clear() {
		this.errors.clear();
		this.notices.clear();
	}

	public String getMessage(String code) {
		return messageSource.getMessage(code);
	}

	/**
	 * A repeated id keeps both messages, for example addError("x", "a") then addError("x", "b")
	 * stores "a ; b".
	 */
	public void addError(String id, String message) {
		if (this.errors.containsKey(id)) {
			errors.put(id, errors.get(id).concat(" ; ").concat(message));
		} else {
			errors.put(id, message);
		}
	}

	public void addNotice(String id, String message) {
		if (this.notices.containsKey(id)) {
			notices.put(id, notices.get(id).concat(" ; ").concat(message));
		} else {
			notices.put(id, message);
		}
	}

	/**
	 * Builds the JSON by hand, for example {"success": "false", "errors" : [{"id": "x", "message"
	 * : "a ; b"}]}; success is a quoted string and notices are added even when it is true.
	 */
	public String buildResponse() {
		boolean success = errors.isEmpty();

		StringBuilder response = new StringBuilder("{\"success\": \"").append(success).append("\"");

		if (!success) {
			response.append(", \"errors\" : [");
			boolean appendComma = false;
			Iterator<String> errorsIt = errors.keySet().iterator();
			while (errorsIt.hasNext()) {
				String error = errorsIt.next();
				if (appendComma) {
					response.append(",");
				}
				response.append("{\"id\": \"")
						.append(StringEscapeUtils.escapeJava(error))
						.append("\", \"message\" : \"")
						.append(StringEscapeUtils.escapeJava(StringUtils.trimToEmpty(errors.get(error)).replaceAll("\"", "'")))
						.append("\"}");
				// Removing through the key iterator deletes from the thread's backing map, so the
				// maps drain as they are written.
				errorsIt.remove();
				appendComma = true;
			}
			response.append("]");
		}
		if (!notices.isEmpty()) {
			response.append(", \"notices\" : [");
			boolean appendComma = false;
			Iterator<String> noticesIt = notices.keySet().iterator();
			while (noticesIt.hasNext()) {
				String notice = noticesIt.next();
				if (appendComma) {
					response.append(",");
				}
				response.append("{\"id\": \"")
						.append(StringEscapeUtils.escapeJava(notice))
						.append("\", \"message\" : \"")
						.append(StringEscapeUtils.escapeJava(notices.get(notice).replaceAll("\"", "'")))
						.append("\"}");
				noticesIt.remove();
				appendComma = true;
			}
			response.append("]");
		}
		response.append("}");
		// Clears this thread's state so that the next request on the same thread starts empty.
		this.clear();
		return response.toString();
	}

	/**
	 * I/O and runtime failures answer 422 and servlet failures answer 400, each with a JSON body
	 * whose error id is the exception type.
	 */
	@ExceptionHandler(IOException.class)
	@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
	@ResponseBody
	public String handleIoException(Exception ex) {
		addError("IOException", ex.getMessage());
		LOG.error(ex);
		return buildResponse();
	}

	@ExceptionHandler(RuntimeException.class)
	@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
	@ResponseBody
	public String handleRuntimeException(Exception ex) {
		addError("RuntimeException", ex.getMessage());
		LOG.error(ex);
		return buildResponse();
	}

	@ExceptionHandler(ServletException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public String handleServletException(Exception ex) {
		addError("ServletException", ex.getMessage());
		LOG.error(ex);
		return buildResponse();
	}

	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = new MessageSourceAccessor(messageSource);
	}
}
