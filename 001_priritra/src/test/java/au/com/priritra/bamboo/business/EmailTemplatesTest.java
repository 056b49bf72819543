/*
 * Starts GreenMail on a free local port and an admin core context whose mail settings point at it,
 * then checks what the core's Velocity templates produce. One test drives a password reset through
 * AuthService and reads the message that arrives. The other fills each template through
 * EmailInfo.generateContentByFile with hand-built maps, parses the plist and plan HTML as XML, and
 * exports a plan to PDF to read its text back. The @After method puts back the static
 * Constants.LDAP_TYPE saved before start, so later tests see the value they would have seen.
 */
package au.com.priritra.bamboo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import au.com.priritra.bamboo.business.service.logic.ActivityCategoryLogic;
import au.com.priritra.bamboo.business.service.logic.ActivityLogic;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.EmergencyContactLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.ProcedureLogic;
import au.com.priritra.bamboo.business.service.logic.RelocationLogic;
import au.com.priritra.bamboo.business.service.logic.RoleLogic;
import au.com.priritra.bamboo.business.service.logic.RolePositionLogic;
import au.com.priritra.bamboo.business.service.logic.RoleResponsibilityLogic;
import au.com.priritra.bamboo.business.service.logic.ScenarioLogic;
import au.com.priritra.bamboo.business.service.logic.TeamLogic;
import au.com.priritra.bamboo.business.service.logic.ThirdPartyContactLogic;
import au.com.priritra.bamboo.info.EmailInfo;
import au.com.priritra.bamboo.model.ClientLicense;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.AdHoc;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.PDFUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.xml.sax.InputSource;

/**
 * The Velocity templates of the core: the forgotten-password job ends with a filled-in e-mail at an
 * SMTP server (GreenMail), and every template renders with the data its caller puts in.
 *
 * The core is started with ldap.type "ad": with "opends" a password reset first changes the
 * password in LDAP and sends no e-mail when that fails (no LDAP server need be running here), and
 * the test must not change passwords in an LDAP server that others share.
 */
public class EmailTemplatesTest {

	private GreenMail greenMail;
	private GenericXmlApplicationContext context;
	/**
	 * Constants.LDAP_TYPE as it was before the core started; stop writes it back.
	 */
	private String ldapType;

	@Before
	public void startCoreAndMailServer() throws Exception {
		int port;
		// Port 0 lets the system choose a free port; the socket is closed at once so that
		// GreenMail can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();

		ldapType = Constants.LDAP_TYPE;
		Properties settings = new Properties();
		// mail.host and mail.port override bamboo.properties, so the core's mail goes to this
		// GreenMail server.
		settings.setProperty("mail.host", "127.0.0.1");
		settings.setProperty("mail.port", String.valueOf(port));
		settings.setProperty("ldap.type", Constants.LDAP_TYPE_AD);
		context = CoreContextTest.start("admin", new File("target/test-data/email-" + System.nanoTime()), settings);
		CoreContextTest.signIn(context, "admin");
	}

	@After
	public void stop() {
		// The user is cleared, the core closed, then GreenMail stopped; the null checks let stop
		// run when start failed part way.
		SecurityContextHolder.clearContext();
		if (context != null) {
			context.close();
		}
		if (greenMail != null) {
			greenMail.stop();
		}
		Constants.LDAP_TYPE = ldapType;
	}

