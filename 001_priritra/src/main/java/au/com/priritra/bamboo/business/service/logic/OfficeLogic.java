/*
 * Contract for the office service: saving, deleting and renaming offices, lookups by id, external
 * id, search criteria or data-group ids, a weak-reference check, collecting the ids of persons
 * affected by an office node, a bulk save from inbound API entries and a save that also geocodes.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface OfficeLogic {

	public void save(Office office);

	public void delete(Office office);

	public void rename(String fromOfficeId, Office newOffice);

	public Office findById(String id);
	
	public Office findByExternalId(String id);

	public List<Office> find(SearchCriteria searchCriteria);
	
	public boolean hasWeakReferences(String id);

	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node office);

	List<Office> findByDataGroupIds(String dataGroupIds);
	
	public void save(List<OfficeApiRequest.OfficeApi> offices);

	public void saveAndGeocode(Office office);
}
