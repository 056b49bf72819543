/*
 * Declares basic UserRole persistence: save, delete, find by id and list all.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.jcr.UserRole;

import java.util.List;

public interface UserRoleService {

    void save(UserRole userRole);

    void delete(UserRole userRole);

    UserRole findById(String id);

    List<UserRole> findAll();

}
