/*
 * Calls the geocoding web service configured by googlemap.api.url and maps its JSON reply onto
 * GeocodeResponse. Each call builds its own RestTemplate with a Jackson converter as its only
 * converter, appends either an encoded address or a latitude,longitude pair to the configured URL,
 * and sends a GET. geocode returns the whole response, while reverseGeocode reduces it to the
 * first result's formatted address. The configured URL must already carry a query string, because
 * both methods add their parameter with "&".
 */
package au.com.priritra.bamboo.info.googlemap;

import au.com.priritra.bamboo.info.GoogleMapGeocodeInfo;
import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

@Repository("googleMapGeocodeInfo")
@Transactional
public class GoogleMapGeocodeInfoImpl implements GoogleMapGeocodeInfo {

	@Autowired
	@Value("${googlemap.api.url}")
	private String googleMapApiUrl;

	@Override
	public GeocodeResponse geocode(String address) {

		// The Jackson converter is the only converter registered, so the reply body is read as
		// JSON into GeocodeResponse.
		List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
		MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
		converters.add(jsonConverter);

		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setMessageConverters(converters);

		String url;
		try {
			// defaultString turns a null address into an empty one. Encoding keeps spaces and
			// commas intact, so "1 Main St" becomes "1+Main+St".
			url = googleMapApiUrl + "&address=" + URLEncoder.encode(StringUtils.defaultString(address), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch only wraps the checked exception.
			throw new IllegalStateException(e);
		}

		// Passing a URI sends the already encoded string as it is, so RestTemplate does not encode
		// it a second time.
		GeocodeResponse response = restTemplate.getForObject(URI.create(url),
				GeocodeResponse.class);

		return response;
	}
	
	@Override
	public String reverseGeocode(String longitude, String latitude) {
		
		String address = "";
		
		List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
		MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
		converters.add(jsonConverter);

		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setMessageConverters(converters);

		// Latitude goes first even though the method takes longitude first, and neither value is
		// encoded. For example, longitude "151.2" and latitude "-33.8" give "&latlng=-33.8,151.2".
		String url = googleMapApiUrl + "&latlng=" + latitude + "," + longitude;

		GeocodeResponse response = restTemplate.getForObject(url,
				GeocodeResponse.class);
		
		// The result is the empty string when the response is null or its status is not "OK". When
		// the status is "OK", only the first result is used.
		if (response != null && "OK".equals(response.getStatus())) {
			address = response.getResults()[0].getFormattedAddress();
		}

		return address;
	}

}
