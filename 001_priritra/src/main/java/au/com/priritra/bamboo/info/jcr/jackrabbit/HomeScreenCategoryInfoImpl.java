/*
 * Stores and lists bamboo:HomeScreenCategory nodes under the root's HomeScreenCategories node,
 * resolving their data-group links through DataGroupInfo on save. findAll and find without search
 * text order by bamboo:sortOrder ascending. find also applies the logged-in user's data-group
 * filter unless the user is a system admin, and its text searches order newest first. Copying,
 * path lookup, deletion and id lookup are passed to CommonInfoImpl with the injected JcrTemplate.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.HomeScreenCategoryInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.List;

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

@Repository("homeScreenCategoryInfo")
@Transactional
public class HomeScreenCategoryInfoImpl extends CommonInfoImpl implements HomeScreenCategoryInfo {
	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;
	
	@Autowired
	private DataGroupInfo dataGroupInfo;
	
	/**
	 * A blank id adds a new node under HomeScreenCategories, named by the escaped category name;
	 * otherwise the existing node is fetched by id. The last save argument is built from the
	 * node's identifier, for example "bamboo:HomeScreenCategory " followed by that identifier.
	 * That identifier exists only after the node has been added or found, so the save call must
	 * come after that step.
	 */
	@Override
	public void save(final HomeScreenCategory homeScreenCategory) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				// Retrieve the root node
				Node root = session.getRootNode();

				Node homeScreenCategoryNode = null;
				if (StringUtils.isEmpty(homeScreenCategory.getId())) {
					Node homeScreenCategories = root.getNode("HomeScreenCategories");
					homeScreenCategoryNode = homeScreenCategories.addNode(Text.escapeIllegalJcrChars(homeScreenCategory.getName()),"bamboo:HomeScreenCategory");
				} else {
					homeScreenCategoryNode = findById(homeScreenCategory.getId());																							
				}
				
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, homeScreenCategory.getDataGroups());
				
				HomeScreenCategory.copyPropertiesToNode(homeScreenCategory, homeScreenCategoryNode, dataGroupNodeList);
				
				save(jcrTemplate, session, homeScreenCategoryNode, homeScreenCategory, "bamboo:HomeScreenCategory " + homeScreenCategoryNode.getIdentifier());
				
				return null; // return nothing
			}
		});
	}

	@Override
	public void delete(final HomeScreenCategory homeScreenCategory) {
		super.delete(jcrTemplate, homeScreenCategory.getId());
	}		

	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}
	
	/**
	 * Returns every category in ascending sortOrder, with none of the data-group filtering that
	 * find applies.
	 */
	@Override
	public NodeIterator findAll() {
		NodeIterator it = null;
		
		it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("SELECT * FROM [bamboo:HomeScreenCategory] as HomeScreenCategory ");					
				sql.append("order by [bamboo:sortOrder] asc ");										
				
				String sqlString = sql.toString();
				Query q = qm.createQuery(sqlString,Query.JCR_SQL2);
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				
				return nodeIterator;
			}
		});
		
		return it;
	}
	
	@Override
	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;		 
		final SingleFieldSearchCriteria groupSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;		
		
		// A null criteria or an empty search field lists the visible categories by sortOrder.
		// Otherwise a full-text search runs with the same data group filter, newest first.
		if (groupSearchCriteria == null || StringUtils.isEmpty(groupSearchCriteria.getSearchField())) {
			//execute the search to retrieve all categories visible to the user
			it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
					StringBuffer sql = new StringBuffer("");
					sql.append("SELECT * FROM [bamboo:HomeScreenCategory] as HomeScreenCategory ");
					// Needs a logged-in user, because getLoggedInUser() is dereferenced here
					// without a null check. All group ids are joined with " OR " into one
					// full-text term; for example, g1 and g2 give contains(..., 'g1 OR g2'), which
					// matches a category listing either group.
					if (Constants.getLoggedInUser().getDataGroupIds() != null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty() && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
						String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						sql.append("where contains(HomeScreenCategory.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
					}					
					sql.append("order by [bamboo:sortOrder] asc ");										
					
					String sqlString = sql.toString();
					Query q = qm.createQuery(sqlString,Query.JCR_SQL2);
					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					
					return nodeIterator;
				}
			});			
		} else {
			//execute the search to retrieve categories based on search criteria
			it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
					String sql = "SELECT * FROM [bamboo:HomeScreenCategory] as HomeScreenCategory where contains(HomeScreenCategory.*, $searchField) ";
					// Uses the same filter condition as the listing branch, but the joined ids are
					// bound as $dataGroups instead of being written into the query text. The flag
					// is kept so that the bind runs only when the placeholder was added to the
					// query.
					boolean filterByDataGroups = Constants.getLoggedInUser().getDataGroupIds() != null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty() && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN");
					if (filterByDataGroups) {
						sql += "and contains(HomeScreenCategory.[bamboo:dataGroupIds], $dataGroups) ";
					}
					sql += "order by HomeScreenCategory.[jcr:lastModified] DESC";
					Query q = qm.createQuery(sql,Query.JCR_SQL2);
					q.bindValue("searchField", session.getValueFactory().createValue(groupSearchCriteria.getSearchField()));
					if (filterByDataGroups) {
						q.bindValue("dataGroups", session.getValueFactory().createValue(StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ")));
					}
					
					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					
					return nodeIterator;
				}
			});			
		}
		
		return it;
	}

	/**
	 * Reports no weak references for any id and never queries the repository.
	 */
	@Override
	public boolean hasWeakReferences(String id) {
		return false;
	}

	@Override
	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);
	}

	@Override
	public Node findNodeByPath(String path) {
		return super.findNodeByPath(jcrTemplate, path);
	}
}
