/*
 * Declares the role template operations: save, delete, copy and rename RoleTemplate entities,
 * fetch one by id or all of them, wrap search results in a RoleTemplates container, and report
 * whether an id has weak references.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.RoleTemplates;
import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface RoleTemplateService {

    void save(RoleTemplate roleTemplate);

    void delete(RoleTemplate roleTemplate);

    void copy(String fromRoleTemplateId, RoleTemplate newRoleTemplate);

    void rename(String newRoleTemplateId, RoleTemplate newRoleTemplate);

    RoleTemplate findById(String id);

    List<RoleTemplate> findAll();

    RoleTemplates findRoleTemplates(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);
}
