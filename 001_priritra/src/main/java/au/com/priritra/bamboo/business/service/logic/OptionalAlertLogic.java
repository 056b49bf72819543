/*
 * Contract for storing, renaming, looking up and searching optional alerts, with overloads that
 * choose whether data group and assigned person references are loaded, plus queries for an alert's
 * data groups and for the persons affected by a node.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface OptionalAlertLogic {

	public void save(OptionalAlert profile);

	public void delete(OptionalAlert profile);
	
	public void rename(String fromGroupId, OptionalAlert newGroup);

	public OptionalAlert findById(String id);
	
	/**
	 * loadAllRefs chooses between a bare alert and one that also carries its data groups and
	 * assigned persons.
	 */
	public OptionalAlert findById(String id, boolean loadAllRefs);

	public List<OptionalAlert> findByIds(String[] ids);

	public List<OptionalAlert> find(SearchCriteria searchCriteria);
	
	public List<OptionalAlert> find(SearchCriteria searchCriteria, boolean loadRefs);

	public boolean hasWeakReferences(String id);

	public OptionalAlert findByName(String name);

	public List<DataGroup> findDataGroups(String id);
	
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);
}
