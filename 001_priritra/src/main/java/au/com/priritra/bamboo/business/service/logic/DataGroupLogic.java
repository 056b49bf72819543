package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * The DataGroupLogic interface manages the interface rules for a DataGroup
 * entity.
 */
public interface DataGroupLogic {

	/**
	 * The save method saves a DataGroup node.
	 *
	 * @param dataGroup
	 *            the DataGroup object.
	 */
	public void save(DataGroup dataGroup);

	/**
	 * The delete method deletes a DataGroup node.
	 *
	 * @param dataGroup
	 *            the DataGroup object.
	 */
	public void delete(DataGroup dataGroup);

	/**
	 * Renames the dataGroupName.
	 *
	 * @param fromGroupId
	 *            - rename from
	 * @param newGroup
	 *            - new dataGroup
	 */
	public void rename(String fromGroupId, DataGroup newGroup);

	/**
	 * The findById method returns a DataGroup by its id.
	 *
	 * @param id
	 *            the id.
	 * @return DataGroup
	 */
	public DataGroup findById(String id);

	/**
	 * Find by external id.
	 *
	 * @param externalId
	 *            the external id
	 * @return the data group
	 */
	public DataGroup findByExternalId(String externalId);

	/**
	 * Find by ids.
	 *
	 * @param ids
	 *            the ids
	 * @return List of DataGroup
	 */
	public List<DataGroup> findByIds(String[] ids);

	/**
	 * The find method returns a list of the DataGroup objects based on search
	 * criteria.
	 *
	 * @param searchCriteria
	 *            the SearchCriteria object.
	 * @return List the list of DataGroup objects.
	 */
	public List<DataGroup> find(SearchCriteria searchCriteria);

	/**
	 * The find method returns a list of the DataGroup objects based on search
	 * criteria.
	 *
	 * @param searchCriteria
	 *            the SearchCriteria object.
	 * @param loadRefs
	 *            the loadRefs boolean flag.
	 * @return List the list of DataGroup objects.
	 */
	public List<DataGroup> find(SearchCriteria searchCriteria, boolean loadRefs);

	/**
	 * Check if there is weak references to this node.
	 *
	 * @param id
	 *            the id.
	 * @return boolean has weak references.
	 */
	public boolean hasWeakReferences(String id);

	/**
	 * Find by name.
	 *
	 * @param name
	 *            the name
	 * @return the DataGroup object
	 */
	public DataGroup findByName(String name);

	/**
	 * The findPersons method returns a Person list of assigned by DataGroup id.
	 *
	 * @param id
	 *            the id.
	 * @return Person the Person list of assigned.
	 */
	public List<Person> findPersons(String id);

	/** The findPersonAffectedByThisNode method finds the Persons affected by the data group.
	 * @param messageSourceAccessor the MessageSourceAccessor object
	 * @param dataGroupNode the data group Node object
	 * @return the Set<String> Person which the DataGroup is assigned to
	 */
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor messageSourceAccessor, Node dataGroupNode);

    /**
     * Removes the person from data groups.
     *
     * @param id the id
     */
	public void removePersonFromDatagroups(String id);

    /**
     * Adds the person to data groups.
     *
     * @param person the person object
     */
	public void addPersonToDataGroups(Person person);

	/**
	 * Populate data groups.
	 *
	 * @param dataGroupApis
	 *            the data group apis
	 * @param sourceDataGroups -
	 *            Data Group list from source
	 * @return the list
	 */
	List<DataGroup> populateDataGroups(List<DataGroupApi> dataGroupApis, List<DataGroup> sourceDataGroups);
}
