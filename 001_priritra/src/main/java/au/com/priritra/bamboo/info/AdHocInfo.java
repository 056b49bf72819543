/*
 * Declares save, delete, lookups and a weak-reference check for AdHoc objects; lookups give back
 * JCR nodes rather than AdHoc instances.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.AdHoc;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface AdHocInfo {

    public void save(AdHoc adHoc);

    public void delete(AdHoc adHoc);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

}
