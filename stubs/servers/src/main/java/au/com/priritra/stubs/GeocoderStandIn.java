// A stand-in for the Google geocoding service, which cannot be reached here. It answers the GETs of
// GoogleMapGeocodeInfoImpl (".../maps/api/geocode/json?...&address=..." or "&latlng=lat,lng") in
// Google's JSON shape from a few built-in Australian places, and prints each request on standard
// output.
package au.com.priritra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An address matches a place when every word of it, ignoring case and punctuation, is a word of
 * the place's name or address; a latlng matches the nearest place within {@link #MAX_KM}. The
 * answer is status "OK" with the matches, "ZERO_RESULTS" with none, or "INVALID_REQUEST" when
 * neither parameter is usable.
 */
public final class GeocoderStandIn {

	public static final String PATH = "/maps/api/geocode/json";
	public static final double MAX_KM = 5;

	/** A built-in place. */
	static final class Place {
		final String name;
		final String address;
		final double lat;
		final double lng;
		final Set<String> words = new HashSet<String>();

		Place(String name, String address, double lat, double lng) {
			this.name = name;
			this.address = address;
			this.lat = lat;
			this.lng = lng;
			words.addAll(words(name + " " + address));
		}
	}

	static final List<Place> PLACES = Arrays.asList(
			new Place("Sydney Opera House", "Bennelong Point, Sydney NSW 2000, Australia", -33.8568, 151.2153),
			new Place("Flinders Street Station", "Flinders St, Melbourne VIC 3000, Australia", -37.8183, 144.9671),
			new Place("Brisbane City Hall", "King George Square, Brisbane City QLD 4000, Australia", -27.4689, 153.0235),
			new Place("Adelaide Oval", "War Memorial Dr, North Adelaide SA 5006, Australia", -34.9156, 138.5961),
			new Place("Parliament House", "Parliament Dr, Canberra ACT 2600, Australia", -35.3081, 149.1245));

	private final HttpServer server;

	private GeocoderStandIn(HttpServer server) {
		this.server = server;
	}

	/** Starts on the given port of 127.0.0.1; 0 picks a free one. */
	public static GeocoderStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", GeocoderStandIn::handle);
		server.start();
		return new GeocoderStandIn(server);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The value for the core's googlemap.api.url setting. */
	public String url() {
		return "http://127.0.0.1:" + port() + PATH + "?sensor=false";
	}

	public void stop() {
		server.stop(0);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			int status = 200;
			String json;
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (!PATH.equals(exchange.getRequestURI().getPath())) {
				status = 404;
				json = "{\"status\":\"NOT_FOUND\",\"results\":[]}";
			} else if (!"GET".equals(exchange.getRequestMethod())) {
				status = 405;
				json = "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
			} else {
				json = answer(param(rawQuery, "address"), param(rawQuery, "latlng"));
			}
			System.out.println("[geocoder stand-in] " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI().getPath() + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + status
					+ " " + json);
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		} finally {
			exchange.close();
		}
	}

	/** The JSON reply for an address or a "lat,lng" pair, whichever is given. */
	static String answer(String address, String latlng) {
		List<Place> found = new ArrayList<Place>();
		if (address != null && !words(address).isEmpty()) {
			for (Place place : PLACES) {
				if (place.words.containsAll(words(address))) {
					found.add(place);
				}
			}
		} else if (latlng != null && latlng.matches("\\s*-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?\\s*")) {
			String[] parts = latlng.split(",");
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			Place nearest = null;
			double best = MAX_KM;
			for (Place place : PLACES) {
				double km = km(lat, lng, place.lat, place.lng);
				if (km <= best) {
					best = km;
					nearest = place;
				}
			}
			if (nearest != null) {
				found.add(nearest);
			}
		} else {
			return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
		}
		StringBuilder json = new StringBuilder("{\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK")
				.append("\",\"results\":[");
		for (int i = 0; i < found.size(); i++) {
			Place place = found.get(i);
			json.append(i == 0 ? "" : ",").append("{\"formatted_address\":\"").append(place.address)
					.append("\",\"geometry\":{\"location\":{\"lat\":").append(place.lat).append(",\"lng\":")
					.append(place.lng).append("}}}");
		}
		return json.append("]}").toString();
	}

	/** Lower-case words, with St, Dr, Rd and Ave standing for their long forms. */
	static Set<String> words(String text) {
		Set<String> words = new HashSet<String>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word.equals("street") ? "st" : word.equals("drive") ? "dr"
						: word.equals("road") ? "rd" : word.equals("avenue") ? "ave" : word);
			}
		}
		return words;
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** The decoded value of a query parameter, or null. */
	private static String param(String rawQuery, String name) throws UnsupportedEncodingException {
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	/** Runs until killed; the one argument is the port, 8089 when left out. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		GeocoderStandIn standIn = start(port);
		System.out.println("[geocoder stand-in] listening at " + standIn.url());
	}
}
