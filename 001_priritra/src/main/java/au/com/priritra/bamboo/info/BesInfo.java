/*
 * Declares storage for Bes objects, with single-node lookups by id, name or domain and a criteria
 * search that returns a NodeIterator.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface BesInfo {

    public void save(Bes bes);

    public void delete(Bes bes);

    public Node findById(String id);

    public Node findByName(String name);

    public Node findByDomain(String domain);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

}