	@Test
	public void forgottenPasswordSendsTheNewPasswordByEmail() throws Exception {
		// nanoTime makes the user name and e-mail unique, so findByEmail and the received message
		// belong to this run.
		String id = String.valueOf(System.nanoTime());
		String email = "jo." + id + "@example.com";
		Person person = new Person();
		person.setFirstName("Jo");
		person.setLastName("Citizen");
		person.setUsername("jo" + id);
		person.setEmail(email);
		person.setStatusCode("active");
		PersonService personService = context.getBean(PersonService.class);
		personService.save(person);

		// the forgotten-password page is used without signing in
		SecurityContextHolder.clearContext();
		// The wait below allows up to 30 s for one message, in case delivery finishes after
		// resetPassword returns.
		assertTrue(context.getBean(AuthService.class).resetPassword(email));

		assertTrue("no e-mail reached the SMTP server", greenMail.waitForIncomingEmail(30000, 1));
		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals(email, message.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Bamboo: Your new password", message.getSubject());
		String text = plainText(message);
		assertNotNull(text);
		assertTrue(text, text.contains("Hello Jo Citizen,"));
		assertTrue(text, text.contains("User name: jo" + id));
		// The new password is not known in advance, so it is read from the text; it must be six or
		// more letters or digits, and no $ may remain, as an unfilled Velocity reference would
		// show one.
		Matcher password = Pattern.compile("New password: (\\S+)").matcher(text);
		assertTrue(text, password.find());
		assertTrue(text, password.group(1).matches("[A-Za-z0-9]{6,}"));
		assertFalse(text, text.contains("$"));

		// The stored person must now be flagged as reset.
		assertTrue(personService.findByEmail(email).getPasswordReset());
	}

	@Test
	public void everyTemplateRendersWithTheDataItsCallerPutsIn() throws Exception {
		EmailInfo emailInfo = context.getBean(EmailInfo.class);
		ConfigurationService configurationService = context.getBean(ConfigurationService.class);
		Configuration configuration = configurationService.findGlobalConfiguration();

		Person person = new Person();
		person.setFirstName("Jo");
		person.setLastName("Citizen");
		person.setUsername("jcitizen");
		person.setEmail("jo@example.com");
		person.setPassword("Ab3xYz9q");
		// A fixed token, so that the registration link in the output can be matched exactly.
		person.setSecureToken("YmFtYm9vOnRva2Vu");
		Person alertPerson = new Person();
		alertPerson.setFirstName("Sam");
		alertPerson.setLastName("Manager");
		alertPerson.setEmail("sam@example.com");
		ItemList items = new ItemList();
		Item mobile = new Item();
		mobile.setName("Mobile");
		mobile.setType("mobile");
		mobile.setValue("+61 400 000 001");
		items.getItems().add(mobile);

		Map<String, Object> data = new HashMap<>();
		data.put("person", person);
		// render itself fails on null or empty output and on any $ left in it.
		String out = render(emailInfo, "email/forgotten_password.vm", data);
		assertTrue(out, out.contains("Hello Jo Citizen,") && out.contains("New password: Ab3xYz9q"));

		data = new HashMap<>();
		data.put("person", person);
		data.put("configuration", configuration);
		data.put("iosUrlPrefix", Constants.IOS_BAMBOO_URL_PREFIX);
		data.put("title", Constants.BAMBOO_TITLE);
		out = render(emailInfo, "email/device_registration.vm", data);
		// The expected link is built from the stored configuration's server URL, so it matches
		// whatever URL the global configuration holds.
		assertTrue(out, out.contains("bamboo://register?server=http://" + configuration.getServerUrl()
				+ "&email=jo@example.com&token=YmFtYm9vOnRva2Vu"));

		AdHoc adHoc = new AdHoc();
		adHoc.setTarget("Android");
		adHoc.setDownloadUrl("http://downloads.example/bamboo.apk");
		adHoc.setEnabled(true);
		IphoneIpa ipa = new IphoneIpa();
		ipa.setAuthenticateDownload(true);
		ipa.setUsername("download");
		ipa.setPassword("d0wnl0ad");
		data = new HashMap<>();
		data.put("person", person);
		data.put("configuration", configuration);
		data.put("title", Constants.BAMBOO_TITLE);
		data.put("adHocDistributions", new ArrayList<>(Arrays.asList(adHoc)));
		data.put("iphoneIpa", ipa);
		data.put("bundleId", "au.example.bamboo");
		out = render(emailInfo, "email/ipa_install.vm", data);
		assertTrue(out, out.contains("/api/mobile/ios/index.html?bundleId=au.example.bamboo"));
		assertTrue(out, out.contains("Password: d0wnl0ad") && out.contains("Android: http://downloads.example/bamboo.apk"));
		// the same template without an ipa and without ad hoc distributions
		data.put("iphoneIpa", null);
		data.put("adHocDistributions", new ArrayList<AdHoc>());
		out = render(emailInfo, "email/ipa_install.vm", data);
		assertFalse(out, out.contains("Password:") || out.contains("other devices"));

		data = new HashMap<>();
		data.put("person", person);
		data.put("newPassword", "Qw3rtyU1");
		out = render(emailInfo, "email/account_details.vm", data);
		assertTrue(out, out.contains("User name: jcitizen") && out.contains("Password: Qw3rtyU1"));

		// A Mockito mock: only the three stubbed getters return data, any other getter gives
		// Mockito's default of null or zero.
		ClientLicense license = mock(ClientLicense.class);
		when(license.getHolderName()).thenReturn("Acme Emergency");
		when(license.getDeviceLimit()).thenReturn(10L);
		when(license.getIssueDate()).thenReturn("01/01/2024");
		data = new HashMap<>();
		data.put("clientLicense", license);
		out = render(emailInfo, "email/license_limit_reached.vm", data);
		assertTrue(out, out.contains("Licence holder: Acme Emergency") && out.contains("Device limit: 10"));

		data = new HashMap<>();
		data.put("fromPerson", person);
		data.put("alertPerson", alertPerson);
		data.put("globalConf", configuration);
		data.put("itemList", items);
		out = render(emailInfo, "email/my_alert_button.vm", data);
		assertTrue(out, out.contains("Hello Sam Manager,") && out.contains("Jo Citizen has pressed My Alert Button")
				&& out.contains("Mobile: +61 400 000 001"));
		// The SMS variant reuses the same map and must fit on one line once trimmed.
		out = render(emailInfo, "email/my_alert_button_sms.vm", data);
		assertTrue(out, out.contains("Jo Citizen may need help. Call +61 400 000 001."));
		assertEquals(out, 1, out.trim().split("\n").length);

		// as SMSTropoLogicImpl puts it in: no title and no URL prefix
		data = new HashMap<>();
		data.put("person", person);
		data.put("configuration", configuration);
		// Only person and configuration are given, so any use of title or iosUrlPrefix in this
		// template would leave a $ and fail render.
		out = render(emailInfo, "email/device_registration_sms.vm", data);
		assertTrue(out, out.startsWith("Hi Jo, please register your device with Bamboo: open bamboo://register?"));
		assertEquals(out, 1, out.trim().split("\n").length);

		data = new HashMap<>();
		data.put("person", person);
		data.put("configuration", configuration);
		data.put("iosUrlPrefix", Constants.IOS_MYRESPONSE_URL_PREFIX);
		data.put("title", Constants.MYRESPONSE_TITLE);
		data.put("bundleId", "au.example.myresponse");
		out = render(emailInfo, "email/sms_install_ipa.vm", data);
		// render returns trimmed text, so endsWith requires the install URL to be the last thing
		// in the message.
		assertTrue(out, out.contains("install myResponse on your iPhone from http://")
				&& out.endsWith("/api/mobile/ios/index.html?bundleId=au.example.myresponse"));

		// as ConfigurationLogicImpl.generateIphoneManifest puts it in
		data = new HashMap<>();
		data.put("staticPath", configuration.getStaticContentUrl());
		data.put("ipaPath", configuration.getIphoneDownloadPath());
		data.put("appFilename", "Bamboo.ipa");
		data.put("appVersion", "2.1.0");
		data.put("appBundleId", "au.example.bamboo");
		data.put("appDownloadUrl", "http://" + configuration.getServerUrl() + configuration.getIphoneDownloadPath());
		data.put("appTitle", Constants.BAMBOO_TITLE);
		data.put("icon", Constants.IOS_BAMBOO_URL_PREFIX);
		out = render(emailInfo, "iphone/manifest.plist", data);
		// The manifest must be well-formed XML.
		parseXml(out);
		assertTrue(out, out.contains("<string>http://" + configuration.getServerUrl()
				+ "/api/mobile/ios/download.ipa/au.example.bamboo</string>"));
		assertTrue(out, out.contains("<string>2.1.0</string>") && out.contains("<string>Bamboo</string>"));

		renderPlanTemplates(emailInfo, configurationService);
	}

	/** The two plan templates, with the data map PlanServiceImpl and PlanLogicImpl.printPlan build. */
	private void renderPlanTemplates(final EmailInfo emailInfo, ConfigurationService configurationService)
			throws Exception {
		// The company name holds an ampersand and the front-page text holds markup, to check how
		// each reaches the plan HTML.
		Configuration configuration = configurationService.findGlobalConfiguration();
		configuration.setExportCompanyName("Acme & Sons Emergency");
		configuration.setExportFrontPageText("Business continuity<br/>Confidential");
		configurationService.save(configuration);

		// The last category with scenarios is kept; the assertion fails if the stored data has
		// none.
		PlanCategory category = null;
		for (PlanCategory each : context.getBean(PlanCategoryService.class).findAll()) {
			if (each.isHasScenario()) {
				category = each;
			}
		}
		assertNotNull("no plan category with scenarios", category);
		final Plan plan = new Plan();
		plan.setName("Flood Plan");
		plan.setCategory(category);
		// Each item is saved before the next one uses its id (plan, scenario, then role, position,
		// role position, team, activity category, activity), so each save is expected to set the
		// id on the object passed in.
		context.getBean(PlanService.class).save(plan);
		Scenario scenario = new Scenario();
		scenario.setPlanId(plan.getId());
		scenario.setName("River flood");
		context.getBean(ScenarioService.class).save(scenario);
		Role role = new Role();
		role.setScenarioId(scenario.getId());
		role.setName("Incident Controller");
		context.getBean(RoleService.class).save(null, role);
		Position position = new Position();
		position.setName("Site Manager");
		// The position is assigned to the signed-in admin, whom the HTML below is expected to show
		// as super admin.
		position.setAssignTo(new ArrayList<>(Arrays.asList(context.getBean(PersonService.class).findLoggedInUser())));
		context.getBean(PositionService.class).save(position);
		RolePosition rolePosition = new RolePosition();
		rolePosition.setScenarioId(scenario.getId());
		rolePosition.setRole(role);
		rolePosition.setPosition(position);
		context.getBean(RolePositionService.class).save(rolePosition);
		Team team = new Team();
		team.setScenarioId(scenario.getId());
		team.setName("Response Team");
		team.setRoles(new ArrayList<>(Arrays.asList(role)));
		context.getBean(TeamService.class).save(team);
		ActivityCategory activityCategory = new ActivityCategory();
		activityCategory.setScenarioId(scenario.getId());
		activityCategory.setName("First hour");
		context.getBean(ActivityCategoryService.class).save(activityCategory);
		Activity activity = new Activity();
		activity.setActivityCategoryId(activityCategory.getId());
		activity.setName("Move stock upstairs");
		Screen screen = new Screen();
		screen.setCode("TEXT");
		screen.setContent("Move the stock to the first floor.");
		activity.setScreen(screen);
		context.getBean(ActivityService.class).save(activity);

		// Both plan templates get the same data apart from the section flags.
		for (String file : new String[] { "pdf/plan_data.vm", "pdf/plan_data_filtered.vm" }) {
			final Map<String, Object> data = new HashMap<>();
			for (String flag : new String[] { "exportShowRolePositionAssignment", "exportShowRoles",
					"exportShowActivityCategories", "exportShowRelocation", "exportShowThirdPartyContacts",
					"exportShowTeamMembers", "exportShowInternalKeyContacts", "exportShowCallTree",
					"exportShowEmergencyContacts", "exportShowGeneralContent" }) {
				// the filtered template gets all sections but the activities
				data.put(flag, !file.endsWith("filtered.vm") || !flag.equals("exportShowActivityCategories"));
			}
			// Empty emergency contacts, then the user, date and Logic beans the templates call
			// while rendering.
			data.put("emergencyContacts", Collections.emptyList());
			data.put("user", Constants.getLoggedInUser());
			// Day/month/year, the word "at", then 12-hour time with AM or PM.
			data.put("date", new SimpleDateFormat("dd/MM/yyyy 'at' h:mm a").format(new Date()));
			data.put("singleDependentFieldSearchCriteria", new SingleDependentFieldSearchCriteria());
			data.put("plan", context.getBean(PlanService.class).findById(plan.getId()));
			data.put("scenarioLogic", context.getBean(ScenarioLogic.class));
			data.put("activityCategoryLogic", context.getBean(ActivityCategoryLogic.class));
			data.put("activityLogic", context.getBean(ActivityLogic.class));
			data.put("procedureLogic", context.getBean(ProcedureLogic.class));
			data.put("thirdPartyContactLogic", context.getBean(ThirdPartyContactLogic.class));
			data.put("emergencyContactLogic", context.getBean(EmergencyContactLogic.class));
			data.put("personLogic", context.getBean(PersonLogic.class));
			data.put("roleLogic", context.getBean(RoleLogic.class));
			data.put("roleResponsibilityLogic", context.getBean(RoleResponsibilityLogic.class));
			data.put("rolePositionLogic", context.getBean(RolePositionLogic.class));
			data.put("teamLogic", context.getBean(TeamLogic.class));
			data.put("relocationLogic", context.getBean(RelocationLogic.class));
			data.put("configurationLogic", context.getBean(ConfigurationLogic.class));
			// A final copy of the loop variable for the anonymous callback to read.
			final String name = file;
			// Rendering runs inside a transaction from the context's transaction manager, so every
			// call the template makes into the Logic beans runs within it.
			String html = new TransactionTemplate(context.getBean(PlatformTransactionManager.class))
					.execute(new TransactionCallback<String>() {
						@Override
						public String doInTransaction(TransactionStatus status) {
							return emailInfo.generateContentByFile(name, data, false);
						}
					});
			assertFalse(html, html.contains("$"));
			// The HTML must be well-formed XML once PDFUtils.escapeCharacters has been applied.
			parseXml(PDFUtils.escapeCharacters(html));
			// Either the escaped or the raw ampersand is accepted in the company heading.
			assertTrue(html, html.contains("<h1>Acme &amp; Sons Emergency</h1>") || html.contains("<h1>Acme & Sons Emergency</h1>"));
			assertTrue(html, html.contains("Business continuity<br/>Confidential"));
			assertTrue(html, html.contains("<h1>Flood Plan</h1>") && html.contains("Scenario: River flood"));
			assertTrue(html, html.contains("<td>Incident Controller</td>") && html.contains("<td>Response Team</td>"));
			// The position row: its name, each assignee followed by <br />, then Yes.
			assertTrue(html, html.contains("<td>Site Manager</td><td>super admin<br /></td><td>Yes</td>"));
			assertFalse("no logo was uploaded", html.contains("<img"));
			// Activities show only in the unfiltered template, matching the flags set above.
			assertEquals(html, !file.endsWith("filtered.vm"), html.contains("Move stock upstairs"));
		}

		// and the PDF through the service the admin's plan export calls
		Map<String, Object> display = new HashMap<>();
		// Only three sections are turned on, so the position-assignment section is off and Site
		// Manager must not appear in the PDF text below.
		display.put("exportShowRoles", true);
		display.put("exportShowTeamMembers", true);
		display.put("exportShowActivityCategories", true);
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		context.getBean(PlanService.class).printPlan(plan.getId(), display, pdf, Constants.CONTENT_TYPE_PDF);
		// Over 1000 bytes and a %PDF header show that a real PDF was written before it is parsed.
		assertTrue("no PDF written", pdf.size() > 1000);
		assertEquals("%PDF", new String(pdf.toByteArray(), 0, 4, StandardCharsets.US_ASCII));
		PdfReader reader = new PdfReader(pdf.toByteArray());
		StringBuilder pages = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs up to and including the page count.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			pages.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		String pdfText = pages.toString();
		assertTrue(pdfText, pdfText.contains("Acme & Sons Emergency") && pdfText.contains("Flood Plan"));
		assertTrue(pdfText, pdfText.contains("Scenario: River flood") && pdfText.contains("Move stock upstairs"));
		assertFalse(pdfText, pdfText.contains("Site Manager"));
	}

	private static String render(EmailInfo emailInfo, String file, Map<String, Object> data) {
		String out = emailInfo.generateContentByFile(file, data, false);
		assertNotNull(file, out);
		assertFalse(file + " is empty", out.trim().isEmpty());
		// Any $ counts as an unfilled Velocity reference, so a template checked here may not hold
		// a literal dollar sign.
		assertFalse(file + " left a reference unrendered:\n" + out, out.contains("$"));
		// The trimmed text is returned, so startsWith and endsWith checks ignore leading and
		// trailing whitespace.
		return out.trim();
	}

	private static void parseXml(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turns off loading of an external DTD, so a DOCTYPE such as a plist's is not fetched; the
		// parse only checks that the text is well-formed.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** The text/plain part of a message, however deep in its multiparts. */
	static String plainText(Part part) throws Exception {
		// Depth-first: the first text/plain part found wins, for example the plain part of a
		// multipart/alternative holding text/plain then text/html; null when there is none.
		if (part.isMimeType("text/plain")) {
			return String.valueOf(part.getContent());
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = plainText(multipart.getBodyPart(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
