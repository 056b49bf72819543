package au.com.priritra.bamboo.model.googlemap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Reply of the Google Geocoding service, read from its JSON. Properties not mapped here are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeocodeResponse {

    /**
     * The service status, "OK" when at least one result was found.
     */
    private String status;
    /**
     * Null until set; the service returns the best match first.
     */
    private GeocodeResults[] results;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public GeocodeResults[] getResults() {
        return results;
    }

    public void setResults(GeocodeResults[] results) {
        this.results = results;
    }
}
