/*
 * Declares Title operations: save, delete and rename, find by id, by name or all, search into a
 * Titles container, and check an id for weak references.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Titles;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface TitleService {

    void save(Title title);

    void delete(Title title);

    void rename(String newTitleId, Title newTitle);

    Title findById(String id);

    List<Title> findAll();

    Titles findTitles(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);

    Title findByName(String name);

}
