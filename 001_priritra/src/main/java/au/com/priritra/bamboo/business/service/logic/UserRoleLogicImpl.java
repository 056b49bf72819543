package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.UserRoleInfo;
import au.com.priritra.bamboo.model.jcr.UserRole;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Logic Class for UserRole. RepositoryException is rethrown as an unchecked RuntimeException, so
 * Spring's default rollback for runtime exceptions applies.
 */
@Service("userRoleLogic")
@Transactional
public class UserRoleLogicImpl implements UserRoleLogic {

	@Autowired
	private UserRoleInfo userRoleInfo;

	@Override
	public void save(UserRole userRole) {
		userRoleInfo.save(userRole);
	}

	@Override
	public void delete(UserRole userRole) {
		userRoleInfo.delete(userRole);
	}

	/**
	 * Returns null when no node has this id.
	 */
	@Override
	public UserRole findById(String id) {
		return getInstance(userRoleInfo.findById(id));
	}

	/**
	 * Returns null when no role has this code.
	 */
	@Override
	public UserRole findByCode(String code) {
		return getInstance(userRoleInfo.findByCode(code));
	}

	/**
	 * Ids that no longer resolve, such as references to deleted roles, are skipped. A null array
	 * gives an empty list.
	 */
	@Override
	public List<UserRole> findByIds(String[] ids) {
		List<UserRole> userRoles = new ArrayList<UserRole>();
		if (ids != null) {
			for (String id : ids) {
				UserRole userRole = findById(id);
				if (userRole != null) {
					userRoles.add(userRole);
				}
			}
		}
		return userRoles;
	}

	@Override
	public List<UserRole> findAll() {
		List<UserRole> userRoles = new ArrayList<UserRole>();
		NodeIterator nodeIterator = userRoleInfo.findAll();
		while (nodeIterator.hasNext()) {
			userRoles.add(getInstance(nodeIterator.nextNode()));
		}
		return userRoles;
	}

	private UserRole getInstance(Node node) {
		try {
			return UserRole.getInstance(node);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}
}
