/*
 * Declares storage for Module objects, with lookups by id or path and a full listing with no
 * search criteria.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Module;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ModuleInfo {

    public void save(Module module);

    public void delete(Module module);

    public Node findById(String id);

    public NodeIterator findAll();

    public boolean hasWeakReferences(String id);

    public Node findNodeByPath(String path);

}
