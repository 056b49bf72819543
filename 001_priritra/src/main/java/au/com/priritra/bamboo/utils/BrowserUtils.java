package au.com.priritra.bamboo.utils;

import org.apache.commons.lang.StringUtils;
import org.directwebremoting.ScriptSessions;

/**
 * Util for browser.
 */
public class BrowserUtils {

	/**
	 * Append the mesg to the page.
	 * @param mesg
	 */
	public static void pushMessageToBrowser(String mesg) {
		ScriptSessions.addFunctionCall("appendPublishMessages", StringUtils.trimToEmpty(mesg));
	}
	
	/**
	 * Stop the reverse ajax push.
	 */
	public static void stopPush() {
		ScriptSessions.addFunctionCall("dwr.engine.setActiveReverseAjax", false);
	}
	
	/**
	 * End publishing on the browser.
	 */
	public static void endPublishing() {
		ScriptSessions.addFunctionCall("endPublishing", "");
	}
}
