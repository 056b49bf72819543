/*
 * Declares the operations on home screen categories: storing, deleting, renaming, copying and
 * looking them up, checking a category cap, and building the public ApiHomeScreenContents view.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.ApiHomeScreenContents;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;

import java.util.List;

/**
 * Home screen content category
 * 
 */
public interface HomeScreenCategoryService {
	void save(HomeScreenCategory homeScreenCategory);
	void delete(HomeScreenCategory homeScreenCategory);
	void rename(String oldName, HomeScreenCategory homeScreenCategory);
	HomeScreenCategory findById(String id);
	List<HomeScreenCategory> findAll();

	/**
	 * Returns a boxed Boolean rather than boolean, so a caller that unboxes it fails if an
	 * implementation returns null.
	 */
	Boolean maxNumberOfHomeScreenCategoriesReached();

	ApiHomeScreenContents getHomeScreenContent();

	void copy(String newName, HomeScreenCategory category);
}
