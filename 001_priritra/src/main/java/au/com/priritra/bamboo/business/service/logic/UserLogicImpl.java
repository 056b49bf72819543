/*
 * Turns the user nodes returned by UserInfo into User objects and passes user writes through to
 * UserInfo. Each lookup asks UserInfo for a Node and returns null when none comes back. Otherwise
 * it goes through getInstanceWithRef, which also loads the user's roles through UserRoleLogic.
 * Password regeneration and last-login updates change the given User in place and then save it.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.UserInfo;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.User;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.h2.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userLogic")
@Transactional
public class UserLogicImpl implements UserLogic {

    @Autowired
    private UserInfo userInfo;
    @Autowired
    private UserRoleLogic userRoleLogic;
    @Autowired
    private AuthLogic authLogic;

    @Override
    public void save(User user) {
        userInfo.save(user);

        AuthenticatedUserDetails loggedInUser = Constants.getLoggedInUser();

        if (loggedInUser != null && StringUtils.equals(loggedInUser.getUserId(), user.getId())) {
            // intentionally empty
        }
    }

    @Override
    public void delete(User user) {
        userInfo.delete(user);
    }

    /**
     * Builds the User from the node plus the UserRole objects whose ids come from the node's
     * "roles" property as a string array. The role lookup runs once for each node, so find makes
     * one role query per user returned.
     */
    public User getInstanceWithRef(Node node) {
        try {
            return User.getInstance(node, userRoleLogic.findByIds(NodeUtils.getStrings(node, "roles")));
        } catch (RepositoryException re) {
            // Wraps the checked RepositoryException in an unchecked one so callers need no throws
            // clause; under Spring's default rules this unchecked exception also rolls back the
            // surrounding transaction.
            throw new RuntimeException(re);
        }
    }

    @Override
    public User findById(String id) {
        User user = null;

        // A null node means no match; the method then returns null rather than throwing, so
        // callers must check the result.
        Node node = userInfo.findById(id);
        if (node != null) {
            user = getInstanceWithRef(node);
        }
        return user;
    }

    @Override
    public List<User> find(SearchCriteria searchCriteria) {
        // The list is created before the query, so an empty result gives an empty list, never
        // null.
        List<User> users = new ArrayList<>();

        NodeIterator nodeIterator = userInfo.find(searchCriteria);

        while (nodeIterator.hasNext()) {
            // The cast is needed because NodeIterator.next returns Object; nextNode would give a
            // Node directly.
            Node node = (Node) nodeIterator.next();
            users.add(getInstanceWithRef(node));
        }

        return users;
    }

    @Override
    public User findByUsername(String username) {
        User user = null;

        Node node = userInfo.findByUsername(username);
        if (node != null) {
            user = getInstanceWithRef(node);
        }
        return user;
    }

    @Override
    public User findByEmail(String email) {
        User user = null;

        Node node = userInfo.findByEmail(email);
        if (node != null) {
            user = getInstanceWithRef(node);
        }
        return user;
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return userInfo.hasWeakReferences(id);
    }

    @Override
    public void emailAccountDetails(User user) {

        // Only the encoded form of the new password is stored on the user; the clear value stays a
        // local and is not returned.
        String newClearPassword = authLogic.generateClearPassword();
        String newPassword = User.getEncodedPassword(newClearPassword);

        user.setPassword(newPassword);
        userInfo.save(user);
    }

    @Override
    public void updateLastLoggedIn(User user, Date date) {
        // The caller's User object is changed before it is saved, so the caller sees the new date
        // even if the save fails.
        user.setLastLoggedIn(date);
        userInfo.save(user);
    }

}
