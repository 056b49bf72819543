package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.AdHocs;
import au.com.priritra.bamboo.model.jcr.AdHoc;

import java.util.List;

/**
 * Ad Hoc business logic
 */
public interface AdHocService {

	/**
	 * Saves the {@link AdHoc}
	 */
	void save(AdHoc activity);

	/**
	 * Deletes the {@link AdHoc}
	 */
	void delete(AdHoc activity);

	/**
	 * Finds the {@link AdHoc} by id
	 */
	AdHoc findById(String id);

	/**
	 * Finds all {@link AdHoc}
	 */
	List<AdHoc> findAll();

	/**
	 * Finds all {@link AdHocs}
	 */
	AdHocs findAdHocs();

	/**
	 * Checks to see if any domain objects hold weak references to the AdHoc
	 */
	boolean hasWeakReferences(String id);

}
