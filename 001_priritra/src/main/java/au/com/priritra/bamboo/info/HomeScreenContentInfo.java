/*
 * Declares storage for HomeScreenContent objects, returning JCR nodes by id, path or criteria, and
 * listing the content under one category.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface HomeScreenContentInfo {

    public void save(HomeScreenContent homeScreenContent);

    public void delete(HomeScreenContent homeScreenContent);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public void copy(String id, String targetId);

    public Node findNodeByPath(String path);

    /**
     * Takes a category id, linking content nodes to their HomeScreenCategory.
     */
    public NodeIterator findHomeScreenContentByHomeScreenCategoryId(String homeScreenCategoryId);

}
