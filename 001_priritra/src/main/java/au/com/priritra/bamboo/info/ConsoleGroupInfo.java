/*
 * Declares storage for ConsoleGroup objects, with single-node lookups by id, name or code and a
 * criteria search returning a NodeIterator.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ConsoleGroupInfo {

    public void save(ConsoleGroup consoleGroup);

    public void delete(ConsoleGroup consoleGroup);

    public Node findById(String id);

    public Node findByName(String name);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public Node findByCode(String code);

}
