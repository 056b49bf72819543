package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Constants;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Result of a publish step on one server. Unknown properties are ignored so that the derived
 * success property can be read back from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishResult {

    private String code;
    private String message;
    private String serverUrl;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * True only when the code is PUBLISH_SUCCESS.
     */
    public boolean isSuccess() {
        return Constants.API_CODE_PUBLISH_SUCCESS.equals(code);
    }
}
