/*
 * Runs a push to an iPhone end to end against ApnsGatewayStandIn. setUp starts the gateway with
 * port 0 and points the JVM's javax.net.ssl.trustStore at the gateway's trust store. The test then
 * sets the core's SOCKS proxy to the gateway's own port, uploads a made-up .ipa and a keytool-made
 * PKCS#12 certificate through ConfigurationService.upload, registers a person's device and push
 * token, and broadcasts a message. The send happens on a task executor, so the test polls the
 * gateway's recorded notifications for the token. tearDown stops the cached APNS services,
 * restores the license and trust store, closes the core, and only then closes the gateway.
 */
package au.com.priritra.bamboo.business.service.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.CoreContextTest;
import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.RegistrationService;
import au.com.priritra.bamboo.model.ClientLicense;
import au.com.priritra.bamboo.model.api.pub.NotificationRegister;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.stubs.ApnsGatewayStandIn;

import com.notnoop.apns.ApnsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * A push to an iPhone, sent by the admin's push screen call, reaches the APNS stand-in through the
 * configured SOCKS proxy, with the push certificate uploaded the way the admin's distribution page
 * does.
 */
public class PushApnsStandInTest {

	/**
	 * The one bundle id that ties the test together. It goes into the .ipa's Info.plist, the
	 * certificate subject and the device's NotificationRegister, is looked up with findIphoneCert,
	 * and must appear in the client the gateway records.
	 */
	private static final String BUNDLE_ID = "au.com.priritra.bamboo.test";
	/**
	 * The device token that gets registered; it is compared case-insensitively with the tokens the
	 * gateway receives.
	 */
	private static final String TOKEN = "0a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9";

	/**
	 * One folder per test instance, holding the gateway's files, the core's data, the generated
	 * keystore and the upload files.
	 */
	private final File dir = new File("target/test-data/apns-" + System.nanoTime()).getAbsoluteFile();
	private ApnsGatewayStandIn standIn;
	private GenericXmlApplicationContext context;
	private String trustStore;
	private ClientLicense license;

	@Before
	public void setUp() throws Exception {
		standIn = new ApnsGatewayStandIn(0, new File(dir, "standin"), null).start();
		// Saved so tearDown can restore it, or clear it if it was unset, since the JVM-wide trust
		// store is changed for this test.
		trustStore = System.getProperty("javax.net.ssl.trustStore");
		System.setProperty("javax.net.ssl.trustStore", standIn.trustStore().getPath());
		// Saved because the test replaces this static field with a mock.
		license = Constants.CLIENT_LICENSE;
	}

