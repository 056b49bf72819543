/*
 * Declares storage operations for Relocation objects. Writes take the model, and lookups by id,
 * external id, criteria or path return JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface RelocationInfo {
    public void save(Relocation relocation);
    public void delete(Relocation relocation);
    public Node findById(String id);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	/**
	 * Works on repository paths, not ids, so the caller supplies both the source and the target
	 * location.
	 */
	public void copy(String sourcePath, String targetPath);
	Node findNodeByPath(String path);
	public Node findByExternalId(String externalRelocationId);
}
