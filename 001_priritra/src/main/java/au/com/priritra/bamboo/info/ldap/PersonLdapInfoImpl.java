package au.com.priritra.bamboo.info.ldap;

import au.com.priritra.bamboo.info.PersonLdapInfo;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.annotation.PostConstruct;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.stereotype.Repository;

/**
 * Console users' entries in the LDAP directory (uid=username under ldap.userBaseDn), written as
 * the LDAP admin, except a user's own password change, which binds as that user so the password
 * policy applies.
 */
@Repository("personLdapInfo")
public class PersonLdapInfoImpl implements PersonLdapInfo {

	@Value("${ldap.url}")
	private String url;

	@Value("${ldap.baseDn}")
	private String baseDn;

	@Value("${ldap.userBaseDn}")
	private String userBaseDn;

	@Value("${ldap.adminDn}")
	private String adminDn;

	@Value("${ldap.adminPassword}")
	private String adminPassword;

	private LdapTemplate ldapTemplate;

	@PostConstruct
	public void postConstruct() throws Exception {
		ldapTemplate = new LdapTemplate(contextSource(adminDn, adminPassword));
	}

	private LdapContextSource contextSource(String userDn, String password) throws Exception {
		LdapContextSource contextSource = new LdapContextSource();
		contextSource.setUrl(url);
		contextSource.setBase(baseDn);
		contextSource.setUserDn(userDn);
		contextSource.setPassword(password);
		contextSource.setPooled(false);
		contextSource.afterPropertiesSet();
		return contextSource;
	}

	private DistinguishedName userDn(String username) {
		DistinguishedName dn = new DistinguishedName(userBaseDn);
		dn.add("uid", username);
		return dn;
	}

	/**
	 * Creates the entry, or updates the names and mail of an existing one; a password is written
	 * only when the person carries one.
	 */
	@Override
	public void save(Person person) {
		DistinguishedName dn = userDn(person.getUsername());
		DirContextAdapter context;
		boolean exists = true;
		try {
			context = (DirContextAdapter) ldapTemplate.lookupContext(dn);
		} catch (NameNotFoundException e) {
			context = new DirContextAdapter(dn);
			context.setAttributeValues("objectClass", new String[] { "top", "person", "organizationalPerson",
					"inetOrgPerson" });
			context.setAttributeValue("uid", person.getUsername());
			exists = false;
		}
		context.setAttributeValue("cn", StringUtils.defaultIfEmpty(StringUtils.trim(StringUtils.defaultString(person
				.getFirstName()) + " " + StringUtils.defaultString(person.getLastName())), person.getUsername()));
		context.setAttributeValue("sn", StringUtils.defaultIfEmpty(person.getLastName(), person.getUsername()));
		if (StringUtils.isNotEmpty(person.getEmail())) {
			context.setAttributeValue("mail", person.getEmail());
		}
		if (StringUtils.isNotEmpty(person.getPassword())) {
			context.setAttributeValue("userPassword", person.getPassword());
		}
		if (exists) {
			ldapTemplate.modifyAttributes(context);
		} else {
			ldapTemplate.bind(context);
		}
	}

	/**
	 * Sets the person's password as the LDAP admin, as after a reset.
	 */
	@Override
	public void changeUserPassword(Person person) {
		ldapTemplate.modifyAttributes(userDn(person.getUsername()), new ModificationItem[] { new ModificationItem(
				DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", person.getPassword())) });
	}

	/**
	 * A person with no username, or whose entry is gone already, has nothing to delete.
	 */
	@Override
	public void delete(Person person) {
		if (StringUtils.isNotEmpty(person.getUsername())) {
			try {
				ldapTemplate.unbind(userDn(person.getUsername()));
			} catch (NameNotFoundException e) {
				return;
			}
		}
	}

	/**
	 * Binds as the user with the old password, so a wrong one fails, and replaces it.
	 */
	@Override
	public void changePassword(String username, String oldPassword, String newPassword) {
		try {
			DistinguishedName dn = userDn(username);
			DistinguishedName fullDn = new DistinguishedName(baseDn);
			fullDn.append(dn);
			new LdapTemplate(contextSource(fullDn.toString(), oldPassword)).modifyAttributes(dn,
					new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
							"userPassword", newPassword)) });
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
