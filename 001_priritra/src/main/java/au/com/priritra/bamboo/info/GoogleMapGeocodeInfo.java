/*
 * Declares geocoding an address into a GeocodeResponse and reverse geocoding latitude and
 * longitude strings into a String.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;

public interface GoogleMapGeocodeInfo {

    public GeocodeResponse geocode(String address);

    public String reverseGeocode(String latitude, String longitude);

}
