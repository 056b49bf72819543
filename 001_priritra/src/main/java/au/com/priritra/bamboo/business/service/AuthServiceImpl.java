/*
 * Authenticates users against stored Person records and keeps the Spring Security principal (an
 * AuthenticatedUserDetails) in step with person, device-count and data-group state. Login runs
 * through loadUserByUsername, which mapUserFromContext also delegates to after an LDAP bind; later
 * calls rebuild the principal from the logic layer and replace the Authentication in
 * SecurityContextHolder. Password reset saves a generated password, pushes it to LDAP and emails
 * it only if LDAP reports success. Several methods read the current user through
 * Constants.getLoggedInUser(), so they need an authenticated context before they are called.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.LicenseService;
import au.com.priritra.bamboo.business.service.logic.AuthLogic;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.EmailLogic;
import au.com.priritra.bamboo.business.service.logic.LicenceeLogic;
import au.com.priritra.bamboo.business.service.logic.LicenseLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.RepositoryLogic;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.ppolicy.PasswordPolicyResponseControl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("authService")
@Transactional
public class AuthServiceImpl implements AuthService {

    private static final Log LOG = LogFactory.getLog(AuthServiceImpl.class);

    @Autowired
    private AuthLogic authLogic;

    @Autowired
    private EmailLogic emailLogic;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private LicenseLogic licenseLogic;

    @Autowired
    private PersonLogic personLogic;

    @Autowired
    private LicenceeLogic licenceeLogic;

    @Autowired
    private RepositoryLogic repositoryLogic;

    @Autowired
    private ConfigurationLogic configurationLogic;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        UserDetails userDetails = null;
        Person person = personLogic.findByUsername(username);
        // Only a person whose status code is exactly "active" can log in; a missing or inactive
        // person both end in UsernameNotFoundException, so the caller cannot tell the two apart.
        if (person != null && "active".equals(person.getStatusCode())) {
            userDetails = authLogic.retreiveAuthenticatedUserDetails(person);
            authLogic.storeDetails((AuthenticatedUserDetails) userDetails, person);
            // The principal is filled in steps: base details, then person data, then the total
            // device count, then the global unpublished-changes flag below.
            authLogic.storeDetails((AuthenticatedUserDetails) userDetails, licenceeLogic.getTotalDeviceCount());
            // The last-logged-in time is written here, inside the REQUIRED transaction, so it is
            // recorded only once the lookup has passed the active check.
            personLogic.updateLastLoggedIn(person, new Date());
            //store the global configuration as well
            Configuration configuration = configurationLogic.findGlobalConfiguration();
            boolean unpublishedChanges = configuration.isUnpublishedChanges();
            authLogic.storeDetails((AuthenticatedUserDetails) userDetails, unpublishedChanges);
        }
        else {
            throw new UsernameNotFoundException("Could not find user: " + username);
        }
        return userDetails;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {

        // The authorities supplied by the LDAP step are not used; roles come only from the stored
        // Person via loadUserByUsername.
        UserDetails userDetails = loadUserByUsername(username);

        // The object stored under this attribute key is cast to a password policy response and
        // only logged at debug level; it does not change the result.
        PasswordPolicyResponseControl ppolicy = (PasswordPolicyResponseControl) ctx
                .getObjectAttribute("1.3.6.1.4.1.42.2.27.8.5.1");

        if (ppolicy != null) {
            LOG.debug("Password policy loaded: " + ppolicy);
        }

        return userDetails;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Publication refreshClientLicense() {
        // The client licence is reinitialised first so the principal and the API cache rebuilt
        // below reflect it.
        repositoryLogic.initClientLicense();
        Person person = personLogic.findByUsername(Constants.getLoggedInUser().getUsername());
        AuthenticatedUserDetails authenticatedUserDetails = authLogic.retreiveAuthenticatedUserDetails(person);
        authLogic.storeDetails(authenticatedUserDetails, person);
        authLogic.storeDetails(authenticatedUserDetails, licenceeLogic.getTotalDeviceCount());
        // The three-argument token constructor yields an authenticated token, so the rebuilt
        // principal replaces the current session's authentication with its fresh authorities.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(authenticatedUserDetails, authenticatedUserDetails.getPassword(),
                        authenticatedUserDetails.getAuthorities()));
        // The returned Publication comes from the licence service's refreshed API cache, not from
        // the principal built above.
        return licenseService.refreshApiCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mapUserToContext(UserDetails userDetails, DirContextAdapter ctx) {
    }

    /**
     * The details are rebuilt and filled from the person, but the result is not placed in the
     * security context here.
     */
    @Override
    public void refreshUserAuth(Person person) {
        AuthenticatedUserDetails currentUserDetails = authLogic.retreiveAuthenticatedUserDetails(person);
        authLogic.storeDetails(currentUserDetails, person);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public boolean resetPassword(String email) {
        boolean status = true;
        Person person = personLogic.findByEmail(email);
        // A person without a username is treated like an unknown email: nothing is changed and
        // false is returned.
        if (person != null && StringUtils.isNotEmpty(person.getUsername())) {
            String newPassword = authLogic.generateClearPassword();
            person.setPassword(newPassword);
            person.setPasswordReset(true);
            // The new password is saved on the person before the LDAP change is attempted; a
            // failed LDAP result returns false without throwing.
            personLogic.save(person);
            LdapUtils.LdapResult ldapResult = personLogic.changeUserPassword(person);
            // The email with the new password goes out only when LDAP reports SUCCESS; otherwise
            // the mapped LDAP error message is logged.
            if (LdapUtils.LdapResult.SUCCESS.equals(ldapResult)) {
                status = emailPassword(person);
            }
            else {
                LOG.error(LdapUtils.getLdapErrorMessage(ldapResult));
                status = false;
            }
        }
        else {
            status = false;
        }

        return status;
    }

    /**
     * Returns true once the forgotten-password email has been handed to the email logic, and false
     * when the person or their email is missing.
     */
    private boolean emailPassword(Person person) {
        boolean retn = true;
        if (person != null && StringUtils.isNotEmpty(person.getEmail())) {
            emailLogic.sendForgottenPasswordEmail(person);
        }
        else {
            retn = false;
        }
        return retn;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isLicenseRemaining() {
        boolean licenseRemaing = false;
        License license = licenseLogic.findGlobalLicense();
        long total = license.getTotal();
        // A total of -1 means no limit, so a licence is always reported as remaining.
        if (total == -1) {
            licenseRemaing = true;
        }
        else {
            // Otherwise the count of licencees is compared inclusively: with a total of 5, five
            // licencees gives true and six gives false.
            licenseRemaing = license.getLicencees().size() <= total;
        }
        return licenseRemaing;
    }

    @Override
    @Transactional(readOnly = true)
    public Person findByEmail(String email) {
        return personLogic.findByEmail(email);
    }

    @Override
    @Transactional(readOnly = true)
    public Licencee findLicencee(String deviceId) {
        return licenceeLogic.findByDeviceId(deviceId);
    }

    @Override
    @Transactional(readOnly = true)
    public void refreshDeviceCount() {
        // Only the device count on the current principal is refreshed; no other details are
        // reloaded.
        authLogic.storeDetails(authLogic.getLoggedInUser(), licenceeLogic.getTotalDeviceCount());
    }

    @Override
    @Transactional(readOnly = true)
    public void authenticatePersonForPublicApi(Person person, String deviceId) {
        // Builds a principal for a public API caller and tags it with the device id so later code
        // can tell which device made the request.
        AuthenticatedUserDetails userDetails = authLogic.retreiveAuthenticatedUserDetails(person);
        authLogic.storeDetails(userDetails, person);
        userDetails.setDeviceId(deviceId);
        // The two-argument token constructor makes a token marked unauthenticated, with null
        // credentials and no authorities passed.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(userDetails, null));
    }

    @Override
    @Transactional(readOnly = true)
    public Person findPersonById(String personId) {
        return personLogic.findById(personId);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteDevice(String deviceId) {
        // The looked-up licencee goes straight to delete with no null check between the two calls.
        Licencee licencee = licenceeLogic.findByDeviceId(deviceId);
        licenceeLogic.delete(licencee);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void changeLoginDataGroup(String dataGroupId) {
        // Holds the data group ids the new principal may act on: all of the user's groups, or just
        // the one chosen.
        List<String> ids = new ArrayList<String>();
        Person person = personLogic.findByEmail(Constants.getLoggedInUser().getEmail());
        // A null or empty id restores the login to all of the user's data groups; any other id
        // narrows it to that single group.
        if (StringUtils.isEmpty(dataGroupId)) {
            List<DataGroup> dataGroups = Constants.getLoggedInUser().getDataGroups();
            if (dataGroups != null) {
                for (DataGroup dataGroup: dataGroups) {
                    ids.add(dataGroup.getId());
                }
                // If the user has no data groups, ids stays empty and the new principal below gets
                // an empty id list.
                Constants.getLoggedInUser().setDataGroupIds(ids);
            }
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // Base details come from the stored person, then the profile, device count, calendar
            // and group fields are copied from the current principal so the switch keeps the
            // session's cached values.
            AuthenticatedUserDetails userDetails = authLogic.retreiveAuthenticatedUserDetails(person);
            userDetails.setUserId(((AuthenticatedUserDetails) auth.getPrincipal()).getUserId());
            userDetails.setFirstname(((AuthenticatedUserDetails) auth.getPrincipal()).getFirstname());
            userDetails.setLastname(((AuthenticatedUserDetails) auth.getPrincipal()).getLastname());
            userDetails.setEmail(((AuthenticatedUserDetails) auth.getPrincipal()).getEmail());
            userDetails.setTotalDevicesCount(((AuthenticatedUserDetails) auth.getPrincipal()).getTotalDevicesCount());
            userDetails.setUserCalendar(((AuthenticatedUserDetails) auth.getPrincipal()).getUserCalendar());
            userDetails.setUnpublishedChanges(((AuthenticatedUserDetails) auth.getPrincipal()).isUnpublishedChanges());
            userDetails.setDataGroups(((AuthenticatedUserDetails) auth.getPrincipal()).getDataGroups());
            userDetails.setDataGroupIds(ids);
            userDetails.setViewableDataGroups(((AuthenticatedUserDetails) auth.getPrincipal()).getViewableDataGroups());
            // Clearing the changed id on the current user marks that no single group is selected
            // any more.
            Constants.getLoggedInUser().setChangedDataGroupId("");
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(userDetails, auth.getCredentials(), userDetails.getAuthorities()));
        }
        else {
            boolean isSysAdmin = false;
            boolean hasDGWrite = false;
            // Roles are copied into newRoles and removed from the copy while the loop walks the
            // original, so the iteration is not disturbed by the removal.
            Collection<GrantedAuthority> roles = Constants.getLoggedInUser().getAuthorities();
            Collection<GrantedAuthority> newRoles = new ArrayList<GrantedAuthority>();
            newRoles.addAll(roles);
            if (newRoles != null) {
                for (GrantedAuthority role : roles) {
                    if ("ROLE_SYSTEM_ADMIN".equals(role.getAuthority())) {
                        newRoles.remove(role);
                        isSysAdmin = true;
                    }
                    if ("ROLE_DATA_GROUP_WRITE".equals(role.getAuthority())) {
                        hasDGWrite = true;
                    }
                }
            }
            // A system admin loses ROLE_SYSTEM_ADMIN inside a chosen data group but gains
            // data-group write; for example {ROLE_SYSTEM_ADMIN, ROLE_USER} becomes {ROLE_USER,
            // ROLE_DATA_GROUP_WRITE}.
            if (isSysAdmin && !hasDGWrite) {
                newRoles.add(new SimpleGrantedAuthority("ROLE_DATA_GROUP_WRITE"));
            }
            ids.add(dataGroupId);
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // The adjusted roles are passed in so the principal's authorities match the token's
            // authorities set below.
            AuthenticatedUserDetails userDetails = authLogic.retreiveAuthenticatedUserDetails(person, newRoles);
            userDetails.setUserId(((AuthenticatedUserDetails) auth.getPrincipal()).getUserId());
            userDetails.setFirstname(((AuthenticatedUserDetails) auth.getPrincipal()).getFirstname());
            userDetails.setLastname(((AuthenticatedUserDetails) auth.getPrincipal()).getLastname());
            userDetails.setEmail(((AuthenticatedUserDetails) auth.getPrincipal()).getEmail());
            userDetails.setTotalDevicesCount(((AuthenticatedUserDetails) auth.getPrincipal()).getTotalDevicesCount());
            userDetails.setUserCalendar(((AuthenticatedUserDetails) auth.getPrincipal()).getUserCalendar());
            userDetails.setUnpublishedChanges(((AuthenticatedUserDetails) auth.getPrincipal()).isUnpublishedChanges());
            userDetails.setDataGroups(((AuthenticatedUserDetails) auth.getPrincipal()).getDataGroups());
            userDetails.setDataGroupIds(ids);
            userDetails.setChangedDataGroupId(dataGroupId);
            userDetails.setViewableDataGroups(((AuthenticatedUserDetails) auth.getPrincipal()).getViewableDataGroups());
            // The old credentials are kept while principal and authorities are swapped, so the
            // session stays authenticated under the narrowed roles.
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(userDetails, auth.getCredentials(), newRoles));
        }
    }
}
