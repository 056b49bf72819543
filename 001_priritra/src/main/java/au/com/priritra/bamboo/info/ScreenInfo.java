/*
 * Declares storage operations for Screen objects, with lookups returning JCR nodes and two
 * separate reference checks before removal.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ScreenInfo {
    public void save(Screen screen);
    public void delete(Screen screen);
    public Node findById(String id);
    /**
     * A code lookup here also needs an edition id; findById takes the id alone.
     */
    public Node findByCode(String code, String editionId);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public Node findNodeByPath(String path);
	public boolean hasReferToIdReferences(String id);
}
