package au.com.priritra.bamboo.model.api.admin;

/**
 * Represent Geodet position, adding coordinate points to object
 */
public class GeodeticPosition {
    /**
     * Public mutable fields. The constructor stores latitude in lat, longitude in lon, and h as
     * given.
     */
    public double lat;
	public double lon;
	public double h;

	/**
	 * All three fields start at 0.0.
	 */
	public GeodeticPosition() {}

	/**
	 * Create object with latitude, longitude, and altitude as in constructor
	 * @param latitude
	 * @param longitude
	 * @param h
	 */
	public GeodeticPosition(final double latitude, final double longitude, final double h){
		lat = latitude;
		lon = longitude;
		this.h = h;
	}

}
