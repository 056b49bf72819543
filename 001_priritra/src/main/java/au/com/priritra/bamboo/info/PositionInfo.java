/*
 * Declares save, delete and lookup operations for Position objects. Writes take the Position
 * model, but each finder returns JCR Node or NodeIterator results rather than Position instances.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface PositionInfo {

    public void save(Position position);
    public void delete(Position position);
    public Node findById(String id);
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
    public Node findByExternalId(String externalId);
}
