/*
 * Sends one message to a person who has a BlackBerry device reached through a BES and a Windows
 * phone device with a push URI. Both point at one PushStandIn HTTP server. The test starts the
 * server and the core with a mocked license, saves the person and a BES at the server's port,
 * registers both devices, assigns the BES to the BlackBerry's licencee, then broadcasts. It polls
 * the server's recorded requests, sorting them by path, until one BlackBerry and two Windows
 * requests arrive, and checks their query, body, headers and status. @After restores the license
 * and closes the core and the server.
 */
package au.com.priritra.bamboo.business.service.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import au.com.priritra.bamboo.business.BesService;
import au.com.priritra.bamboo.business.CoreContextTest;
import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.RegistrationService;
import au.com.priritra.bamboo.model.ClientLicense;
import au.com.priritra.bamboo.model.api.pub.NotificationRegister;
import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.stubs.PushStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A message to a person reaches their BlackBerry (through its BES) and Windows devices, here the
 * push stand-in.
 */
public class PushHttpStandInTest {

	/**
	 * Captured when the test instance is built, before the test swaps in a mock.
	 */
	private final ClientLicense licenseBefore = Constants.CLIENT_LICENSE;
	private PushStandIn push;
	private GenericXmlApplicationContext admin;

	@After
	public void stop() {
		Constants.CLIENT_LICENSE = licenseBefore;
		SecurityContextHolder.clearContext();
		if (admin != null) {
			admin.close();
		}
		if (push != null) {
			push.stop();
		}
	}

	@Test
	public void aMessageToAPersonReachesTheirBlackBerryAndWindowsDevices() throws Exception {
		// Started with port 0; the test reads the actual port back with port() wherever it needs
		// it.
		push = PushStandIn.start(0);
		admin = CoreContextTest.start("admin", new File("target/test-data/push-" + System.nanoTime()));
		CoreContextTest.signIn(admin, "admin");
		ClientLicense license = mock(ClientLicense.class);
		when(license.isModuleEnabled(anyString())).thenReturn(true);
		when(license.getDeviceLimit()).thenReturn(-1L);
		Constants.CLIENT_LICENSE = license;

		Person person = new Person();
		person.setFirstName("Jo");
		person.setLastName("Citizen");
		person.setEmail("jo@example.com");
		admin.getBean(PersonService.class).save(person);
		// Read back by email to get the id the save assigned, which the broadcast needs.
		person = admin.getBean(PersonService.class).findByEmail("jo@example.com");

		// the admin's BES page, then the devices registering as the api's controllers do
		Bes bes = new Bes();
		bes.setName("Head Office BES");
		bes.setDomain("example.com");
		bes.setIpAddress("127.0.0.1");
		bes.setPort(push.port());
		bes.setEncrypted(false);
		BesService besService = admin.getBean(BesService.class);
		besService.save(bes);
		// The device token "2100000A" and port "100" are expected back as the DESTINATION and PORT
		// query parameters of the BlackBerry request.
		register("bb-jo", "blackberry", "2100000A", "100", "");
		// The Windows push URI is a path on the same server, WINDOWS_PREFIX + "jo-lumia", which
		// every Windows request must hit.
		String windowsUri = "http://127.0.0.1:" + push.port() + PushStandIn.WINDOWS_PREFIX + "jo-lumia";
		register("wp-jo", "windowsphone", "", "", windowsUri);

		// the admin's person page assigns the BES to the BlackBerry
		LicenceeService licenceeService = admin.getBean(LicenceeService.class);
		// Looked up after registration, and the BES is then set by id, so the BlackBerry message
		// goes to the BES's address and port.
		Licencee blackBerry = licenceeService.findByDeviceId("bb-jo");
		blackBerry.setBesId(besService.findByName("Head Office BES").getId());
		licenceeService.save(blackBerry);

		admin.getBean(NotificationService.class).broadcastMessageToPerson(person.getId(), "Evacuate level 3");

		List<PushStandIn.Received> bb = new ArrayList<PushStandIn.Received>();
		List<PushStandIn.Received> windows = new ArrayList<PushStandIn.Received>();
		// Polls every 100 ms, up to 100 times. The lists are rebuilt from push.received() on each
		// pass, and any request not on BB_PATH counts as Windows.
		for (int i = 0; i < 100 && (bb.size() < 1 || windows.size() < 2); i++) {
			Thread.sleep(100);
			bb.clear();
			windows.clear();
			for (PushStandIn.Received request : push.received()) {
				(request.path.equals(PushStandIn.BB_PATH) ? bb : windows).add(request);
			}
		}
		assertEquals(1, bb.size());
		assertEquals("2100000A", bb.get(0).query.get("DESTINATION"));
		assertEquals("100", bb.get(0).query.get("PORT"));
		assertEquals("Evacuate level 3", bb.get(0).body);
		assertEquals(200, bb.get(0).status);
		// Two Windows requests for one device; the checks below expect a "toast" target first,
		// then a "token" target.
		assertEquals(2, windows.size());
		for (PushStandIn.Received request : windows) {
			assertEquals(PushStandIn.WINDOWS_PREFIX + "jo-lumia", request.path);
			assertTrue(request.body, request.body.contains("Evacuate level 3"));
			assertEquals(200, request.status);
		}
		assertEquals("toast", windows.get(0).headers.get("X-WindowsPhone-Target"));
		assertEquals("token", windows.get(1).headers.get("X-WindowsPhone-Target"));
	}

	/** As RegisterController's /register, then NotificationController's /notification/register. */
	private void register(String deviceId, String clientType, String token, String port, String windowsUri) {
		RegistrationService registrationService = admin.getBean(RegistrationService.class);
		assertTrue(registrationService.acquireLock(deviceId));
		registrationService.register("jo@example.com", deviceId, "true", clientType, deviceId + " phone");
		registrationService.releaseLock(deviceId);
		NotificationRegister notificationRegister = new NotificationRegister();
		notificationRegister.setDeviceId(deviceId);
		notificationRegister.setDeviceToken(token);
		notificationRegister.setPort(port);
		notificationRegister.setBundleId("");
		notificationRegister.setWindowsUri(windowsUri);
		assertTrue(admin.getBean(NotificationService.class).notificationRegister(notificationRegister));
	}
}
