/*
 * Declares repository access for ActivityCategory. Writes take the model object, while lookups
 * return raw JCR Node or NodeIterator values that callers convert themselves, and lookups can go
 * by id, repository path or external id.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ActivityCategoryInfo {

    public void save(ActivityCategory group);

    public void delete(ActivityCategory group);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public void copy(String id, String targetId);

    public Node findNodeByPath(String path);

    public Node findByExternalId(String externalId);

}
