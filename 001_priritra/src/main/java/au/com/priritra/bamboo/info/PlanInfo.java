/*
 * Declares how Plan objects are saved and deleted. Writes take the Plan model, while every finder
 * returns raw JCR Node or NodeIterator results that callers must read themselves.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface PlanInfo {
    public void save(Plan plan);
    public void delete(Plan plan);
    public Node findById(String id);
    public Node findByExternalId(String externalId);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public void copy(String sourcePath, String targetPath);
	Node findNodeByPath(String path);
}
