/*
 * Turns a Person into Spring Security authorities and user details, and generates random passwords
 * and tokens. buildAuthorities merges roles from console groups, data groups, the client licence
 * and the configured admin account. retreiveAuthenticatedUserDetails wraps the person's
 * credentials together with those roles. storeDetails copies profile data and data group ids onto
 * the details, then reads the authorities already on them to decide which data groups are
 * viewable, so those authorities must be set first. Every random value comes from one shared
 * SecureRandom.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.User;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("authLogic")
@Transactional
public class AuthLogicImpl implements AuthLogic {
    private static final Log LOG = LogFactory.getLog(AuthLogicImpl.class);
    /**
     * Directory type from the ldap.type property. Only the value ad lets the adminUser account
     * gain ROLE_SYSTEM_ADMIN without group membership.
     */
    @Autowired
    @Value("${ldap.type}")
    private String ldapType;
    /**
     * Username from the bamboo.admin.user property, compared exactly and case-sensitively with the
     * person's username in buildAuthorities.
     */
    @Autowired
    @Value("${bamboo.admin.user}")
    private String adminUser;
    @Autowired
    private DataGroupService dataGroupService;

    /**
     * Total length of a generated clear password: three fixed-class characters plus PASSWORD_LEN -
     * 3, that is 5, random letters or digits.
     */
    private static final short PASSWORD_LEN = 8;
    /**
     * Count of random alphanumeric characters in a secure token, before the prefix is added and
     * the result is Base64-encoded.
     */
    private static final short SECURE_TOKEN_LEN = 24;

    /**
     * Shared across all calls. SecureRandom is safe for concurrent use, so generating values from
     * several threads needs no lock.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Override
    public Collection<GrantedAuthority> buildAuthorities(Person person) {

        List<GrantedAuthority> auths = new ArrayList<GrantedAuthority>();
        // Keying by role name drops duplicates when several groups grant the same role; only the
        // keys are used. Their iteration order is not fixed, so the order of the returned list can
        // vary.
        Map<String, String> authMap = new HashMap<String, String>();

        List<ConsoleGroup> consoleGroups = person.getConsoleGroups();
        // A person flagged for password reset gets ROLE_PASSWORD_RESET in place of every console
        // group role. The data group, licence, admin and ROLE_USER authorities below are still
        // added.
        if (person.getPasswordReset()) {
            authMap.put("ROLE_PASSWORD_RESET", null);
        } else if (consoleGroups != null) {
            for (ConsoleGroup g : consoleGroups) {
                if (g.isRead()) {
                    authMap.put("ROLE_READ", null);
                }
                if (g.isWrite()) {
                    authMap.put("ROLE_WRITE", null);
                }
                if (g.isSysAdmin()) {
                    authMap.put("ROLE_SYSTEM_ADMIN", null);
                }
                if (g.isPublish()) {
                    authMap.put("ROLE_PUBLISH", null);
                }
                if (g.isReport()) {
                    authMap.put("ROLE_REPORT", null);
                }
                if (g.isManageDataGroup()) {
                    authMap.put("ROLE_MANAGE_DATA_GROUP", null);
                }
                if (g.isSendMessage()) {
                    authMap.put("ROLE_SEND_MESSAGE", null);
                }

                if (g.isLocateMyTeam()) {
                    authMap.put("ROLE_LOCATE_MY_TEAM", null);
                }
                if (g.isLocateMyPeople()) {
                    authMap.put("ROLE_LOCATE_MY_PEOPLE", null);
                }
                if (g.isEmergencyPing()) {
                    authMap.put("ROLE_LMT_EMERGENCY_PING", null);
                }
                if (g.isMyAlertButton()) {
                    authMap.put("ROLE_MY_ALERT_BUTTON", null);
                }
                if (g.isTouchBase()) {
                    authMap.put("ROLE_TOUCH_BASE", null);
                }

                if (g.isFlexibleHomeScreen()) {
                    authMap.put("ROLE_FLEXIBLE_HOME_SCREEN", null);
                }

            }
        }

        // One data group with read or write is enough to grant the matching role, however many
        // other groups lack it.
        List<DataGroup> dataGroups = person.getDataGroups();
        if (dataGroups != null) {
            for (DataGroup g : dataGroups) {
                if (g.isRead()) {
                    authMap.put("ROLE_DATA_GROUP_READ", null);
                }
                if (g.isWrite()) {
                    authMap.put("ROLE_DATA_GROUP_WRITE", null);
                }
            }
        }

        for (String code : authMap.keySet()) {
            auths.add(new SimpleGrantedAuthority(code));
        }

        // Licence roles go straight into the list, once each, and only when a client licence is
        // loaded. Each module role also needs that module to be enabled in the licence.
        if (Constants.CLIENT_LICENSE != null) {
            auths.add(new SimpleGrantedAuthority("ROLE_HAS_LICENSE"));

            if (Constants.CLIENT_LICENSE.isModuleEnabled("LOCATE_MY_TEAM")) {
                auths.add(new SimpleGrantedAuthority("ROLE_HAS_MODULE_LOCATE_MY_TEAM"));
            }
            if (Constants.CLIENT_LICENSE.isModuleEnabled("MY_ALERT_BUTTON")) {
                auths.add(new SimpleGrantedAuthority("ROLE_HAS_MODULE_MY_ALERT_BUTTON"));
            }
            if (Constants.CLIENT_LICENSE.isModuleEnabled("TOUCH_BASE")) {
                auths.add(new SimpleGrantedAuthority("ROLE_HAS_MODULE_TOUCH_BASE"));
            }
        }

        // Example: with ldap.type set to ad and bamboo.admin.user equal to this username,
        // ROLE_SYSTEM_ADMIN is added even when no console group grants it.
        if ("ad".equals(ldapType) && StringUtils.equals(adminUser, person.getUsername())) {
            auths.add(new SimpleGrantedAuthority("ROLE_SYSTEM_ADMIN"));
        }

        // by default every user is a ROLE_USER
        auths.add(new SimpleGrantedAuthority("ROLE_USER"));

        LOG.debug(person.getUsername() + " role=" + auths);

        return auths;
    }

    // Picks random characters from the given set using a secure random source
    private static String randomChars(int count, String chars) {
        // Start 0 and end chars.length() select from the whole given array (commons-lang 2.6 reads
        // 0 and 0 as the whole char range, not the array). With letters and numbers both false,
        // any character in the set can be chosen.
        return RandomStringUtils.random(count, 0, chars.length(), false, false, chars.toCharArray(), SECURE_RANDOM);
    }

    /**
     * The result always has PASSWORD_LEN characters. Positions one to three are one uppercase
     * letter, one lowercase letter and one digit from the LdapUtils sets, in that fixed order. The
     * last five are letters or digits from RandomStringUtils.
     */
    @Override
    public String generateClearPassword() {

        /*
         * Add at least 1 upper case and 1 lower case and 1 numeric characters and finally add 5 more random characters
         */
        return randomChars(1, String.valueOf(LdapUtils.VALID_PWD_UPPERCASE))
                + randomChars(1, String.valueOf(LdapUtils.VALID_PWD_LOWERCASE))
                + randomChars(1, String.valueOf(LdapUtils.VALID_PWD_NUMERIC))
                + RandomStringUtils.random(PASSWORD_LEN - 3, 0, 0, true, true, null, SECURE_RANDOM);
    }

    @Override
    public String generatePassword() {
        // Draws a fresh clear password and returns only the form produced by
        // User.getEncodedPassword; the clear text is not returned.
        return User.getEncodedPassword(generateClearPassword());
    }

    @Override
    public String generateSecureToken() {
        // Example: the string is bamboo, a colon and 24 random alphanumerics, 31 characters in
        // all. With a default charset that stores each of these in one byte, they encode to 44
        // Base64 characters.
        StringBuffer userpass = new StringBuffer();
        userpass.append("bamboo").append(":")
                .append(RandomStringUtils.random(SECURE_TOKEN_LEN, 0, 0, true, true, null, SECURE_RANDOM));
        return new String(Base64.encode(userpass.toString().getBytes()));
    }

    /**
     * An empty username or password falls back to the email address. The four flags are always
     * true, and the authorities are rebuilt from the person.
     */
    @Override
    public AuthenticatedUserDetails retreiveAuthenticatedUserDetails(Person person) {

        String username = (StringUtils.isEmpty(person.getUsername()) ? person.getEmail() : person.getUsername());
        String password = (StringUtils.isEmpty(person.getPassword()) ? person.getEmail() : person.getPassword());

        return new AuthenticatedUserDetails(username, password, true, true, true, true, buildAuthorities(person));
    }

    /**
     * Uses the same email fallbacks as the other overload, but takes precomputed authorities
     * instead of calling buildAuthorities.
     */
    @Override
    public AuthenticatedUserDetails retreiveAuthenticatedUserDetails(Person person, Collection<GrantedAuthority> authorities) {

        String username = (StringUtils.isEmpty(person.getUsername()) ? person.getEmail() : person.getUsername());
        String password = (StringUtils.isEmpty(person.getPassword()) ? person.getEmail() : person.getPassword());

        return new AuthenticatedUserDetails(username, password, true, true, true, true, authorities);
    }

    /**
     * Must run after the details carry their authorities, because the viewable data groups are
     * chosen from them.
     */
    @Override
    public void storeDetails(AuthenticatedUserDetails authenticatedUserDetails, Person person) {
        boolean allDataGroups = false;
        authenticatedUserDetails.setUserId(person.getId());
        authenticatedUserDetails.setFirstname(person.getFirstName());
        authenticatedUserDetails.setLastname(person.getLastName());
        authenticatedUserDetails.setEmail(person.getEmail());
        // The user calendar is set only when a time zone id is present; otherwise the details keep
        // whatever calendar they already had.
        if (StringUtils.isNotEmpty(person.getTimeZoneId())) {
            authenticatedUserDetails.setUserCalendar(new GregorianCalendar(TimeZone.getTimeZone(person.getTimeZoneId())));
        }
        List<String> ids = new ArrayList<String>();
        if (person.getDataGroups() != null && !person.getDataGroups().isEmpty()) {
            for (DataGroup dataGroup : person.getDataGroups()) {

                // Only groups that grant read or write count toward the filter ids, although
                // setDataGroups below stores the full list.
                if (dataGroup.isRead() || dataGroup.isWrite()) {
                    ids.add(dataGroup.getId());
                }
            }
        }

        // The placeholder id keeps the list non-empty when the person has no readable or writable
        // group.
        if (ids.isEmpty()) {
            ids.add("null-filter-group");
        }
        authenticatedUserDetails.setDataGroupIds(ids);
        authenticatedUserDetails.setDataGroups(person.getDataGroups());
        // Either ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP makes every group from
        // dataGroupService viewable. Without them, the viewable groups are the person's own
        // groups, including any with neither read nor write.
        for (GrantedAuthority eachPermission : authenticatedUserDetails.getAuthorities()) {
            if ("ROLE_SYSTEM_ADMIN".equals(eachPermission.getAuthority())
                    || "ROLE_MANAGE_DATA_GROUP".equals(eachPermission.getAuthority())) {
                allDataGroups = true;
                break;
            }
        }

        if (allDataGroups)
            authenticatedUserDetails.setViewableDataGroups(dataGroupService.findAll());
        else
            authenticatedUserDetails.setViewableDataGroups(authenticatedUserDetails.getDataGroups());

    }

    @Override
    public void storeDetails(AuthenticatedUserDetails authenticatedUserDetails, long totalDevicesCount) {
        // Sets only the device count; nothing else on the details changes.
        authenticatedUserDetails.setTotalDevicesCount(totalDevicesCount);
    }

    @Override
    public void storeDetails(AuthenticatedUserDetails authenticatedUserDetails, boolean unpublishedChanges) {
        authenticatedUserDetails.setUnpublishedChanges(unpublishedChanges);
    }

    @Override
    public AuthenticatedUserDetails getLoggedInUser() {

        // Reads the current user through Constants, not from any state held by this bean.
        return Constants.getLoggedInUser();
    }

}
