/*
 * Declares storage for PlanCategory objects, returning JCR nodes by id, path, criteria, code or
 * external id.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface PlanCategoryInfo {

    public void save(PlanCategory planCategory);

    public void delete(PlanCategory planCategory);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    /**
     * Returns an iterator, so a code may match several nodes, unlike findByCode in
     * ConsoleGroupInfo.
     */
    public NodeIterator findByCode(String code);

    public boolean hasWeakReferences(String id);

    public Node findNodeByPath(String path);

    public Node findByExternalId(String externalId);

}
