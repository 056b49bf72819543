package au.com.priritra.bamboo.model.googlemap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One result of a Google Geocoding reply: the formatted address and its coordinates. Properties
 * not mapped here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeocodeResults {

    @JsonProperty("formatted_address")
    private String formattedAddress;
    private Geometry geometry;

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * The geometry of a result; only its location is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Geometry {

        private Location location;

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }

    /**
     * Latitude and longitude, kept as text as they are stored on offices and relocations.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Location {

        private String lat;
        private String lng;

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }
    }
}
