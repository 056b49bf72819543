/*
 * Checks the SMS round trip through a file-based SMS library whose folder is set by the smsapi.dir
 * system property. Each test gives it a fresh folder, starts the core with ldap.type set to
 * Constants.LDAP_TYPE_AD, and makes sure the global configuration holds an SMS account. A test
 * sends through the core, then reads outbox.txt, where each line splits on tabs into four fields:
 * an ignored first field, the message id, the phone number and the text. Replies written to
 * replies.txt are read back by SMSBatchLogic.checkResponses or TouchBaseService.checkResponses.
 * The @After method restores the property and Constants.LDAP_TYPE.
 */
package au.com.priritra.bamboo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import au.com.m4u.smsapi.SmsReply;
import au.com.m4u.smsapi.SmsReplyList;
import au.com.priritra.bamboo.business.service.logic.SMSBatchLogic;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.searchcriteria.FilterFieldsSearchCriteria;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * SMS through the stand-in MessageMedia library (stubs/smsapi): what the core sends lands in
 * <smsapi.dir>/outbox.txt, and replies written to <smsapi.dir>/replies.txt come back once through
 * the core's check. The core is started with ldap.type "ad" so that it leaves the LDAP server alone.
 */
public class SmsStandInTest {

	/**
	 * Saved as the person's mobile item. The registration SMS goes to it as written, with spaces,
	 * while the touch base SMS and both reply lines use "+61400000001".
	 */
	private static final String MOBILE = "+61 400 000 001";

	private GenericXmlApplicationContext context;
	private File smsDir;
	private String smsDirBefore;
	private String ldapType;

	@Before
	public void start() {
		// The nanoTime suffix makes a new folder for each test, so mkdirs returning true proves no
		// outbox.txt from an earlier run is counted.
		smsDir = new File("target/test-data/sms-" + System.nanoTime()).getAbsoluteFile();
		assertTrue(smsDir.mkdirs());
		// Holds the previous value, or null if none was set, so stop can restore or clear the
		// property.
		smsDirBefore = System.getProperty("smsapi.dir");
		System.setProperty("smsapi.dir", smsDir.getPath());

		// Constants.LDAP_TYPE is static; stop writes this value back so nothing set while this
		// core runs carries over to later tests in the same JVM.
		ldapType = Constants.LDAP_TYPE;
		Properties settings = new Properties();
		settings.setProperty("ldap.type", Constants.LDAP_TYPE_AD);
		context = CoreContextTest.start("admin", new File("target/test-data/sms-core-" + System.nanoTime()), settings);
		CoreContextTest.signIn(context, "admin");

		// the stand-in, like MessageMedia, does not connect without an account
		ConfigurationService configurationService = context.getBean(ConfigurationService.class);
		Configuration configuration = configurationService.findGlobalConfiguration();
		// Credentials are written only when the username is empty, so an account already in the
		// configuration is left as it is.
		if (StringUtils.isEmpty(configuration.getMessageMediaUsername())) {
			configuration.setMessageMediaUsername("bamboo-test");
			configuration.setMessageMediaPassword("secret");
			configurationService.save(configuration);
		}
	}

	@After
	public void stop() {
		// Removes the admin sign-in from the thread before the context closes, so the next test
		// starts with no user.
		SecurityContextHolder.clearContext();
		if (context != null) {
			context.close();
		}
		if (smsDirBefore == null) {
			System.clearProperty("smsapi.dir");
		} else {
			System.setProperty("smsapi.dir", smsDirBefore);
		}
		Constants.LDAP_TYPE = ldapType;
	}

	@Test
	public void registrationSmsLandsInTheOutboxAndAReplyComesBack() throws Exception {
		PersonService personService = context.getBean(PersonService.class);
		Person person = personWithMobile(personService);

		// Sends one SMS to the person's mobile number, with a link that carries the secure token
		// the core keeps on the person.
		personService.sendRegistrationSMS(person.getId());

		List<String> outbox = outbox();
		// The folder is new, so exactly one line means one send and no duplicates.
		assertEquals(outbox.toString(), 1, outbox.size());
		// A limit of 4 keeps any tabs inside the message text in sent[3].
		String[] sent = outbox.get(0).split("\t", 4);
		assertEquals("0", sent[1]);
		assertEquals(MOBILE, sent[2]);
		String text = sent[3];
		// The token is read back after sending, since the expected link must contain the value the
		// core stored.
		String token = personService.findById(person.getId()).getSecureToken();
		assertNotNull(token);
		assertEquals("Hi Jo, please register your device with Bamboo: open bamboo://register?server=http://127.0.0.1:8080&email="
				+ person.getEmail() + "&token=" + token, text);
		// Fails if any '$' is left anywhere in the sent text.
		assertFalse(text, text.contains("$"));

		// A reply line has three tab-separated fields: message id 0, the id of the SMS above, then
		// the sender's number and the text.
		Files.write(new File(smsDir, "replies.txt").toPath(),
				Collections.singletonList("0\t+61400000001\tThanks, registered"), StandardCharsets.UTF_8);
		SMSBatchLogic smsBatchLogic = context.getBean(SMSBatchLogic.class);
		// Reads the reply written above; the id field "0" comes back as getMessageID 0L.
		SmsReplyList replies = smsBatchLogic.checkResponses();
		assertNotNull(replies);
		assertEquals(1, replies.size());
		SmsReply reply = replies.getReply(0);
		assertEquals(0L, reply.getMessageID());
		assertEquals("+61400000001", reply.getPhoneNumber());
		assertEquals("Thanks, registered", reply.getMessage());
		// handed out once
		assertEquals(0, smsBatchLogic.checkResponses().size());
	}

