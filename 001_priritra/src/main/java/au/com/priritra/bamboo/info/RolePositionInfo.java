/*
 * Declares storage operations for RolePosition objects. Lookups return JCR nodes, and findAll
 * lists them without any SearchCriteria, unlike find.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface RolePositionInfo {
    public void save(RolePosition rolePosition);
    public void delete(RolePosition rolePosition);
    public Node findById(String id);
    public Node findByExternalId(String externalId);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public NodeIterator findAll();

}
