/*
 * Declares storage and lookup for AuditTrail entries, returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.Date;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface AuditInfo {

    public void save(AuditTrail auditTrail);

    public void delete(AuditTrail auditTrail);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    /**
     * Takes a single Date and returns every matching node as one iterator.
     */
    public NodeIterator findAllByDate(Date date);

}