	@After
	public void tearDown() throws Exception {
		// Services cached in this static map are stopped and the map is set to null, so none
		// outlives this test's gateway and core.
		if (Constants.APNS_SERVICES_MAP != null) {
			for (ApnsService service : Constants.APNS_SERVICES_MAP.values()) {
				if (service != null) {
					service.stop();
				}
			}
			Constants.APNS_SERVICES_MAP = null;
		}
		Constants.CLIENT_LICENSE = license;
		if (trustStore == null) {
			System.clearProperty("javax.net.ssl.trustStore");
		} else {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
		SecurityContextHolder.clearContext();
		if (context != null) {
			context.close();
		}
		// Closed last, after the core and its APNS services have stopped using it.
		standIn.close();
	}

	@Test
	public void aPushToAPersonReachesTheGatewayThroughTheSocksProxy() throws Exception {
		context = CoreContextTest.start("admin", new File(dir, "data"));
		CoreContextTest.signIn(context, "admin");
		// The mock returns true for any module name and -1 as the device limit.
		Constants.CLIENT_LICENSE = mock(ClientLicense.class);
		when(Constants.CLIENT_LICENSE.isModuleEnabled(anyString())).thenReturn(true);
		when(Constants.CLIENT_LICENSE.getDeviceLimit()).thenReturn(-1L);

		// the admin's configuration page: the SOCKS proxy
		ConfigurationService configurationService = context.getBean(ConfigurationService.class);
		Configuration configuration = configurationService.findGlobalConfiguration();
		// The proxy host and port point at the gateway itself, so the push has to pass through the
		// configured SOCKS setting to arrive.
		configuration.setSystemSocksProxyName("127.0.0.1");
		configuration.setSystemSocksProxyPort(String.valueOf(standIn.getPort()));
		configurationService.save(configuration);

		// the admin's distribution page: the app with its push certificate and password
		IphoneDist dist = new IphoneDist();
		dist.setNotificationApnsCertPassword("push-secret");
		dist.setNotificationTestMode("true");
		// The upload reads the bundle id from the .ipa and stores the certificate with the
		// password from dist. The assert below looks the certificate up by that bundle id.
		configurationService.upload(upload("Bamboo.ipa", ipa()), upload("push.p12", pushCertificate("push-secret")), dist);
		assertNotNull(configurationService.findIphoneCert(BUNDLE_ID));

		// a person whose iPhone registers and then registers its push token, as the API does
		OfficeService officeService = context.getBean(OfficeService.class);
		Office office = new Office();
		office.setName("Head Office");
		officeService.save(office);
		PersonService personService = context.getBean(PersonService.class);
		Person person = new Person();
		person.setFirstName("Jo");
		person.setLastName("Citizen");
		person.setEmail("jo@example.com");
		person.setOffice(officeService.findAll().get(0));
		personService.save(person);
		person = personService.findByEmail("jo@example.com");
		RegistrationService registrationService = context.getBean(RegistrationService.class);
		// register runs between acquireLock and releaseLock on the device id. The lock must be
		// free, or the assert fails before any registration.
		assertTrue(registrationService.acquireLock("jo-iphone"));
		registrationService.register("jo@example.com", "jo-iphone", "true", "iphone", "Jo's iPhone");
		registrationService.releaseLock("jo-iphone");
		NotificationRegister register = new NotificationRegister();
		register.setDeviceId("jo-iphone");
		register.setDeviceToken(TOKEN);
		register.setBundleId(BUNDLE_ID);
		NotificationService notificationService = context.getBean(NotificationService.class);
		// Links the push token and bundle id to the device registered above, so the broadcast can
		// find an iPhone target.
		assertTrue(notificationService.notificationRegister(register));

		// the admin's push screen
		notificationService.broadcastMessageToPerson(person.getId(), "Evacuate level 3");

		// sent on the task executor: wait for it
		ApnsGatewayStandIn.Notification received = null;
		// Polls every 100 ms for up to 20 s, checking every recorded notification for the token;
		// the loop ends once one matches.
		for (long end = System.currentTimeMillis() + 20000; received == null && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			for (ApnsGatewayStandIn.Notification notification : standIn.notifications()) {
				if (TOKEN.equalsIgnoreCase(notification.token)) {
					received = notification;
				}
			}
		}
		assertNotNull("no notification for the device token at the stand-in", received);
		// The payload must contain the message as a quoted JSON string.
		assertTrue(received.payload, received.payload.contains("\"Evacuate level 3\""));
		assertTrue(received.client, received.client.contains(BUNDLE_ID));
		// Exactly one notification in total, so the broadcast did not send twice.
		assertEquals(1, standIn.notifications().size());
	}

	/** An .ipa as the upload reads it: a zip with the app's Info.plist. */
	private static byte[] ipa() throws Exception {
		// A minimal Info.plist with only CFBundleIdentifier and CFBundleVersion, the fields this
		// test relies on.
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
				+ "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>"
				+ "<key>CFBundleIdentifier</key><string>" + BUNDLE_ID + "</string>"
				+ "<key>CFBundleVersion</key><string>1.0</string></dict></plist>\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The entry path follows the .ipa layout, Payload/<app>.app/Info.plist, where the
			// upload looks for the plist.
			zip.putNextEntry(new ZipEntry("Payload/Bamboo.app/Info.plist"));
			zip.write(plist.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** A PKCS#12 push certificate for the bundle id, made with the JDK's keytool. */
	private byte[] pushCertificate(String password) throws Exception {
		File p12 = new File(dir, "push.p12");
		// Runs the keytool from the running JVM's java.home: a 2048-bit RSA key valid for 30 days,
		// with the bundle id as the subject's UID and inside its CN. inheritIO sends keytool's
		// output to the test log.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "push", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "UID=" + BUNDLE_ID + ", CN=Apple Development IOS Push Services: " + BUNDLE_ID,
				"-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", password).inheritIO().start();
		// A nonzero exit code fails the test before an unreadable file is uploaded.
		assertEquals(0, keytool.waitFor());
		return Files.readAllBytes(p12.toPath());
	}

	private CommonsMultipartFile upload(String name, byte[] content) throws Exception {
		// A non-form file item with a size threshold of 1 << 20 = 1048576 bytes. Content up to
		// that size stays in memory, and larger content spills to a temp file in dir.
		DiskFileItem item = new DiskFileItem("file", "application/octet-stream", false, name, 1 << 20, dir);
		try (OutputStream out = item.getOutputStream()) {
			out.write(content);
		}
		return new CommonsMultipartFile(item);
	}
}
