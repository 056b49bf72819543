/*
 * Declares storage operations for Title objects. Lookups by id, name or criteria return JCR nodes,
 * with a weak-reference check.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface TitleInfo {
    public void save(Title title);
    public void delete(Title title);
	public Node findById(String id);
	public Node findByName(String name);
	public NodeIterator find(SearchCriteria criteria);
	public boolean hasWeakReferences(String id);
}
