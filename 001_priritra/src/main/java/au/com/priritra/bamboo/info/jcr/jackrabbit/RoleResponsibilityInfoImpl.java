/*
 * Manages responsibility nodes that may sit under any parent node, reached through the injected
 * JcrTemplate. A text search queries the whole workspace and is then narrowed in memory to the
 * direct children of the given parent. Without search text, all children of the parent are listed.
 * save names new nodes from the responsibility name plus the current time in milliseconds and
 * hands them to the inherited save helper, without an explicit session.save in this class.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.RoleResponsibilityInfo;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("roleResponsibilityInfo")
@Transactional
public class RoleResponsibilityInfoImpl extends CommonInfoImpl implements RoleResponsibilityInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	public void delete(RoleResponsibility roleResponsibility) {
		super.delete(jcrTemplate, roleResponsibility.getId());
	}

	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		SingleDependentFieldSearchCriteria roleResponsibilitySearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
		// Null criteria give a null result; a wrong criteria subtype fails the cast above.
		if (roleResponsibilitySearchCriteria == null) {
			return it;
		} else if (StringUtils.isEmpty(roleResponsibilitySearchCriteria.getSearchField())) {
			return findRoleResponsibility(roleResponsibilitySearchCriteria.getDependentId());
		} else {
			// When a dependent id is given, text matches are limited to children of that parent.
			NodeIterator matches = findByText(roleResponsibilitySearchCriteria.getSearchField());
			String parentId = roleResponsibilitySearchCriteria.getDependentId();
			// Without a parent id the repository-wide matches are returned unfiltered.
			if (StringUtils.isEmpty(parentId) || matches == null) {
				return matches;
			}
			return filterByParent(matches, parentId);
		}
	}

	/**
	 * Consumes the whole incoming iterator and keeps only nodes whose immediate parent has the
	 * given identifier. Deeper descendants are dropped: a match under a grandchild of P is
	 * excluded when filtering by P. The kept nodes are buffered in a list and returned as a fresh
	 * NodeIteratorAdapter.
	 */
	private NodeIterator filterByParent(final NodeIterator matches, final String parentId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				List<Node> nodes = new ArrayList<Node>();
				while (matches.hasNext()) {
					Node node = matches.nextNode();
					if (parentId.equals(node.getParent().getIdentifier())) {
						nodes.add(node);
					}
				}
				return new NodeIteratorAdapter(nodes);
			}
		});
	}

	private NodeIterator findRoleResponsibility(String parentId) {
		NodeIterator it = null;
		// An empty or null parent id gives null rather than an empty iterator.
		if (StringUtils.isNotEmpty(parentId)) {
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					Node node = session.getNodeByIdentifier(parentId);
					// No name pattern is used, so every child of the parent is returned whatever
					// its node type.
					return node.getNodes();
				}
			});
		}

		return it;
	}

	private NodeIterator findByText(final String searchField) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				// This query is not limited to any path; find applies the parent restriction
				// afterwards.
				String sql = "SELECT * FROM [bamboo:RoleResponsibility] as RoleResponsibility where contains(RoleResponsibility.*, $searchField)";
				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("searchField", session.getValueFactory().createValue(searchField));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});

	}

	public void save(final RoleResponsibility roleResponsibility) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node roleResponsibilityNode = null;
				if (StringUtils.isEmpty(roleResponsibility.getId())) {
					Node parentNode = session.getNodeByIdentifier(roleResponsibility.getParentId());
					// The new node's name is the responsibility name, a space and the current
					// milliseconds, escaped as a whole by Text.escapeIllegalJcrChars; "Lead"
					// becomes "Lead " followed by the time.
					roleResponsibilityNode = parentNode.addNode(Text.escapeIllegalJcrChars(roleResponsibility.getName() + " " + new Date().getTime()),
							"bamboo:RoleResponsibility");
				} else {
					// Existing nodes are fetched straight from the session by identifier rather
					// than through findById.
					roleResponsibilityNode = session.getNodeByIdentifier(roleResponsibility.getId());
				}

				RoleResponsibility.copyPropertiesToNode(roleResponsibility, roleResponsibilityNode);
				// This name is built differently from the one at creation: only the responsibility
				// name is escaped, and a separately read time is appended with no space, giving
				// "Lead" followed directly by digits.
				RoleResponsibilityInfoImpl.this.save(jcrTemplate, session, roleResponsibilityNode, roleResponsibility,
						Text.escapeIllegalJcrChars(roleResponsibility.getName()) + new Date().getTime());

				return null;
			}
		});
	}

	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	public Node findByExternalId(final String externalId) {
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:RoleResponsibility] where [bamboo:externalId] = $externalId";
				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
		Node node = null;
		// Yields the first match in query order, or null if no responsibility has this external
		// id.
		if (it.hasNext()) {
			node = it.nextNode();
		}

		return node;

	}

	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);		
	}

    @Override
    public Node findNodeByPath(String path) {
        return super.findNodeByPath(jcrTemplate, path);
    }
}
