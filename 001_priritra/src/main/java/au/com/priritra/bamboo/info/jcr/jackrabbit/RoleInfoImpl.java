/*
 * Stores and looks up role nodes in a JCR repository through the injected JcrTemplate. Role nodes
 * sit under a scenario node that is found by its identifier. find either lists the scenario's role
 * children or runs a full-text JCR-SQL2 query over the scenario's subtree, depending on whether
 * search text is given. save creates or locates the node, copies the model onto it, saves the
 * session and then passes the node to the inherited save helper. delete, findById,
 * hasWeakReferences, findNodeByPath and copy pass this template to the matching CommonInfoImpl
 * methods.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.RoleInfo;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("roleInfo")
@Transactional
public class RoleInfoImpl extends CommonInfoImpl implements RoleInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	public void delete(Role role) {
		super.delete(jcrTemplate, role.getId());
	}

	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		// Any SearchCriteria that is not a SingleDependentFieldSearchCriteria fails this cast with
		// a ClassCastException, while null passes it and yields a null result.
		SingleDependentFieldSearchCriteria roleSearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
		if (roleSearchCriteria == null) {
			return it;
		} else if (StringUtils.isEmpty(roleSearchCriteria.getSearchField())) {
			// With no search text, the dependent id is read as a scenario identifier and its role
			// children are listed.
			return findRole(roleSearchCriteria.getDependentId());
		} else {
			return findByText(roleSearchCriteria.getDependentId(), roleSearchCriteria.getSearchField());
		}
	}

	private NodeIterator findRole(String scenarioId) {
		NodeIterator it = null;
		// An empty or null scenario id gives null rather than an empty iterator, so callers of
		// find must handle null.
		if (StringUtils.isNotEmpty(scenarioId)) {
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					Node node = session.getNodeByIdentifier(scenarioId);
					// The JCR name pattern keeps only children whose names begin with "bamboo:Role
					// " followed by anything, so a child with any other name is left out.
					return node.getNodes("bamboo:Role *");
				}
			});
		}

		return it;
	}

	private NodeIterator findByText(final String scenarioId, final String searchField) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				Node scenarioNode = session.getNodeByIdentifier(scenarioId);
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT * FROM [bamboo:Role] as Role ");
				// The search text is bound as the $searchField parameter instead of being spliced
				// into the statement, and contains(Role.*) matches it against every property of
				// the node.
				sql.append("where contains(Role.*, $searchField) ");
				// ISDESCENDANTNODE matches at any depth below the scenario, so this path can
				// return more nodes than findRole, which sees direct children only.
				sql.append("and ISDESCENDANTNODE(['");
				// single quotes in the path are doubled for the SQL2 string literal
				sql.append(StringUtils.replace(scenarioNode.getPath(), "'", "''")).append("']) ");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				q.bindValue("searchField", session.getValueFactory().createValue(searchField));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});

	}

	public void save(final Role role) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node roleNode = null;
				// An empty id marks a new role, which is added under the scenario named by
				// getScenarioId; that scenario must exist or getNodeByIdentifier throws.
				if (StringUtils.isEmpty(role.getId())) {
					Node scenarioNode = session.getNodeByIdentifier(role.getScenarioId());
					roleNode = scenarioNode.addNode(NodeUtils.getName("bamboo:Role", false), "bamboo:Role");
				} else {
					roleNode = findById(role.getId());
				}

				Role.copyPropertiesToNode(role, roleNode);
				// The copied properties are saved before the inherited save is called, and that
				// call receives a name built from the node's identifier.
				session.save();
				RoleInfoImpl.this.save(jcrTemplate, session, roleNode, role,
						NodeUtils.getName("bamboo:Role", false, roleNode.getIdentifier()));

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
				String sql = "SELECT * FROM [bamboo:Role] where [bamboo:externalId] = $externalId";
				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
		Node node = null;
		// When several roles share an external id, only the first in query order is returned; with
		// no match the result is null.
		if (it.hasNext()) {
			node = it.nextNode();
		}

		return node;

	}

	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

    public Node findNodeByPath(String path) {
        return super.findNodeByPath(jcrTemplate, path);
    }

	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);
	}
}
