package au.com.priritra.bamboo.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 *This clas provide some extra logic on top of
 * {@link org.apache.commons.lang.StringUtils}.
 */
public final class EclipseStringUtils {

	/**
	 * Util class, couldn't be instantiated.
	 */
	private EclipseStringUtils() {

	}

	/**
	 * Compare the {@code originalStr} with the {@code compareStrs}, until
	 * a match happen or no more compareStrs.
	 * Default to use StringUtils#equals(String, String).
	 * @param originalStr original String
	 * @param compareStrs varible compare strings
	 * @return true if matched with any one of the compare strings
	 */
	public static boolean equalsOr(String originalStr, String... compareStrs) {
		for (String str : compareStrs) {
			if (StringUtils.equals(originalStr, str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compare the {@code originalStr} with the {@code compareStrs}, until
	 * a match happen or no more compareStrs.
	 * Default to use StringUtils#equalsIgnoreCase(String, String).
	 * @param originalStr original String
	 * @param compareStrs varible compare strings
	 * @return true if matched with any one of the compare strings(ignore case)
	 */
	public static boolean equalsIgnoreCaseOr(String originalStr, String... compareStrs) {
		for (String str : compareStrs) {
			if (StringUtils.equalsIgnoreCase(originalStr, str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Give the string and a regex expression,
	 * try to find out where the string matches the regex.
	 * @param str the input string
	 * @param regex the regex expression
	 * @return index of the first match of the regex, -1 if no match found.
	 */
	public static int indexOf(String str, String regex) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		if (m.find()) {
			return m.start();
		} else {
			return -1;
		}
	}

	/**
	 * Diff from String#compareToIgnoreCase, this util will take
	 * null value into consideration,
	 * if null < '' < notEmpty
	 * @param str1 str1
	 * @param str2 str2
	 * @return a negative integer, zero, or a positive integer as this
	 * string is less than, equal to, or greater than the specified String.
	 */
	public static int compareToIngnoreCase(String str1, String str2) {
		if (str1 == null && str2 == null)
			return 0;
		if (str1 == null)
			return -1;
		if (str2 == null) 
			return 1;
			
		return str1.compareToIgnoreCase(str2);
	}


	/**
	 * Returns a string without any digitals or any special char,
	 * only contains letters.
	 * @param str string to remove digitals or special chardd
	 * @return only letters containing string.
	 */
	public static String getOnlyLetters(String str) {
		if (str == null)
			return null;
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isLetter(c)) {
				strBuff.append(c);
			}
		}
		return strBuff.toString();
	}

	public static boolean hasEmptyString(String[] strs) {
		boolean hasEmptyStr = false;
		if (strs != null) {
			for (String str : strs) {
				if (StringUtils.isEmpty(str)) {
					hasEmptyStr = true;
					break;
				}
			}
		}
		return hasEmptyStr;
	}

	public static boolean isDouble(String[] strs) {
		boolean isDouble = true;
		if (strs != null) {
			for (String str : strs) {
				try {
					new Double(str);
				} catch (Exception e) {
					isDouble = false;
				}
			}
		}
		return isDouble;
	}

	public static boolean isLong(String str) {
		boolean isLong = true;
		try {
			new Long(str);
		} catch (Exception e) {
			isLong = false;
		}
		return isLong;
	}

	public static boolean isLong(String[] strs) {
		boolean isLong = true;
		if (strs != null) {
			for (String str : strs) {
				try {
					new Long(str);
				} catch (Exception e) {
					isLong = false;
				}
			}
		}
		return isLong;
	}
	
	public static boolean isValidChar(String str, char... chars) {
		boolean isValid = true;
		if (StringUtils.isNotEmpty(str)) {
			for (int i = 0; i < str.length(); i++) {
				if (!isValidChar(str.charAt(i), chars)) {
					isValid = false;
					break;
				}
			}
		}
		return isValid;
	}
	
	private static boolean isValidChar(char ch, char... chars) {
		boolean isValid = false;
		for (char c : chars) {
			if (ch == c) {
				isValid = true;
				break;
			}
		}
		return isValid;
	}

	/**
	 * Validate the given {@link String} time for
	 * provided regular expression.
	 * @param time 
	 * @return true if time is valid, otherwise false
	 */
	public static boolean isValidTime(String time, String timePattern) {
		Pattern p = Pattern.compile(timePattern);
		Matcher m = p.matcher(time);
		boolean match = m.matches();
		//Validate for hour, and minute range
		if(match) {
			String[] hhmm = StringUtils.split(time, ":");
			Integer hh = new Integer(hhmm[0]);
			if(hh < 1 || hh > 12) match = false;
			//The minute would have "Am" "Pm" in it, so let's strip that before we do element parsing
			Integer mm = new Integer(StringUtils.substring(hhmm[1], 0, hhmm[1].length()-2));
			if(mm < 0 || mm > 59) match = false;
		}
		return match;
	}

	/**
	 * Looks in searchStringList, which contains
	 * whites pace separated tokens,
	 * if one of these tokens is part of the given targetString, it returns true.
	 */
	public static boolean stringListContains(String searchStringList, String str) {
		boolean found = false;
		String[] searchStringArray = StringUtils.split(searchStringList, " ");
		if (StringUtils.isNotEmpty(str)) {
			for (String searchStr : searchStringArray) {
				if (StringUtils.contains(str, searchStr)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Get the valid phone number from the given phone number string.
	 * It will keep only the {@code validChars}
	 * from the given phone number string.
	 * @param phoneNumber the given phone number string
	 * @return valid phone number from the given phone number string
	 */
	public static String getValidPhoneNumber(String phoneNumber, char... validChars) {
		StringBuffer validPhoneNumber = new StringBuffer();
		String ph = StringUtils.trimToEmpty(phoneNumber);
		for (int i = 0; i < ph.length(); i++) {
			char ch = ph.charAt(i);
			if (isValidChar(ch, validChars)) {
				validPhoneNumber.append(ch);
			}
		}
		return validPhoneNumber.toString();
	}
}
