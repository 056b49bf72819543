/*
 * Declares storage, lookup, rename and copy operations for home screen content, plus listing
 * content under one category id and resolving a person's internal key contacts into a PersonsApi.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.PersonsApi;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.jcr.Person;

import java.util.List;

public interface HomeScreenContentService {
	void save(HomeScreenContent homeScreenContent);
	void delete(HomeScreenContent homeScreenContent);
	void rename(String oldName, HomeScreenContent homeScreenContent);
	HomeScreenContent findById(String id);
	List<HomeScreenContent> findAll();
	List<HomeScreenContent> findAllByHomeScreenCategoryId(String homeScreenCategoryId);
	/**
	 * Takes a parent path, where the category service's copy takes a new name.
	 */
	void copy(String parentPath, HomeScreenContent content);
	PersonsApi findHomeScreenContentInternalKeyContacts(Person person);
	void performNop(List<HomeScreenContent> contents);
}
