package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.ActivityCategories;
import au.com.priritra.bamboo.model.api.inbound.ActivityCategoryApi;
import au.com.priritra.bamboo.model.api.pub.ApiActivityCategories;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Activity category business logic
 */
public interface ActivityCategoryService {

	/**
	 * Saves the {@link ActivityCategory}
	 */
	void save(ActivityCategory activityCategory);

	/**
	 * Deletes the {@link ActivityCategory}
	 */
	void delete(ActivityCategory activityCategory);

	/**
	 * Copies the {@link ActivityCategory}
	 */
	void copy(String name, ActivityCategory copy);

	/**
	 * Renames the {@link ActivityCategory}
	 */
	void rename(String name, ActivityCategory activityCategory);

	/**
	 * Finds the {@link ActivityCategory} by id
	 */
	ActivityCategory findById(String id);

	/**
	 * Finds all {@link ActivityCategory}
	 */
	List<ActivityCategory> findAll();

	/**
	 * Finds {@link ActivityCategories} by search criteria
	 */
	ActivityCategories findActivityCategories(SearchCriteria searchCriteria);

	/**
	 * Checks to see if any domain objects hold weak references to the ActivityCategory
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Finds {@link ApiActivityCategories} for a device
	 */
	ApiActivityCategories findActivityCategories(String deviceId, String secret);

	/**
	 * Imports full set of {@link ActivityCategoryApi}
	 */
	void save(List<ActivityCategoryApi> activityCategories);

	/**
	 * Delete full set of {@link ActivityCategoryApi}
	 */
	void delete(List<ActivityCategoryApi> activityCategoryApis);

}
