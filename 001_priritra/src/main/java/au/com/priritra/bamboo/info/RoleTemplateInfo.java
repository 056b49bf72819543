/*
 * Declares storage operations for RoleTemplate objects: save, delete, lookup by id or criteria, a
 * weak-reference check, and copy between repository paths.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface RoleTemplateInfo {
    public void save(RoleTemplate roleTemplate);
    public void delete(RoleTemplate roleTemplate);
    public Node findById(String id);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public void copy(String sourcePath, String targetPath);
}