	@Test
	public void touchBaseReplyIsCountedByTheMessageCentre() throws Exception {
		PersonService personService = context.getBean(PersonService.class);
		personWithMobile(personService);
		TouchBaseService touchBaseService = context.getBean(TouchBaseService.class);

		TouchBase touchBase = new TouchBase();
		touchBase.setName("Roll call " + System.nanoTime());
		touchBase.setMessage("Are you safe? Reply YES or NO");
		// one filter row with nothing chosen: everybody
		FilterFieldsSearchCriteria everybody = new FilterFieldsSearchCriteria();
		everybody.getDataGroupIds().add("");
		everybody.getLocationIds().add("");
		everybody.getDepartmentIds().add("");
		everybody.getTitleIds().add("");
		touchBaseService.sendMessage(touchBase, Arrays.asList("Yes", "No"), everybody, Constants.getLoggedInUser());

		// sent on a background thread
		TouchBase sent = null;
		// Polls every 200 ms, up to 150 times (about 30 s), until the status is
		// SMS_SEND_COMPLETED. The id on the TouchBase passed in is checked first, and no lookup is
		// made until it is set.
		for (int i = 0; i < 150 && (sent == null || !"SMS_SEND_COMPLETED".equals(sent.getStatusCode())); i++) {
			Thread.sleep(200);
			if (touchBase.getId() != null) {
				sent = touchBaseService.findById(touchBase.getId());
			}
		}
		// sent stays null if the touch base never got an id within the wait.
		assertNotNull("the touch base was not saved", sent);
		assertEquals("SMS_SEND_COMPLETED", sent.getStatusCode());
		List<String> outbox = outbox();
		assertEquals(outbox.toString(), 1, outbox.size());
		String[] message = outbox.get(0).split("\t", 4);
		// The outbox line carries the touch base's smsId, which the reply line below reuses so
		// checkResponses can link the reply to this touch base.
		assertEquals(sent.getSmsId(), message[1]);
		assertEquals("+61400000001", message[2]);
		assertEquals("Are you safe? Reply YES or NO", message[3]);

		Files.write(new File(smsDir, "replies.txt").toPath(),
				Collections.singletonList(sent.getSmsId() + "\t+61400000001\tyes I am at home"), StandardCharsets.UTF_8);
		assertNotNull(touchBaseService.checkResponses(sent.getId()));

		Map<String, Long> counts = new HashMap<>();
		// Maps each response option's text to its count so the three expected entries can be read
		// by name.
		for (TouchBaseResponse response : touchBaseService.findResponses(sent.getId())) {
			counts.put(response.getResponseText(), response.getResponseCount());
		}
		assertEquals(counts.toString(), Long.valueOf(1), counts.get("Yes"));
		assertEquals(counts.toString(), Long.valueOf(0), counts.get("No"));
		assertEquals(counts.toString(), Long.valueOf(0), counts.get("Not Responded"));
	}

	/**
	 * Saves an active person with a nanoTime email so each call makes a new person. The mobile
	 * item is saved in a second call that needs person.getId(), which is set only after the first
	 * save.
	 */
	private Person personWithMobile(PersonService personService) {
		Person person = new Person();
		person.setFirstName("Jo");
		person.setLastName("Citizen");
		person.setEmail("jo." + System.nanoTime() + "@example.com");
		person.setStatusCode("active");
		personService.save(person);
		Item mobile = new Item();
		mobile.setName("Mobile");
		mobile.setType("mobile");
		mobile.setValue(MOBILE);
		personService.save(person.getId(), mobile);
		return person;
	}

	/**
	 * Returns an empty list when nothing has been sent yet, so the size asserts report 0 instead
	 * of failing on a missing file.
	 */
	private List<String> outbox() throws Exception {
		File outbox = new File(smsDir, "outbox.txt");
		return outbox.isFile() ? Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}
}
