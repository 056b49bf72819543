/*
 * Declares the operations on activities. These are save, delete, copy and rename; lookup by id, by
 * search criteria or by parent category id; a reference check; the affected-person lookup for a
 * changed node; and batch save and delete of inbound activity API records.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.ActivityApiRequest;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface ActivityLogic {
	void save(Activity activity);
	void delete(Activity activity);
	void copy(String fromActivityId, Activity newActivity);
	void rename(String fromActivityId, Activity newActivity);
	Activity findById(String id);
	List<Activity> find(SearchCriteria searchCriteria);
	boolean hasWeakReferences(String string);
	List<Activity> find(String activityCategoryId);
	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);
	void save(List<ActivityApiRequest.ActivityApi> activities);
	void delete(List<ActivityApiRequest.ActivityApi> activities);
}
