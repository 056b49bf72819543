/*
 * Implements activity category handling over the repository layer. Single-item save and delete
 * pass straight to ActivityCategoryInfo, and each lookup wraps the returned nodes with
 * ActivityCategory.getInstance; a RepositoryException is rethrown as a RuntimeException. Copy
 * places the new node beside its source and then fixes its name. The email-and-scenario lookup
 * walks from a person through positions and role positions to scenarios, filtering by data group
 * ids, and attaches sorted activities to each result. Batch save and delete match inbound records
 * to stored categories by external id.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ActivityCategoryInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.model.api.inbound.ActivityCategoryApi;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("activityCategoryLogic")
@Transactional
public class ActivityCategoryLogicImpl implements ActivityCategoryLogic {
	private static final Log LOG = LogFactory.getLog(ActivityCategoryLogicImpl.class);

	@Autowired
	private ActivityLogic activityLogic;
	@Autowired
	private ActivityCategoryInfo activityCategoryInfo;
	@Autowired
	private PersonInfo personInfo;
	@Autowired
	private ScenarioLogic scenarioLogic;
	@Autowired
	private PlanLogic planLogic;
	
	@Override
	public void save(ActivityCategory activityCategory) {
		activityCategoryInfo.save(activityCategory);
	}
	
	@Override
	public void delete(ActivityCategory activityCategory) {
		activityCategoryInfo.delete(activityCategory);
	}

	@Override
	public void copy(String fromActivityCategoryId, ActivityCategory newActivityCategory) {
		try {
			Node fromActivityCategoryNode = activityCategoryInfo.findById(fromActivityCategoryId);
			// The new node goes in the source's parent, named from the new category name. For
			// example, "/Plans/P/S/bamboo:ActivityCategory Old" with new name "New" gives
			// "/Plans/P/S/bamboo:ActivityCategory New". Escaping the name keeps a character such
			// as "/" from adding a path level.
			String newPath = StringUtils.substringBeforeLast(fromActivityCategoryNode.getPath(), "/") + "/" +
					"bamboo:ActivityCategory" + " " + Text.escapeIllegalJcrChars(newActivityCategory.getName());
			activityCategoryInfo.copy(fromActivityCategoryNode.getPath(), newPath);
			
			// The copied node still holds the source's name property, so it is reloaded by path
			// and saved with the new name.
			ActivityCategory activityCategory = findByPath(newPath);
			activityCategory.setName(newActivityCategory.getName());
			save(activityCategory);
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}
	
	@Override
	public void rename(String fromActivityCategoryId, ActivityCategory newActivityCategory) {
		// Only the name property changes; the node keeps its existing path.
		ActivityCategory activityCategory = findById(fromActivityCategoryId);
		activityCategory.setName(newActivityCategory.getName());
		save(activityCategory);
	}

	@Override
	public ActivityCategory findById(String id) {
		ActivityCategory activityCategory = null;
		
		try {
			Node node = activityCategoryInfo.findById(id);
			activityCategory = ActivityCategory.getInstance(node);
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		
		return activityCategory;
	}
	
	@Override
	public List<ActivityCategory> findByIds(String[] ids) {
		List<ActivityCategory> activityCategoryList = new ArrayList<ActivityCategory>();
		
		try {
			// An exception on any id aborts the whole lookup, so no partial list is returned. A
			// null array throws before any lookup.
			for (String id : ids) {
				Node node = activityCategoryInfo.findById(id);
				ActivityCategory activityCategory = ActivityCategory.getInstance(node);
				activityCategoryList.add(activityCategory);
			}
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		
		return activityCategoryList;
	}
	
	@Override
	public List<ActivityCategory> find(SearchCriteria searchCriteria) {
		List<ActivityCategory> activityCategories = new ArrayList<ActivityCategory>();
		
		try {
			NodeIterator nodeIterator = activityCategoryInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				activityCategories.add(ActivityCategory.getInstance(node));
			}
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		
		return activityCategories;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return activityCategoryInfo.hasWeakReferences(id);
	}

	@Override
    public List<ActivityCategory> find(String email, String scenarioId) {
		List<ActivityCategory> activityCategories = new ArrayList<ActivityCategory>();
		
		// Walks person -> positions assigned to them -> role positions -> scenario and plan.
		// Categories are collected only under the requested scenario. The list stays empty if no
		// path passes both data group checks.
		try {
			boolean found = false;
			Node personNode = personInfo.findByEmail(email);
			// Finds the positions whose assignTo property weakly references this person.
			List<Node> positionNodeList = NodeUtils.getWeakReferences(personNode, "assignTo", "bamboo:Position");
			for (Node positionNode : positionNodeList) {
				String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
				String positionDataGroupIdsStr = NodeUtils.getString(positionNode, "dataGroupIds");
				// The position qualifies only if stringListContains accepts its dataGroupIds
				// against the person's; the position's list is passed first.
				boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr, personDataGroupIdsStr);
				if (hasPermission) {
					List<Node> rolePositionNodeList = NodeUtils.getWeakReferences(positionNode, "position", "bamboo:RolePosition");
					for (Node rolePositionNode : rolePositionNodeList) {
						// The parent of a role position is treated as the scenario, and the
						// scenario's parent as the plan.
						Node scenarioNode = rolePositionNode.getParent();
						Node planNode = scenarioNode.getParent();
						String planDataGroupIdsStr = NodeUtils.getString(planNode, "dataGroupIds");
						boolean planHasPermission = EclipseStringUtils.stringListContains(planDataGroupIdsStr, personDataGroupIdsStr);
						// The plan must pass the same data group check against the person, and the
						// scenario id must equal the one requested.
						if (planHasPermission && StringUtils.equals(scenarioNode.getIdentifier(), scenarioId)) {
							// The name pattern selects the child nodes named
							// "bamboo:ActivityCategory" followed by a space and any text.
							NodeIterator activityCategoryNodeIterator = scenarioNode.getNodes("bamboo:ActivityCategory"+" *");
			                while (activityCategoryNodeIterator.hasNext()) {
			                	Node activityCategoryNode = activityCategoryNodeIterator.nextNode();
			                	ActivityCategory activityCategory = ActivityCategory.getInstance(activityCategoryNode);	
								// Each category is returned with its activities already loaded and
								// ordered by Activity.sortByOrder.
								List<Activity> activities = activityLogic.find(activityCategory.getId());
								activityCategory.setActivities(Activity.sortByOrder(activities));
								activityCategories.add(activityCategory);
							}
			                // Stops after the first matching scenario. The break here leaves the
			                // role-position loop, and the check below leaves the position loop.
			                // Without both, several positions leading to the same scenario would
			                // add its categories more than once.
			                found = true;
							break;
		            	}
					}
					if (found) break;
				}
			}
			ActivityCategory.sortByOrder(activityCategories);
        }
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		
		return activityCategories;
    }
	
	/**
	 * Used by copy to load the node created at the computed path.
	 */
	private ActivityCategory findByPath(String path) {
		ActivityCategory activityCategory = null;
		
		try {
			Node node = activityCategoryInfo.findNodeByPath(path);
			activityCategory = ActivityCategory.getInstance(node);
		}
		catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		
		return activityCategory;
	}
	
	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		Set<String> personIds = new HashSet<String>();
		
		// Only nodes whose path starts with "/Plans" are considered; any other node yields an
		// empty set.
		if (StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")) {
			// activity category name
			BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected")+" " + NodeUtils.getString(node, "name"));
			
			String id = NodeUtils.getNodeId(node);
			// An empty id skips the lookup, so the set stays empty after the browser message.
			if (StringUtils.isNotEmpty(id)) {
				ActivityCategory activityCategory = findById(id);
				if (activityCategory != null) {
					String scenarioId = activityCategory.getScenarioId();
					// Affected persons are resolved at scenario level, through the category's
					// scenario id.
					personIds.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, scenarioId));
				}
			}
		}
		
		return personIds;
	}

	@Override
	public void save(List<ActivityCategoryApi> activityCategories) {
		// A null list does nothing. Each record is matched by external id: a match is updated in
		// place; otherwise a new ActivityCategory is filled and saved.
		if (activityCategories != null) {
			for (ActivityCategoryApi activityCategoryApi : activityCategories) {
				ActivityCategory activityCategory = findByExternalId(activityCategoryApi.getExternalId());
				if (activityCategory != null) {
					LOG.debug("Existing activity category, doing an update");
					save(activityCategory, activityCategoryApi);
				} else {
					LOG.debug("New Activity Category, creating");
					save(new ActivityCategory(), activityCategoryApi);
				}
			}
		}
	}

	@Override
	public ActivityCategory findByExternalId(String externalId) {
		// Returns null when the info layer finds no node for the external id. Callers use that
		// null to decide between creating and updating.
		ActivityCategory activityCategory = null;
		Node node = activityCategoryInfo.findByExternalId(externalId);
		if (node != null) {
			try {
				activityCategory = ActivityCategory.getInstance(node);
			} catch (RepositoryException e) {
				LOG.debug("Error finding Activity Category by external Id");
				throw new RuntimeException(e);
			}
		}
		return activityCategory;
	}
	
	/**
	 * Copies name, external id and sort order from the API record, then picks the parent scenario.
	 * A non-blank scenario external id selects that scenario directly. Otherwise the plan found by
	 * its external id supplies its internal scenario. For example, a record with a blank scenario
	 * external id and plan external id "P1" gets the internal scenario of plan P1.
	 */
	private void save(ActivityCategory activityCategory, ActivityCategoryApi activityCategoryApi) {
		activityCategory.setName(activityCategoryApi.getName());
		activityCategory.setExternalId(activityCategoryApi.getExternalId());
		activityCategory.setSortOrder(activityCategoryApi.getSortOrder());
		if (!StringUtils.isBlank(activityCategoryApi.getScenarioExternalId())) {
			Scenario scenario = scenarioLogic.findByExternalId(activityCategoryApi.getScenarioExternalId());
			activityCategory.setScenarioId(scenario.getId());
		} else {
			// findInternalScenario takes the plan's own id, not its external id.
			Scenario scenario = scenarioLogic.findInternalScenario(
					planLogic.findByExternalId(activityCategoryApi.getPlanExternalId()).getId());
			activityCategory.setScenarioId(scenario.getId());
		}
		// Persists through the single-item save, the same path the non-batch callers use.
		save(activityCategory);			
	}

	@Override
	public void delete(List<ActivityCategoryApi> activityCategories) {
		if (activityCategories != null) {
			for (ActivityCategoryApi activityCategoryApi : activityCategories) {
				// Records whose external id matches no stored category are skipped without error.
				ActivityCategory activityCategory = findByExternalId(activityCategoryApi.getExternalId());
				if (activityCategory != null) {
					LOG.debug("Existing activity category, doing an update");
					delete(activityCategory);					
				}
			}
		}		
	}
}
