package au.com.priritra.bamboo.business;

import static org.junit.Assert.assertTrue;

import au.com.priritra.bamboo.model.jcr.Person;

import java.io.File;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Accounts the core writes to the LDAP directory and the XMPP server that servers/start.sh runs.
 */
public class DirectoryAndXmppTest {

	private static GenericXmlApplicationContext admin;

	@BeforeClass
	public static void start() {
		admin = CoreContextTest.start("admin", new File("target/test-data/" + System.nanoTime()));
		CoreContextTest.signIn(admin, "admin");
	}

	@AfterClass
	public static void close() {
		admin.close();
	}

	@Test
	public void defaultAdminIsAddedToLdapAndCanBind() throws Exception {
		LdapContextSource contextSource = new LdapContextSource();
		contextSource.setUrl("ldap://127.0.0.1:3389");
		contextSource.afterPropertiesSet();
		assertTrue(contextSource.getContext("uid=admin,ou=people,dc=bamboo,dc=local", "password") != null);
	}

	@Test
	public void savedPersonGetsAnXmppAccount() throws Exception {
		PersonService personService = admin.getBean(PersonService.class);
		Person person = new Person();
		person.setFirstName("Sam");
		person.setLastName("Field");
		// nanoTime keeps each run's e-mail, and so its XMPP account name, new.
		person.setEmail("sam" + System.nanoTime() + "@example.com");
		personService.save(person);
		Person saved = personService.findByEmail(person.getEmail());
		assertTrue(saved.getXmppSynced());

		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "example.com"));
		connection.connect();
		// The XMPP user name is the part of the e-mail before the @, and the password is the
		// person's secure token.
		connection.login(org.jivesoftware.smack.util.StringUtils.parseName(saved.getEmail()), saved.getSecureToken());
		assertTrue(connection.isAuthenticated());
		connection.disconnect();
	}
}
