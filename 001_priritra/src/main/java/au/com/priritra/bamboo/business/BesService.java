package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Bess;
import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Bes business logic
 */
public interface BesService {

	/**
	 * Saves the {@link Bes}
	 */
	void save(Bes bes);

	/**
	 * Deletes the {@link Bes}
	 */
	void delete(Bes bes);

	/**
	 * Renames the {@link Bes}
	 */
	void rename(String name, Bes bes);

	/**
	 * Finds the {@link Bes} by id
	 */
	Bes findById(String id);

	/**
	 * Finds all {@link Bes}
	 */
	List<Bes> findAll();

	/**
	 * Finds {@link Bess} by search criteria
	 */
	Bess findBess(SearchCriteria searchCriteria);

	/**
	 * Checks to see if any domain objects hold weak references to the Bes
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Finds the {@link Bes} by name
	 */
	Bes findByName(String name);

	/**
	 * Finds the {@link Bes} by domain
	 */
	Bes findByDomain(String domain);

	/**
	 * Gets the {@link Bes} for this {@link Licencee}
	 */
	Bes findByDevice(Licencee licence);

}
