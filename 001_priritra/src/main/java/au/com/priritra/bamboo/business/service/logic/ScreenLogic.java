/*
 * Defines saving, deleting and looking up screens, including lookup by code under a parent, plus
 * checks for references that point to a screen.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface ScreenLogic {
	void save(Screen screen);

	void delete(Screen screen);

	Screen findById(String id);
	
	Screen findScreenByCode(String code, String parentId);

	List<Screen> find(SearchCriteria searchCriteria);
	
	boolean hasWeakReferences(String id);
	
	boolean hasReferToIdReferences(String id);
}
