package au.com.priritra.bamboo.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date conversions used by the models, searches and screens.
 */
public class DateUtils {

	/**
	 * Returns null for a null date, so the JCR property is removed.
	 */
	public static Calendar getCalendar(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Returns null when the value is null or does not match the whole pattern.
	 */
	public static Date getDate(String value, String pattern) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		String text = value.trim();
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		if (date == null || position.getIndex() != text.length()) {
			return null;
		}
		return date;
	}

	/**
	 * Returns null for a null date.
	 */
	public static String getDateFormattedd(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
