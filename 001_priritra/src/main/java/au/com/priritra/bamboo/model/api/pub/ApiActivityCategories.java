/*
 * Response wrapper that puts a list of activity categories under the single property
 * activityCategories; the list is null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.ActivityCategory;

import java.util.List;

public class ApiActivityCategories {

	private List<ActivityCategory> activityCategories;

	public void setActivityCategories(List<ActivityCategory> activityCategories) {
		this.activityCategories = activityCategories;
	}

	public List<ActivityCategory> getActivityCategories() {
		return activityCategories;
	}
	
}
