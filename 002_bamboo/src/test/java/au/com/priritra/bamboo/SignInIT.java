package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Admin sign-in against the LDAP directory, and sign-out.
 */
public class SignInIT {

	@Test
	public void defaultAdminSignsInAndOut() throws Exception {
		Program.Browser browser = Program.get().browser();
		assertTrue(browser.get("/admin/index.html").location.contains("/login.html"));

		assertTrue(browser.signIn("admin", "password"));
		assertEquals(200, browser.get("/admin/index.html").status);

		assertTrue(browser.get("/admin/j_spring_security_logout").location.contains("/login.html"));
		assertTrue(browser.get("/admin/index.html").location.contains("/login.html"));
	}

	@Test
	public void wrongPasswordShowsTheLoginError() throws Exception {
		Program.Browser browser = Program.get().browser();
		assertFalse(browser.signIn("admin", "wrong"));
		assertTrue(browser.get("/admin/login.html?login_error=1").body.contains("class=\"errors\""));
	}
}
