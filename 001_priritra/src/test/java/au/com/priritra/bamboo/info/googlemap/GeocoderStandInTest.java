/*
 * Starts GeocoderStandIn, passes its URL to the core as googlemap.api.url, and saves two offices
 * that have an address but no coordinates through saveAndGeocode. The office with a known address
 * must get the geocoder's latitude and longitude as strings, and the unknown address must leave
 * both empty.
 */
package au.com.priritra.bamboo.info.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.priritra.bamboo.business.CoreContextTest;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.stubs.GeocoderStandIn;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Offices saved with only an address are geocoded through the stand-in for Google's geocoder.
 */
public class GeocoderStandInTest {

	private GeocoderStandIn geocoder;
	private GenericXmlApplicationContext admin;

	@After
	public void stop() {
		SecurityContextHolder.clearContext();
		if (admin != null) {
			admin.close();
		}
		if (geocoder != null) {
			geocoder.stop();
		}
	}

	@Test
	public void anOfficeSavedWithOnlyAnAddressGetsTheGeocodersCoordinates() throws Exception {
		// Started with port 0; the core reaches it only through geocoder.url().
		geocoder = GeocoderStandIn.start(0);
		Properties settings = new Properties();
		settings.setProperty("googlemap.api.url", geocoder.url());
		admin = CoreContextTest.start("admin", new File("target/test-data/geocoder-" + System.nanoTime()), settings);
		CoreContextTest.signIn(admin, "admin");
		OfficeService officeService = admin.getBean(OfficeService.class);

		officeService.saveAndGeocode(office("Harbour Office", "Sydney Opera House, Bennelong Point, Sydney"));
		// An address the geocoder returns no result for; saving must still succeed, with no
		// coordinates.
		officeService.saveAndGeocode(office("Lost Office", "42 Nowhere Road, Atlantis"));

		Office known = find(officeService, "Harbour Office");
		// Coordinates are stored as strings and compared exactly, so their format counts too.
		assertEquals("-33.8568", known.getLatitude());
		assertEquals("151.2153", known.getLongitude());
		Office unknown = find(officeService, "Lost Office");
		// isEmpty accepts both null and "", so either result passes.
		assertTrue(StringUtils.isEmpty(unknown.getLatitude()));
		assertTrue(StringUtils.isEmpty(unknown.getLongitude()));
	}

	private static Office office(String name, String address) {
		Office office = new Office();
		office.setName(name);
		office.setAddress(address);
		return office;
	}

	/**
	 * Searches findAll by exact name and fails with an AssertionError when the office is missing.
	 */
	private static Office find(OfficeService officeService, String name) {
		for (Office office : officeService.findAll()) {
			if (name.equals(office.getName())) {
				return office;
			}
		}
		throw new AssertionError("no office " + name);
	}
}
