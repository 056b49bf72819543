/*
 * Collects error and notice messages as string-to-string maps for one response. Registered as a
 * Spring component in request scope, so each HTTP request gets its own instance and messages added
 * during one request do not reach another.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * API response object.
 */
@Component
@Scope(value = "request")
public class ApiResponse {
    /**
     * Both maps start empty rather than null, so entries can be put straight away; setErrors and
     * setNotices replace the whole map, and passing null would undo that.
     */
    private Map<String, String> errors = new HashMap<String, String>();
    private Map<String, String> notices = new HashMap<String, String>();

    public void setErrors(Map<String, String> errors) {
        this.errors = errors;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public void setNotices(Map<String, String> notices) {
        this.notices = notices;
    }

    public Map<String, String> getNotices() {
        return notices;
    }
}
