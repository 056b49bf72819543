package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.DataGroups;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * DataGroup business logic
 */
public interface DataGroupService {

	/**
	 * Saves the {@link DataGroup}
	 */
	void save(DataGroup dataGroup);

	/**
	 * Deletes the {@link DataGroup}
	 */
	void delete(DataGroup dataGroup);

	/**
	 * Renames the {@link DataGroup}
	 */
	void rename(String name, DataGroup dataGroup);

	/**
	 * Finds the {@link DataGroup} by id
	 */
	DataGroup findById(String id);

	/**
	 * Finds the {@link DataGroup} by externalId
	 */
	DataGroup findByExternalId(String externalId);

	/**
	 * Finds all {@link DataGroup}
	 */
	List<DataGroup> findAll();

	/**
	 * Finds {@link DataGroups} by search criteria
	 */
	DataGroups findDataGroups(SearchCriteria searchCriteria);

	/**
	 * Checks to see if any domain objects hold weak references to the DataGroup
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Finds the {@link DataGroup} by name
	 */
	DataGroup findByName(String name);

}
