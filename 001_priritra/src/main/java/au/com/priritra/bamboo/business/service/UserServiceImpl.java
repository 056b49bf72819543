/*
 * Exposes user operations as a Spring transactional service, forwarding lookups, saves, deletes
 * and account-detail emails to UserLogic. findLoggedInUser combines AuthLogic and UserLogic to
 * load the full User for the current login, and getTimezones builds a list of time zones from the
 * JDK. Reads are read-only and writes use REQUIRED propagation.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.UserService;
import au.com.priritra.bamboo.business.service.logic.AuthLogic;
import au.com.priritra.bamboo.business.service.logic.UserLogic;
import au.com.priritra.bamboo.model.CustomTimeZone;
import au.com.priritra.bamboo.model.api.admin.Users;
import au.com.priritra.bamboo.model.jcr.User;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("userService")
@Transactional
public class UserServiceImpl implements UserService {

	@Autowired
	private UserLogic userLogic;

	@Autowired
	private AuthLogic authLogic;

	@Override
	@Transactional(readOnly = true)
	public User findById(String id) {
		User user = userLogic.findById(id);
		return user;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(User user) {
		userLogic.save(user);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(User user) {
		userLogic.delete(user);
	}

	@Transactional(readOnly = true)
	public List<User> findAll() {
		return userLogic.find(null);
	}

	@Override
	@Transactional(readOnly = true)
	public Users find(SearchCriteria searchCriteria) {
		Users users = new Users();
		List<User> userList = userLogic.find(searchCriteria);
		users.setItems(userList);
		return users;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return userLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public User findLoggedInUser() {
		// The logged-in user from AuthLogic only supplies the user id; the full User is then
		// loaded by that id through UserLogic.
		return userLogic.findById(authLogic.getLoggedInUser().getUserId());
	}

	@Override
	@Transactional(readOnly = true)
	public User findByEmail(String email) {
		return userLogic.findByEmail(email);
	}

    @Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void emailAccountDetails(User user) {
    	userLogic.emailAccountDetails(user);
	}
    
    @Override
	@Transactional(readOnly = true)
    public List<CustomTimeZone> getTimezones() {
    	List<CustomTimeZone> timeZones = new ArrayList<CustomTimeZone>();
    	// One CustomTimeZone is built per id returned by TimeZone.getAvailableIDs, in that order,
    	// and a new list is made on every call; the read-only transaction covers no data access
    	// here.
    	String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
        	timeZones.add(new CustomTimeZone(TimeZone.getTimeZone(id)));
        }
        return timeZones;
    }
}
