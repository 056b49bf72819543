/*
 * Declares storage operations for RoleResponsibility objects: save and delete take the model,
 * lookups return JCR nodes, and copy works on source and target repository paths.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface RoleResponsibilityInfo {
    public void save(RoleResponsibility roleResponsibility);
    public void delete(RoleResponsibility roleResponsibility);
    public Node findById(String id);
    public Node findByExternalId(String externalId);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public void copy(String sourcePath, String targetPath);
	Node findNodeByPath(String path);
}
