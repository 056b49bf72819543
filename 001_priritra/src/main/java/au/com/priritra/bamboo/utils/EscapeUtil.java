/*
 * Escapes any object's string form for HTML, passing null through as null.
 */
package au.com.priritra.bamboo.utils;

import org.apache.commons.lang.StringEscapeUtils;

public class EscapeUtil {
	public String html(Object str) {
		if (str == null)
			return null;
		return StringEscapeUtils.escapeHtml(String.valueOf(str));
	}
}
