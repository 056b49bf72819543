/*
 * Stores and queries bamboo:ActivityCategory nodes in a JCR repository through the injected
 * JcrTemplate, using helpers inherited from CommonInfoImpl. A category node sits under a scenario
 * node and can be shared into more than one scenario. For that reason, lookups go through
 * findSharedNode, and delete removes only the share under the given scenario unless it is the last
 * one. find chooses its query from the criteria: a non-empty search field runs a full-text
 * JCR-SQL2 query below the scenario, and an empty one lists the scenario's category children. save
 * creates the node under the scenario when the id is empty, or updates the existing node, then
 * hands persistence to the inherited save.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ActivityCategoryInfo;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * This class implements all methods to manage
 * ActivityCategory. Refer to ActivityCategoryInfo for more details.
 * 
 * 
 */
@Repository("activityCategoryInfo")
@Transactional
public class ActivityCategoryInfoImpl extends CommonInfoImpl implements ActivityCategoryInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Override
	public Node findById(String id) {
		// Resolves the id through the shared-node helper, restricted to the category node type.
		return super.findSharedNode(jcrTemplate, "bamboo:ActivityCategory", id);
		
	}

	@Override
	public void delete(final ActivityCategory activityCategory) {
		
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session)
					throws RepositoryException {

				Node activityCategoryNode = session.getNodeByIdentifier(activityCategory.getId());
				// The shared set includes this node itself, so a size of 1 means no other scenario
				// holds a share of it.
				NodeIterator it = activityCategoryNode.getSharedSet();
				
				if (it.getSize() == 1) {
					activityCategoryNode.remove();	
				} else {
					// Finds the scenario's own child by the name NodeUtils.getName derives from
					// the type and id, so only that scenario's share is removed.
					Node scenarioNode = session.getNodeByIdentifier(activityCategory.getScenarioId());
					Node node = scenarioNode.getNode(NodeUtils.getName("bamboo:ActivityCategory", false, activityCategory.getId()));
					node.remove();
					
					// Check for shared nodes count again, if there is none, then delete it
					if (activityCategoryNode.getSharedSet().getSize() == 1) {
						activityCategoryNode.remove();	
					}		
				}
				// A single save persists whichever removals happened above.
				session.save();				
				return null;
			}
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public NodeIterator find(SearchCriteria searchCriteria) {

		NodeIterator it = null;
		// A criteria object of any other type fails here with a ClassCastException.
		final SingleDependentFieldSearchCriteria activityCategorySearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
		if (activityCategorySearchCriteria != null) {
			if (!StringUtils.isEmpty(activityCategorySearchCriteria.getSearchField())) {

				final String scenarioId = activityCategorySearchCriteria.getDependentId();
				return findByText(scenarioId, activityCategorySearchCriteria.getSearchField());
			}
			else {

				final String scenarioId = activityCategorySearchCriteria.getDependentId();
				if (StringUtils.isNotEmpty(scenarioId)) {
					return findByScenario(scenarioId);					
				}
			}
		}
		// Reached with null when the criteria are null, or when both the search field and the
		// scenario id are empty.
		return it;
		
	}

	@SuppressWarnings("unchecked")
	private NodeIterator findByText(final String scenarioId, final String searchText) {
		
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {

			public Object doInJcr(Session session)
					throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();			
				
				Node scenarioNode = session.getNodeByIdentifier(scenarioId);
				NodeIterator it = findByScenario(scenarioId);
				while(it.hasNext()) {
					it.next();
				}
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT * FROM [bamboo:ActivityCategory] as ac ");
				sql.append("where contains(ac.*, $searchField) ");
				// The scenario path is written into the query as a quoted literal, so its single
				// quotes are doubled to keep the literal closed. The search text is bound as
				// $searchField instead of being concatenated into the query.
				sql.append("and ISDESCENDANTNODE(['").append(StringUtils.replace(scenarioNode.getPath(), "'", "''")).append("']) ");

				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				q.bindValue("searchField", session.getValueFactory().createValue(searchText));

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private NodeIterator findByScenario(final String scenarioId) {

		NodeIterator it = null;
		if (StringUtils.isNotEmpty(scenarioId)) {
			
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session)
						throws RepositoryException {
					Node node = session.getNodeByIdentifier(scenarioId);
					// The name pattern matches children named "bamboo:ActivityCategory " followed
					// by anything, which is how shared category nodes are named under a scenario.
					return node.getNodes("bamboo:ActivityCategory *");
				}
			});
		}
		return it;
	}

	@Override
	public void save(final ActivityCategory activityCategory) {
		
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				
				Node activityCategoryNode = null;
				if (StringUtils.isEmpty(activityCategory.getId())) {
					
					Node scenarioNode = session.getNodeByIdentifier(activityCategory.getScenarioId());
					// A new category is named from its escaped display name and typed
					// bamboo:ActivityCategory.
					activityCategoryNode = scenarioNode.addNode("bamboo:ActivityCategory " + Text.escapeIllegalJcrChars(activityCategory.getName()), "bamboo:ActivityCategory");
				} else {
					activityCategoryNode = session.getNodeByIdentifier(activityCategory.getId());
				}
				ActivityCategory.copyPropertiesToNode(activityCategory, activityCategoryNode);
				
				// The name passed on is built from the node identifier, which exists only after
				// addNode or lookup, so it has to be computed here.
				save(jcrTemplate, 
						session, 
						activityCategoryNode, 
						activityCategory, 
						"bamboo:ActivityCategory " + activityCategoryNode.getIdentifier());
				return null;
			}
		});
	}	
	
	@Override
	public boolean hasWeakReferences(String id) {
		boolean found = false;
		try {
			Node node = findById(id);
			PropertyIterator it = node.getWeakReferences();
			if (it != null) {
				// The result is true only when there is more than one weak reference, so a single
				// referrer gives false.
				found = (it.getSize() > 1);
			}
		} catch (RepositoryException re) {
			// Repository failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(re);
		}
		return found;
	}	
	
	@Override
	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);
	}

	@Override
	public Node findNodeByPath(String path) {
		return super.findNodeByPath(jcrTemplate, path);
	}
	@Override
	public Node findByExternalId(final String externalId) {
		
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {

			public Object doInJcr(Session session)
					throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();
				// The external id is bound as a query variable rather than concatenated into the
				// SQL.
				String sql = "SELECT * FROM [bamboo:ActivityCategory] where [bamboo:externalId] = $externalId";

				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;				
			}
		});
		
		Node node = null;
		// Only the first match is returned, and the result is null when nothing matches.
		if (it.hasNext()) {
			node = it.nextNode();
		}		
		return node;
	}	
}
