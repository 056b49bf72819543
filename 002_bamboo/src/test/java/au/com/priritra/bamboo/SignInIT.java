/*
 * Exercises admin sign-in through a fresh Program.Browser per test, with Spring Security's check
 * and logout URLs and the LDAP directory behind them. One test signs in and out and checks that a
 * protected page is refused before sign-in and after sign-out. Another checks that a wrong
 * password fails and the login page shows its error box. The last writes a password policy into
 * LDAP through JNDI and flags the new user's password as reset, so sign-in is diverted to the
 * change-password page; its finally block removes the person and the policy again.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.Test;

/**
 * Admin sign-in against the LDAP directory, and sign-out.
 */
public class SignInIT {

	@Test
	public void defaultAdminSignsInAndOut() throws Exception {
		Program.Browser browser = Program.get().browser();
		// A protected page answers with a redirect to the login page while there is no session.
		assertTrue(browser.get("/admin/index.html").location.contains("/login.html"));

		assertTrue(browser.signIn("admin", "password"));
		assertEquals(200, browser.get("/admin/index.html").status);

		// After logout the same page redirects to login again, so the session really ended.
		assertTrue(browser.get("/admin/j_spring_security_logout").location.contains("/login.html"));
		assertTrue(browser.get("/admin/index.html").location.contains("/login.html"));
	}

	@Test
	public void wrongPasswordShowsTheLoginError() throws Exception {
		Program.Browser browser = Program.get().browser();
		assertFalse(browser.signIn("admin", "wrong"));
		assertTrue(browser.get("/admin/login.html?login_error=1").body.contains("class=\"errors\""));
	}

	@Test
	public void passwordThatMustChangeIsChangedAtSignIn() throws Exception {
		Program.Browser admin = PeopleIT.admin();
		// nanoTime makes the username unique, so repeated runs never meet an existing account or
		// policy.
		String username = "reset" + System.nanoTime();
		String person = PeopleIT.createPerson(admin, "Rae", username, username + "@example.com", "");
		DirContext ldap = PeopleIT.ldap("cn=admin,dc=bamboo,dc=local", "secret");
		// The policy entry is named after the username, so each run creates its own and the
		// finally block can destroy exactly that one.
		String policy = "cn=" + username + ",ou=policies,dc=bamboo,dc=local";
		try {
			OrganisationIT.consoleUser(admin, person, username);
			// a policy under which a reset password must change, and the user's password reset
			BasicAttributes entry = new BasicAttributes(true);
			// pwdPolicy is an auxiliary class, so the entry also carries a structural class,
			// device.
			BasicAttribute classes = new BasicAttribute("objectClass", "device");
			classes.add("pwdPolicy");
			entry.put(classes);
			entry.put("pwdAttribute", "userPassword");
			entry.put("pwdMustChange", "TRUE");
			entry.put("pwdAllowUserChange", "TRUE");
			ldap.createSubcontext(policy, entry);
			BasicAttributes reset = new BasicAttributes(true);
			reset.put("pwdPolicySubentry", policy);
			reset.put("pwdReset", "TRUE");
			// REPLACE_ATTRIBUTE sets both values whether or not the user entry already had them.
			ldap.modifyAttributes("uid=" + username + ",ou=people,dc=bamboo,dc=local", DirContext.REPLACE_ATTRIBUTE, reset);

			Program.Browser user = Program.get().browser();
			// The current password is Secret followed by the username, the same value the change
			// form sends below.
			Program.Response refused = user.post("/admin/j_spring_security_check", "j_username=" + username + "&j_password=Secret" + username);
			// The location is passed as the message so a failure shows where the sign-in went
			// instead.
			assertTrue(refused.location, refused.location.contains("/admin/change-password.html"));
			assertTrue(user.get("/admin/change-password.html").body.contains("value=\"" + username + "\""));
			Program.Response changed = user.post("/admin/change-password.html", "username=" + username + "&currentPassword=Secret"
					+ username + "&newPassword=Changed1a");
			assertTrue(changed.body, changed.body.contains("Your password has been changed."));
			assertTrue(Program.get().browser().signIn(username, "Changed1a"));
		} finally {
			// Cleanup runs even after a failed assertion: the person goes through the admin API,
			// then the policy entry, then the LDAP context closes.
			admin.post("/admin/person/api/delete.json", "person.id=" + person);
			ldap.destroySubcontext(policy);
			ldap.close();
		}
	}
}
