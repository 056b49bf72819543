/*
 * Declares storage operations for Scenario objects. Writes take the model, and lookups by id,
 * external id or criteria return JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ScenarioInfo {
    public void save(Scenario scenario);
    public void delete(Scenario scenario);
    public Node findById(String id);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public void copy(String sourcePath, String targetPath);
	public Node findByExternalId(String externalId);
}
