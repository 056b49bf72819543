/*
 * Contract for Title operations: save, delete, rename, lookups by id, name and search criteria, a
 * reference check, and person ids affected by a node.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface TitleLogic {

	void save(Title title);

	void delete(Title title);

	void rename(String fromTitleId, Title newTitle);

	Title findById(String id);

	List<Title> find(SearchCriteria searchCriteria);

	boolean hasWeakReferences(String id);

	Title findByName(String name);

	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa,
			Node node);

}
