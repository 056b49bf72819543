/*
 * Declares storage for Office objects, with node lookups by id, external id, criteria or data
 * groups.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface OfficeInfo {

    public void save(Office office);

    public void delete(Office office);

    public Node findById(String id);

    public Node findByExternalId(String externalId);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    /**
     * Data group ids come in as one String, not a list.
     */
    public NodeIterator findByDataGroupIds(String datagroups);

}
