/*
 * Exposes user-role operations as a Spring transactional service that forwards each call to
 * UserRoleLogic, with read-only transactions for findById and findAll and REQUIRED propagation for
 * save and delete.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.UserRoleService;
import au.com.priritra.bamboo.business.service.logic.UserRoleLogic;
import au.com.priritra.bamboo.model.jcr.UserRole;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("userRoleService")
@Transactional
public class UserRoleServiceImpl implements UserRoleService {

	@Autowired
	private UserRoleLogic userRoleLogic;

	@Override
	@Transactional(readOnly = true)
	public UserRole findById(String id) {
		UserRole userRole = userRoleLogic.findById(id);
		return userRole;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(UserRole userRole) {
		userRoleLogic.save(userRole);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(UserRole userRole) {
		userRoleLogic.delete(userRole);
	}

	@Override
	@Transactional(readOnly = true)
	public List<UserRole> findAll() {
		// Unlike the other services here, findAll calls a dedicated findAll on the logic layer
		// rather than find with a null criteria.
		return userRoleLogic.findAll();
	}
}
