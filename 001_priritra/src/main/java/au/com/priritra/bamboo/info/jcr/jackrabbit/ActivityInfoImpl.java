/*
 * Stores and queries bamboo:Activity nodes, each kept under an activity category node, through the
 * injected JcrTemplate and the CommonInfoImpl helpers. find lists every child of the category when
 * the search field is empty. Otherwise it runs a full-text JCR-SQL2 query limited to descendants
 * of the category's path. save creates a node under the category when the id is empty, or else
 * updates the node found by id, copies the model's properties onto it and then calls the inherited
 * save. delete, findById, hasWeakReferences, findNodeByPath and copy pass the template on to the
 * base class.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ActivityInfo;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.Date;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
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
 * This class implements all methods to manage Activity.
 * Refer to ActivityInfo for more details.
 * 
 */
@Repository("activityInfo")
@Transactional
public class ActivityInfoImpl extends CommonInfoImpl implements ActivityInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Override
	public void delete(final Activity activity) {
		super.delete(jcrTemplate, activity.getId());
	}

	@Override
	@SuppressWarnings("unchecked")
	public NodeIterator find(SearchCriteria searchCriteria) {

		NodeIterator it = null;
		final SingleDependentFieldSearchCriteria activitySearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
		if (activitySearchCriteria != null) {
			// With an empty search field the category's children are listed; findActivity itself
			// yields null when the category id is empty too.
			if (StringUtils.isEmpty(activitySearchCriteria.getSearchField())) {
				return findActivity(activitySearchCriteria.getDependentId());
			}
			else {
				return findByText(activitySearchCriteria.getDependentId(), activitySearchCriteria.getSearchField());
			}
		}
		// Null is returned only when no criteria object is given.
		return it;
	}

	@SuppressWarnings("unchecked")
	private NodeIterator findActivity(final String activityCategoryId) {

		NodeIterator it = null;
		if (StringUtils.isNotEmpty(activityCategoryId)) {
			
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session)
						throws RepositoryException {
					Node node = session.getNodeByIdentifier(activityCategoryId);
					// getNodes with no pattern returns every child of the category, whatever its
					// type.
					return node.getNodes();
				}
			});
		}
		return it;
	}

	@SuppressWarnings("unchecked")
	private NodeIterator findByText(final String activityCategoryId, final String searchField){

		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session)
					throws RepositoryException {
				
				// The category is resolved through findById, which runs its own template call from
				// inside this callback, and its path bounds the query.
				Node activityCategoryNode = findById(activityCategoryId);
				
				QueryManager qm = session.getWorkspace().getQueryManager();			

				StringBuffer sql = new StringBuffer();
				sql.append("SELECT * FROM [bamboo:Activity] as a ");
				sql.append("where contains(a.*, $searchField) ");
				// Single quotes in the path are doubled so they cannot end the quoted literal. The
				// search text is bound as a variable.
				sql.append("and ISDESCENDANTNODE(['").append(StringUtils.replace(activityCategoryNode.getPath(), "'", "''")).append("']) ");

				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				q.bindValue("searchField", session.getValueFactory().createValue(searchField));

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	@Override
	public void save(final Activity activity) {
		
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node activityNode = null;
				if (StringUtils.isEmpty(activity.getId())) {
					Node activityCategoryNode = session.getNodeByIdentifier(activity.getActivityCategoryId());
					// The millisecond suffix keeps activities with the same name under one
					// category apart; "Run" becomes something like "Run 12345".
					activityNode = activityCategoryNode.addNode(Text.escapeIllegalJcrChars(activity.getName()) + " " + new Date().getTime(), "bamboo:Activity");
					
				} else {
					activityNode = session.getNodeByIdentifier(activity.getId());
				}
				// Properties are copied before the inherited save so that it sees the node fully
				// filled.
				Activity.copyPropertiesToNode(activity, activityNode);
				
				save(jcrTemplate, 
						session, 
						activityNode, 
						activity, 
						Text.escapeIllegalJcrChars(activity.getName()) + " " + new Date().getTime());
				return null;
			}
		});
	}

	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}
	
	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}	

	@Override
	public Node findNodeByPath(String path) {
		return super.findNodeByPath(jcrTemplate, path);
	}

	@Override
	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);
	}

	@Override
	public Node findByExternalId(final String externalId) {
		
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {

			public Object doInJcr(Session session)
					throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();
				// The external id is bound as $externalId rather than concatenated into the query.
				String sql = "SELECT * FROM [bamboo:Activity] where [bamboo:externalId] = $externalId";

				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;				
			}
		});
		
		Node node = null;
		// The first matching node is returned, or null when nothing matches.
		if (it.hasNext()) {
			node = it.nextNode();
		}		
		return node;
	}
}
