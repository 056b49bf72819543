/*
 * Declares storage for License objects and their Licencee entries, with JCR node lookups by id or
 * criteria.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface LicenseInfo {

    public void save(License lic);

    /**
     * Saves a Licencee under the given id, while save(License) takes the licence itself.
     */
    public void save(String id, Licencee licencee);

    public void delete(License lic);

    public void delete(Licencee licencee);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public NodeIterator findLicenceesById(String id);

    /**
     * Takes no argument, so it names a single global licence node; findLicenceeNode instead goes
     * by licence id.
     */
    public Node findGlobalLicenseNode();

    public Node findLicenceeNode(String licId);

}
