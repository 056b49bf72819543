package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Activities;
import au.com.priritra.bamboo.model.api.inbound.ActivityApiRequest;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Activity business logic
 */
public interface ActivityService {

	/**
	 * Saves the {@link Activity}
	 */
	void save(Activity activity);

	/**
	 * Deletes the {@link Activity}
	 */
	void delete(Activity activity);

	/**
	 * Copies the {@link Activity}
	 */
	void copy(String name, Activity copy);

	/**
	 * Renames the {@link Activity}
	 */
	void rename(String name, Activity activity);

	/**
	 * Finds the {@link Activity} by id
	 */
	Activity findById(String id);

	/**
	 * Finds {@link Activities} by search criteria
	 */
	Activities findActivities(SearchCriteria searchCriteria);

	/**
	 * Checks to see if any domain objects hold weak references to the Activity
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Imports full set of {@link ActivityApiRequest.ActivityApi}
	 */
	void save(List<ActivityApiRequest.ActivityApi> activities);

	/**
	 * Deletes full set of {@link ActivityApiRequest.ActivityApi}
	 */
	void delete(List<ActivityApiRequest.ActivityApi> activities);

}
