/*
 * Stores, finds and removes bamboo:Title nodes in a JCR repository through an injected
 * JcrTemplate, with each repository step run inside a JcrCallback. Searches are JCR-SQL2 queries
 * over bamboo:Title ordered by bamboo:name. A user who has data group ids and is not in
 * ROLE_SYSTEM_ADMIN gets an extra contains() filter on bamboo:dataGroupIds. Saving either adds a
 * new child under the root's Titles node or reloads the existing node by id. It then copies the
 * title's fields and its data group nodes onto that node before passing it to the inherited save.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.TitleInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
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

@Repository("titleInfo")
@Transactional
public class TitleInfoImpl extends CommonInfoImpl implements TitleInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;
	
	@Autowired
	private DataGroupInfo dataGroupInfo;

	@Override
	public void delete(Title title) {
		super.delete(jcrTemplate, title.getId());
	}

	@Override
	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		// A criteria that is not a SingleFieldSearchCriteria fails here with ClassCastException,
		// while null casts without error and takes the unfiltered branch.
		final SingleFieldSearchCriteria titleSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
		// A null criteria or an empty search field (null or "") lists every title the data group
		// filter allows instead of matching by name.
		if(titleSearchCriteria != null && !StringUtils.isEmpty(titleSearchCriteria.getSearchField())){
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				@Override
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
					StringBuffer sql = new StringBuffer("");
					List<String> whereConditions = new ArrayList<String>();
					sql.append("SELECT * FROM [bamboo:Title] as t ");
					// data groups filter, system admins see everything
					if(   Constants.getLoggedInUser() != null 
							&& Constants.getLoggedInUser().getDataGroupIds() != null 
							&& !Constants.getLoggedInUser().getDataGroupIds().isEmpty() 
							&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
						// Joining with " OR " turns group ids a and b into the full-text
						// expression a OR b, so a title matches when its bamboo:dataGroupIds
						// contains any one of the user's groups.
						String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						whereConditions.add("contains(t.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
					}
					// The search text is bound as $searchField rather than written into the
					// string; the conditions are joined with and, so a restricted user sees only
					// matching titles within their groups.
					whereConditions.add("contains(t.[bamboo:name], $searchField) ");
					// Each condition ends in a space, which keeps the joined where clause apart
					// from the order by that follows.
					sql.append("where " + StringUtils.join(whereConditions, " and "));
					sql.append("order by [bamboo:name] ASC ");
					javax.jcr.query.Query q = qm.createQuery(sql.toString(),javax.jcr.query.Query.JCR_SQL2);
					q.bindValue("searchField", session.getValueFactory().createValue(titleSearchCriteria.getSearchField()));
					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		} else {
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				@Override
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
					StringBuffer sql = new StringBuffer("");
					sql.append("SELECT * FROM [bamboo:Title] as t ");
					// data groups filter, system admins see everything
					if(   Constants.getLoggedInUser() != null 
							&& Constants.getLoggedInUser().getDataGroupIds() != null 
							&& !Constants.getLoggedInUser().getDataGroupIds().isEmpty() 
							&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
						String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						// When no data group restriction applies, the query has no where clause at
						// all and returns every title by name.
						sql.append("where contains(t.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
					}
					sql.append("order by [bamboo:name] ASC");
					javax.jcr.query.Query q = qm.createQuery(sql.toString(),javax.jcr.query.Query.JCR_SQL2);
					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		}
		return it;
	}

	@Override
	public void save(final Title title) {
		jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node titleNode = null;
				// An empty id marks a new title: its node is named from the title's name with
				// characters illegal in JCR names escaped, and added under the Titles child of the
				// root.
				if(StringUtils.isEmpty(title.getId())) {
					Node root = session.getRootNode();
					Node titles = root.getNode("Titles");
					titleNode = titles.addNode(Text.escapeIllegalJcrChars(title.getName()), "bamboo:Title");
				} else {
					titleNode = findById(title.getId());
				}
				// The data groups are turned into nodes in this same session so
				// copyPropertiesToNode can attach them to the title node.
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, title.getDataGroups());
				Title.copyPropertiesToNode(title, titleNode, dataGroupNodeList);
				// The same escaped name used for a new node is passed to the inherited save
				// together with the session, node and model.
				save(jcrTemplate, session, titleNode, title, Text.escapeIllegalJcrChars(title.getName()));
				return null;
			}
		});
	}
	
	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}
	
	@Override
	public Node findByName(final String name) {
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Title] where [bamboo:name] = $name";
				javax.jcr.query.Query q = qm.createQuery(sql,javax.jcr.query.Query.JCR_SQL2);
				q.bindValue("name", session.getValueFactory().createValue(name));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
		// Only the first exact name match is returned; with no match the result is null and any
		// further matches are ignored.
		Node node = null;
		if(it.hasNext()) {
			node = it.nextNode();
		}
		return node;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}
}
