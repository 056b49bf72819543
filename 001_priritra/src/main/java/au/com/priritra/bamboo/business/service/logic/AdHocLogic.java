/*
 * Contract for storing, removing, looking up and searching ad hoc records, and for checking
 * whether one is weakly referenced.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.AdHoc;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface AdHocLogic {

    public void save(AdHoc adHoc);
    public void delete(AdHoc adHoc);
    public AdHoc findById(String id);
    public List<AdHoc> find(SearchCriteria searchCriteria);    
    public boolean hasWeakReferences(String id);
}
