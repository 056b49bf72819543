/*
 * Declares storage operations for ReferenceData objects, with lookups by id, code, criteria or
 * repository path, each returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ReferenceDataInfo {
    public void save(ReferenceData referenceData);
    public void delete(ReferenceData referenceData);
    public Node findById(String id);
    public Node findByCode(String code);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public Node findNodeByPath(String path);
	/**
	 * Returns an iterator, so a category code can match several nodes; findByCode returns only one
	 * Node.
	 */
	public NodeIterator findByCategoryCode(String categoryCode);
}
