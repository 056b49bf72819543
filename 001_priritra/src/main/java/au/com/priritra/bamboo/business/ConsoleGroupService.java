package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.ConsoleGroups;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * ConsoleGroup business logic
 */
public interface ConsoleGroupService {

	/**
	 * Saves the {@link ConsoleGroup}
	 */
	void save(ConsoleGroup consoleGroup);

	/**
	 * Deletes the {@link ConsoleGroup}
	 */
	void delete(ConsoleGroup consoleGroup);

	/**
	 * Renames the {@link ConsoleGroup}
	 */
	void rename(String name, ConsoleGroup consoleGroup);

	/**
	 * Finds the {@link ConsoleGroup} by id
	 */
	ConsoleGroup findById(String id);

	/**
	 * Finds all {@link ConsoleGroup}
	 */
	List<ConsoleGroup> findAll();

	/**
	 * Finds {@link ConsoleGroups} by search criteria
	 */
	ConsoleGroups findConsoleGroups(SearchCriteria searchCriteria);

	/**
	 * Checks to see if any domain objects hold weak references to the ConsoleGroup
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Finds the {@link ConsoleGroup} by name
	 */
	ConsoleGroup findByName(String name);

}
