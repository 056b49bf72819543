/*
 * Declares User operations: save and delete, look up by id or email, search into a Users
 * container, check for weak references, find the logged-in user, email account details and list
 * CustomTimeZone values.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.CustomTimeZone;
import au.com.priritra.bamboo.model.api.admin.Users;
import au.com.priritra.bamboo.model.jcr.User;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface UserService {

    void save(User user);

    void delete(User user);

    User findById(String id);

    Users find(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);

    User findLoggedInUser();

    public User findByEmail(String email);

    public void emailAccountDetails(User user);

    List<CustomTimeZone> getTimezones();

}
