package au.com.priritra.bamboo.utils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.ppolicy.PasswordPolicyControl;
import org.springframework.security.ldap.ppolicy.PasswordPolicyControlExtractor;
import org.springframework.security.ldap.ppolicy.PasswordPolicyControlFactory;
import org.springframework.security.ldap.ppolicy.PasswordPolicyException;
import org.springframework.security.ldap.ppolicy.PasswordPolicyResponseControl;

public class LdapSecurityContextSource extends DefaultSpringSecurityContextSource {
	private boolean exceptionOnExpired = true;

	/**
	 * @param providerUrl
	 */
	public LdapSecurityContextSource(String providerUrl) {
		super(providerUrl);
	}

	/**
	 * Extend to add a password policy request control.
	 * Binds as the manager, then reconnects as the user being authenticated
	 * with the given password and checks the password policy response.
	 * If this is the manager itself performing rebind, the default
	 * implementation is used.
	 * @param principal distinguished name of the entry.
	 * @param credentials the password.
	 * @return {@link DirContext} of the manager.
	 * @throws AuthenticationException if the attempt to obtain a context failed.
	 */
	@Override
	public DirContext getContext(String principal, String credentials)
			throws AuthenticationException {
		if (principal.equals(userDn)) {
			return super.getContext(principal, credentials);
		}
		boolean debug = logger.isDebugEnabled();
		if (debug) {
			logger.debug("Binding as '" + userDn + "', prior to reconnect as user '" + principal +
			"'");
		}
		//get context, using default spring security implementation
		LdapContext ctx = (LdapContext) createContext(getAuthenticatedEnvNoPooling(userDn, password));

		Control[] rctls = { new PasswordPolicyControl(false) };
		try {
			ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
			ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
			ctx.reconnect(rctls);
			processPasswordPolicyResponse(PasswordPolicyControlExtractor.extractControl(ctx));
		} catch (NamingException ne) {
			logger.debug("Failed to obtain context " + ne.getExplanation());
			processPasswordPolicyResponse(PasswordPolicyControlExtractor.extractControl(ctx));
			throw org.springframework.ldap.support.LdapUtils.convertLdapException(ne);
		} finally {
			org.springframework.ldap.support.LdapUtils.closeContext(ctx);
			exceptionOnExpired = true;
		}
		return super.getContext(userDn, password);
	}

	private void processPasswordPolicyResponse(PasswordPolicyResponseControl ctrl) {
		// Response control may not be present if an error occurred.
		if (ctrl == null || ctrl.getErrorStatus() == null) {
			return;
		}

		logger.debug("Password policy response: " + ctrl);

		switch (ctrl.getErrorStatus()) {
			case ACCOUNT_LOCKED:
				throw new LockedException(ctrl.getErrorStatus().getDefaultMessage());
			case PASSWORD_EXPIRED:
				if (!exceptionOnExpired) {
					return;
				}
				throw new CredentialsExpiredException(ctrl.getErrorStatus().getDefaultMessage());
			case CHANGE_AFTER_RESET:
				if (!exceptionOnExpired) {
					return;
				}
				throw new CredentialsExpiredException(ctrl.getErrorStatus().getDefaultMessage());
		}
		throw new PasswordPolicyException(ctrl.getErrorStatus());
	}

	/**
	 * Extend to add a password policy control factory.
	 * @see org.springframework.security.ldap.DefaultSpringSecurityContextSource#getAuthenticatedEnv(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	@Override
	protected Hashtable getAuthenticatedEnv(String principal, String credentials) {
		Hashtable env = super.getAuthenticatedEnv(principal, credentials);
		env.put("java.naming.factory.control", PasswordPolicyControlFactory.class
				.getName());

		return env;
	}

	@SuppressWarnings({"unchecked", "rawtypes" })
	protected Hashtable getAuthenticatedEnvNoPooling(String principal, String credentials) {
		Hashtable env = super.getAuthenticatedEnv(principal, credentials);
		env.put("java.naming.factory.control", PasswordPolicyControlFactory.class.getName());
		//Added to remove pooling flag in case it is there.
		//Remove it explicitly
		if (env.containsKey("com.sun.jndi.ldap.connect.pool")) {
			logger.debug("Removing pooling flag ");
			env.remove("com.sun.jndi.ldap.connect.pool");
		}
		return env;
	}


	public boolean isExceptionOnExpired() {
		return exceptionOnExpired;
	}

	/**
	 * Set whether an exception is thrown if the user's password has expired.
	 * Defaults to <tt>true</tt>.
	 * @param exceptionOnExpired
	 */
	public void setExceptionOnExpired(boolean exceptionOnExpired) {
		this.exceptionOnExpired = exceptionOnExpired;
	}
}
