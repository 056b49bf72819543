/*
 * Declares storage for Department objects, with node lookups by id or name and a criteria search.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface DepartmentInfo {

    public void save(Department department);

    public void delete(Department department);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public Node findByName(String name);

}
