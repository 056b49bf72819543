package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.jcr.Person;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication helpers: building roles, generating passwords and tokens, and filling session
 * details for the logged-in user.
 */
public interface AuthLogic {

    /*
     * Builds the spring security roles of the person from its console groups, data groups
     * and the client license. Every user is also given a default ROLE_USER.
     */
    public Collection<GrantedAuthority> buildAuthorities(Person appUser);

    /*
     * Generates an uppercase and a lowercase alpha character and numerical character and 5 other random alphanumeric characters.
     */
    public String generateClearPassword();

    /*
     * Generates a random token, Base64 encoded.
     */
    public String generateSecureToken();

    /*
     * Generates a random clear password and returns it encoded.
     */
    public String generatePassword();

    /**
     * An empty username falls back to the email, and so does an empty password.
     */
    public AuthenticatedUserDetails retreiveAuthenticatedUserDetails(Person user);

    /**
     * Same fallbacks as above, but uses the given authorities instead of building them.
     */
    public AuthenticatedUserDetails retreiveAuthenticatedUserDetails(Person person, Collection<GrantedAuthority> authorities);

    /**
     * Reads the authorities already on the details, so they must be set before this call.
     */
    public void storeDetails(AuthenticatedUserDetails authenticatedUserDetails, Person loggedInPerson);

    public void storeDetails(AuthenticatedUserDetails authenticatedUserDetails, long totalDevicesCount);

    public void storeDetails(AuthenticatedUserDetails authenticatedUserDetails, boolean unpublishedChanges);

    public AuthenticatedUserDetails getLoggedInUser();

}
