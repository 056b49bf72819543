/*
 * Builds the core Spring context of one web app from bamboo-core.xml, with a properties bean
 * naming the app and its data folder, then runs that app's repository set-up; the other core tests
 * reuse start and signIn. Each test keeps its contexts in the admin and api fields, so the @After
 * method closes whichever were started and clears the signed-in user even when an assertion fails
 * part way. One test restarts the admin app on the same folder to check that saved data survives.
 * The other runs both apps on one folder to check that a write by one is read by the other.
 */
package au.com.priritra.bamboo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Starts the core context as each web app does, on repositories under a fresh data folder.
 */
public class CoreContextTest {

	/**
	 * nanoTime gives each run its own folder under target, so nothing left by an earlier run is
	 * read back; the shared-data test adds "-shared" to this path.
	 */
	private static final File DATA = new File("target/test-data/" + System.nanoTime());

	/**
	 * Fields rather than locals, so close can shut them after a failed assertion; each stays null
	 * when its test does not start that app.
	 */
	private GenericXmlApplicationContext admin;
	private GenericXmlApplicationContext api;

	/**
	 * The core context of one web app, started the way its startup listener does.
	 */
	public static GenericXmlApplicationContext start(String app, File data) {
		return start(app, data, new Properties());
	}

	/**
	 * As {@link #start(String, File)}, with further settings that override bamboo.properties.
	 */
	public static GenericXmlApplicationContext start(String app, File data, Properties settings) {
		// The caller's settings are copied first and bamboo.app and bamboo.data.dir are set after
		// them, so settings can never change the app or the folder.
		Properties properties = new Properties();
		properties.putAll(settings);
		properties.setProperty("bamboo.app", app);
		properties.setProperty("bamboo.data.dir", data.getAbsolutePath());
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// Registered before load and refresh, so the bean is already in the factory when refresh
		// creates the beans defined in bamboo-core.xml.
		context.getBeanFactory().registerSingleton("bambooAppProperties", properties);
		context.load("classpath:bamboo-core.xml");
		context.refresh();
		RepositoryService repositoryService = context.getBean(RepositoryService.class);
		// Both apps get device data and audit set-up; after that only "admin" gets initAdmin, and
		// every other name, not just "api", gets initApi.
		repositoryService.initDeviceData();
		repositoryService.initDeviceAudit();
		if ("admin".equals(app)) {
			repositoryService.initAdmin();
		} else {
			repositoryService.initApi();
		}
		return context;
	}

	public static void signIn(GenericXmlApplicationContext context, String username) {
		// The token is built directly from the loaded UserDetails, with its authorities and null
		// credentials, so no password is checked before service calls run as that user.
		UserDetails user = context.getBean(AuthService.class).loadUserByUsername(username);
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
	}

	@After
	public void close() {
		SecurityContextHolder.clearContext();
		for (GenericXmlApplicationContext context : new GenericXmlApplicationContext[] { admin, api }) {
			if (context != null) {
				context.close();
			}
		}
	}

	@Test
	public void officesAndPersonsAreKeptAcrossARestart() {
		admin = start("admin", DATA);
		signIn(admin, "admin");
		OfficeService officeService = admin.getBean(OfficeService.class);
		PersonService personService = admin.getBean(PersonService.class);

		Office office = new Office();
		office.setName("Head Office");
		office.setAddress("1 George Street, Sydney");
		officeService.save(office);
		Office saved = officeService.findAll().get(0);
		assertEquals("Head Office", saved.getName());

		Person person = new Person();
		person.setFirstName("Jo");
		person.setLastName("Citizen");
		person.setEmail("jo@example.com");
		person.setOffice(saved);
		personService.save(person);
		Person found = personService.findByEmail("jo@example.com");
		assertEquals("Citizen", found.getLastName());
		assertNotNull(found.getSecureToken());

		// Closing and starting again on the same DATA folder shows that the office and person come
		// from storage, not from the first context's memory.
		admin.close();
		admin = start("admin", DATA);
		signIn(admin, "admin");
		officeService = admin.getBean(OfficeService.class);
		personService = admin.getBean(PersonService.class);

		found = personService.findByEmail("jo@example.com");
		assertEquals("Head Office", found.getOffice().getName());
		// The person is deleted before the office it refers to, and the office is found by the id
		// saved before the restart.
		personService.delete(found);
		assertNull(personService.findByEmail("jo@example.com"));
		officeService.delete(officeService.findById(saved.getId()));
		assertTrue(officeService.findAll().isEmpty());
	}

	@Test
	public void deviceDataWrittenByOneWebAppIsReadByTheOther() throws Exception {
		// A separate folder, so this test does not read the configuration written by the other
		// test.
		File data = new File(DATA + "-shared");
		admin = start("admin", data);
		api = start("api", data);

		ConfigurationService adminConfiguration = admin.getBean(ConfigurationService.class);
		Configuration configuration = adminConfiguration.findGlobalConfiguration();
		configuration.setExportCompanyName("Acme Emergency");
		adminConfiguration.save(configuration);

		ConfigurationService apiConfiguration = api.getBean(ConfigurationService.class);
		String name = null;
		// The api app may see the change late, so this polls every 200 ms up to 50 times (about 10
		// s) and stops as soon as the name matches.
		for (int i = 0; i < 50 && !"Acme Emergency".equals(name); i++) {
			Thread.sleep(200);
			name = apiConfiguration.findGlobalConfiguration().getExportCompanyName();
		}
		assertEquals("Acme Emergency", name);
	}
}
