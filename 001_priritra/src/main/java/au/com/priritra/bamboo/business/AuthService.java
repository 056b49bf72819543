package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;

import java.util.Collection;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Security logic.
 */
public interface AuthService extends UserDetailsContextMapper, UserDetailsService {

	/**
	 * Security context aware retrieval of {@link UserDetails}
	 */
	UserDetails loadUserByUsername(String id) throws UsernameNotFoundException;

	/**
	 * Mapping of {@link DirContextOperations} to {@link UserDetails}
	 */
	UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) throws UsernameNotFoundException;

	/**
	 * Password reset for device user
	 */
	boolean resetPassword(String deviceId);

	/**
	 * Finds the licence.
	 */
	Licencee findLicencee(String deviceId);

	/**
	 * Checks whether any licenses remain
	 */
	boolean isLicenseRemaining();

	/**
	 * Find by email
	 */
	Person findByEmail(String email);

	/**
	 * Refreshes the license count
	 */
	void refreshDeviceCount();

	/**
	 * Authenticates current user
	 */
	void authenticatePersonForPublicApi(Person person, String secret);

	/**
	 * Find by userId
	 */
	Person findPersonById(String id);

	/**
	 * Deletes the device
	 */
	void deleteDevice(String deviceId);

	/**
	 * Update the relationship between the {@link DataGroup} and the {@link Person} based on login
	 */
	void changeLoginDataGroup(String deviceId);

	/**
	 * Refresh the user authentication of the {@link Person}
	 */
	void refreshUserAuth(Person person);

}
