/*
 * Checks over HTTP that the last-published endpoint answers JSON without device credentials, and
 * that registration is refused with status 401 and error e26 when its Basic credential is wrong.
 */
package au.com.priritra.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The API's device filter and error page, and its open publish endpoints.
 */
public class ApiFilterIT {

	@Test
	public void lastPublishedIsOpenJson() throws Exception {
		Program.Response response = Program.get().browser().get("/api/publish/last-published");
		assertEquals(200, response.status);
		assertTrue(response.body.startsWith("{\"publication\":"));
	}

	@Test
	public void registrationWithAWrongTokenIsRefused() throws Exception {
		Program.Browser browser = Program.get().browser();
		Program.Response response = browser.get("/api/register?email=nobody@example.com&deviceId=d1&Authorization=Basic+wrong");
		assertEquals(401, response.status);
		assertTrue(response.body.contains("\"errorCode\":\"e26\""));

		// The same browser asks again with only a deviceId, and that answer carries a different
		// error code, e1.
		response = browser.get("/api/register?deviceId=d1");
		assertTrue(response.body.contains("\"errorCode\":\"e1\""));
	}
}
