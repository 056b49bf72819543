/*
 * Response wrapper holding the home screen categories as one list under homeScreenCategories; it
 * does no filtering or ordering, and the list is null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;

import java.util.List;

public class ApiHomeScreenContents {
	
	private List<HomeScreenCategory> homeScreenCategories;

	public void setHomeScreenCategories(
			List<HomeScreenCategory> homeScreenCategories) {
		this.homeScreenCategories = homeScreenCategories;
	}

	public List<HomeScreenCategory> getHomeScreenCategories() {
		return homeScreenCategories;
	}
	
	
	
	

}
