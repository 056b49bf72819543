/*
 * Declares the operations on activity categories stored as repository nodes. It covers saving,
 * deleting, copying and renaming a single category, and looking categories up by id, list of ids,
 * search criteria, external id, or a person's email together with a scenario id. It also offers a
 * reference check, a lookup of the person ids a changed node affects, and batch save and delete of
 * inbound API records.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.ActivityCategoryApi;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface ActivityCategoryLogic {
	void save(ActivityCategory activityCategory);
	void delete(ActivityCategory activityCategory);
	void copy(String fromActivityCategoryId, ActivityCategory newActivityCategory);
	void rename(String fromActivityCategoryId, ActivityCategory newActivityCategory);
	ActivityCategory findById(String id);
	List<ActivityCategory> findByIds(String[] ids);
	List<ActivityCategory> find(SearchCriteria searchCriteria);
	boolean hasWeakReferences(String string);
	List<ActivityCategory> find(String email, String scenarioId);
	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);

	void save(List<ActivityCategoryApi> activityCategories);
	void delete(List<ActivityCategoryApi> activityCategories);
	ActivityCategory findByExternalId(String externalId);
}
