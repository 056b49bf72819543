/*
 * Declares the role operations: save, delete, copy and rename Role entities, look them up by id,
 * external id or parent id, and answer searches. The two save overloads split single entities from
 * inbound RoleApi lists. The two findRoles overloads split admin search criteria from a
 * person-and-scenario query that returns public ApiRoles.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Roles;
import au.com.priritra.bamboo.model.api.inbound.RoleApi;
import au.com.priritra.bamboo.model.api.pub.ApiRoles;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface RoleService {

    void save(String parentId, Role role);

    void save(List<RoleApi> roles);

    void delete(Role role);

    void copy(String fromRoleId, Role newRole);

    void rename(String newRoleId, Role newRole);

    Role findById(String id);

    Role findByExternalId(String id);

    List<Role> findAll(String parentId);

    Roles findRoles(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);

    ApiRoles findRoles(String personId, String scenarioId);
}
