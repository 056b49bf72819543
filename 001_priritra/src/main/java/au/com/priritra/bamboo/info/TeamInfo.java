/*
 * Declares storage operations for Team objects: save and delete take the model, lookups return JCR
 * nodes, and copy moves data between paths.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface TeamInfo {
	public void save(Team team);
	public void delete(Team team);
	public Node findById(String id);
	public NodeIterator find(SearchCriteria criteria);
	public boolean hasWeakReferences(String id);
	public void copy(String sourcePath, String targetPath);
	Node findNodeByPath(String path);
	public Node findByExternalId(String externalId);
}
