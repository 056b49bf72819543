/*
 * Contract for saving, deleting, renaming and finding Bes records by id, name, domain or search
 * criteria, with a check for weak references to a record.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface BesLogic {

  public void save(Bes bes);

    public void delete(Bes bes);

    public void rename(String id, Bes newBes);

    public Bes findById(String id);

    public List<Bes> find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    Bes findByName(String name);
    
    Bes findByDomain(String domain);
    
}
