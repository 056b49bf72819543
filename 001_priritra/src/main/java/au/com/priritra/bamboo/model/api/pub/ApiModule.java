package au.com.priritra.bamboo.model.api.pub;

/**
 * A device module with its code and url, as listed in a Registration.
 */
public class ApiModule {

    private String code;
    private String url;

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
