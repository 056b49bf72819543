package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import javax.jcr.Node;

public interface LicenseLogic {

    /**
     * Save.
     * 
     * @param license the license
     */
    void save(License license);
    
    /**
     * Saves the licencee against the license identified by licenseId.
     */
    void save(final String licenseId, final Licencee licencee);

    /**
     * Delete.
     * 
     * @param license the license
     */
    void delete(License license);
    
    void delete(final Licencee licencee);
    
    /**
     * Builds the License with its licencees, fetched by a second lookup on the node's identifier.
     */
    License getInstanceWithRef(Node node);

    /**
     * Find by id.
     * 
     * @param id the id
     * @return the License
     */
    License findById(String id);
    
    List<License> find(SearchCriteria searchCriteria);
    
    List<Licencee> findAllLicencees(final String licenseId);
    
    boolean hasWeakReferences(final String categoryId);
    
    /**
     * Returns null when no global license node exists.
     */
    License findGlobalLicense();
    
    /**
     * Returns null when no licencee node matches the name.
     */
    Licencee findLicencee(final String licenceeName);
    
}
