package au.com.priritra.bamboo.utils;

import org.apache.commons.lang.StringUtils;
import org.directwebremoting.ScriptSessions;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * Util for browser.
 */
public class BrowserUtils {

	/**
	 * Append the mesg to the page.
	 * @param mesg
	 */
	public static void pushMessageToBrowser(String mesg) {
		if (hasPage()) {
			ScriptSessions.addFunctionCall("appendPublishMessages", StringUtils.trimToEmpty(mesg));
		}
	}
	
	/**
	 * Stop the reverse ajax push.
	 */
	public static void stopPush() {
		if (hasPage()) {
			ScriptSessions.addFunctionCall("dwr.engine.setActiveReverseAjax", false);
		}
	}
	
	/**
	 * End publishing on the browser.
	 */
	public static void endPublishing() {
		if (hasPage()) {
			ScriptSessions.addFunctionCall("endPublishing", "");
		}
	}

	/**
	 * Only a request from a page with a DWR script session has a browser to push to; publish
	 * called otherwise (by a server, on the API) goes on without.
	 */
	private static boolean hasPage() {
		WebContext context = WebContextFactory.get();
		return context != null && context.getScriptSession() != null;
	}
}
