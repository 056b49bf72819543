/*
 * Declares storage for HomeScreenCategory objects, returning JCR nodes by id, path, criteria or as
 * a full listing. copy takes two ids.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface HomeScreenCategoryInfo {

    public void save(HomeScreenCategory homeScreenCategory);

    public void delete(HomeScreenCategory homeScreenCategory);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public NodeIterator findAll();

    public boolean hasWeakReferences(String id);

    public void copy(String id, String targetId);

    public Node findNodeByPath(String path);

}
