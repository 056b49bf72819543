package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * The ConsoleGroupLogic interface manages the interface rules for a ConsoleGroup entity.
 */
public interface ConsoleGroupLogic {

	/** The save method saves a ConsoleGroup node.
	 * @param consoleGroup the ConsoleGroup object.
	 */
	public void save(ConsoleGroup consoleGroup);

	/** The delete method deletes a ConsoleGroup node.
	 * @param consoleGroup the ConsoleGroup object.
	 */
	public void delete(ConsoleGroup consoleGroup);

	/**
	 * Renames the consoleGroupName.
	 *
	 * @param fromGroupId -
	 *            rename from
	 * @param newGroup -
	 *            new consoleGroup
	 */
	public void rename(String fromGroupId, ConsoleGroup newGroup);

    /** The findById method returns a ConsoleGroup by its id.
     * @param id the id.
     * @return ConsoleGroup
     */
	public ConsoleGroup findById(String id);

	/**
	 * Find by ids.
	 *
	 * @param ids the ids
	 * @return List of ConsoleGroup
	 */
	public List<ConsoleGroup> findByIds(String[] ids);

    /** The find method returns a list of the ConsoleGroup objects based on search criteria.
     * @param searchCriteria the SearchCriteria object.
     * @return List the list of ConsoleGroup objects.
     */
    public List<ConsoleGroup> find(SearchCriteria searchCriteria);

	/** The find method returns a list of the ConsoleGroup objects based on search criteria.
	 * @param searchCriteria the SearchCriteria object.
	 * @param loadRefs the loadRefs boolean flag.
	 * @return List the list of ConsoleGroup objects.
	 */
	public List<ConsoleGroup> find(SearchCriteria searchCriteria, boolean loadRefs);

    /** Check if there is weak references to this node.
     * @param id the id.
     * @return boolean has weak references.
     */
    public boolean hasWeakReferences(String id);

	/**
	 * Find by name.
	 *
	 * @param name the name
	 * @return the ConsoleGroup object
	 */
	public ConsoleGroup findByName(String name);

    /** Find by code.
     *
     * @param code the code
     * @return the ConsoleGroup object
     */
	public ConsoleGroup findByCode(String code);

    /** The findPersons method returns a Person list of assigned by consoleGroup id.
     * @param id the id.
     * @return Person the Person list of assigned.
     */
	public List<Person> findPersons(String id);

}
