/*
 * Declares department operations: saving, deleting and renaming, lookups by id, name or search
 * criteria, a weak-reference check, and collecting the ids of persons affected by a repository
 * node, with progress reported through a MessageSourceAccessor.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface DepartmentLogic {
    void save(Department department);

    void delete(Department department);

    void rename(final String fromDepartmentId, final Department newDepartment);

    Department findById(String id);

    List<Department> find(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);

    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);

    Department findByName(String name);
}
