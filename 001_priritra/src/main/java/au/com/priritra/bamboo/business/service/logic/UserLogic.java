/*
 * Contract for storing and finding users by id, username, email or criteria, checking for
 * references, emailing account details and recording each user's last login time.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.User;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.Date;
import java.util.List;

public interface UserLogic {
	void save(User user);

	void delete(User user);

	User findById(String id);

	List<User> find(SearchCriteria searchCriteria);

	User findByUsername(String username);

	User findByEmail(String email);

	boolean hasWeakReferences(String id);

	void emailAccountDetails(User user);

	void updateLastLoggedIn(User user, Date LastLoggedIn);
}
