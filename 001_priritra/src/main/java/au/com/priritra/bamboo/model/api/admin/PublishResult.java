package au.com.priritra.bamboo.model.api.admin;

/**
 * API object holding the result code and message of a repository export.
 */
public class PublishResult {

    private String code;

    private String message;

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

}
