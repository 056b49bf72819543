/*
 * Declares storage for Activity objects. Saves and deletes take the model object, lookups return
 * JCR nodes by id, path, external id or search criteria, and copy works on two ids.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ActivityInfo {

    public void save(Activity activity);

    public void delete(Activity activity);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public void copy(String id, String targetId);

    public Node findNodeByPath(String path);

    public Node findByExternalId(String externalId);

}
