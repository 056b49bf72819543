package au.com.priritra.bamboo.utils;

/**
 * LDAP results and password characters.
 */
public class LdapUtils {

	public static final char[] VALID_PWD_UPPERCASE = "ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	public static final char[] VALID_PWD_LOWERCASE = "abcdefghijkmnopqrstuvwxyz".toCharArray();
	public static final char[] VALID_PWD_NUMERIC = "23456789".toCharArray();

	/**
	 * Outcome of an LDAP write; each failure carries the message key shown to the user.
	 */
	public enum LdapResult {
		SUCCESS("admin.ldap.success"),
		INVALID_CREDENTIALS("admin.ldap.invalidCredentials"),
		PASSWORD_IN_HISTORY("admin.ldap.passwordInHistory"),
		PASSWORD_TOO_YOUNG("admin.ldap.passwordTooYoung"),
		PASSWORD_POLICY("admin.ldap.passwordPolicy"),
		ERROR("admin.ldap.error");

		private final String messageKey;

		private LdapResult(String messageKey) {
			this.messageKey = messageKey;
		}
	}

	/**
	 * Reads the LDAP error out of the exception and its causes; an unknown one gives ERROR.
	 */
	public static LdapResult processLdapException(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			String message = String.valueOf(t.getMessage()).toLowerCase();
			if (message.contains("error code 49") || message.contains("invalid credentials")) {
				return LdapResult.INVALID_CREDENTIALS;
			} else if (message.contains("history")) {
				return LdapResult.PASSWORD_IN_HISTORY;
			} else if (message.contains("too young")) {
				return LdapResult.PASSWORD_TOO_YOUNG;
			} else if (message.contains("error code 19") || message.contains("password")) {
				return LdapResult.PASSWORD_POLICY;
			}
		}
		return LdapResult.ERROR;
	}

	public static String getLdapErrorMessage(LdapResult ldapResult) {
		return ldapResult == null ? LdapResult.ERROR.messageKey : ldapResult.messageKey;
	}
}
