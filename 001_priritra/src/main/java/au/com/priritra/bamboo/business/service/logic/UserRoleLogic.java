/*
 * Declares save, delete and lookups for UserRole objects; findByIds takes the role id array that
 * UserLogicImpl reads from a user node.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.UserRole;

import java.util.List;

public interface UserRoleLogic {

    void save(UserRole userRole);

    void delete(UserRole userRole);

    UserRole findById(String id);

    UserRole findByCode(String code);

    List<UserRole> findByIds(String[] ids);

    List<UserRole> findAll();

}
