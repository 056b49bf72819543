/*
 * Declares storage operations for Role objects: save and delete take the model, and lookups by id,
 * external id, criteria or path return JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface RoleInfo {
    public void save(Role role);
    public void delete(Role role);
    public Node findById(String id);
    public Node findByExternalId(String externalId);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public void copy(String sourcePath, String targetPath);
	Node findNodeByPath(String path);

}
