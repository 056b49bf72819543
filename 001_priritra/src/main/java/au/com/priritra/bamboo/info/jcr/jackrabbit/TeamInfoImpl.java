package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.TeamInfo;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * Spring repository bean "teamInfo". A team is a child of its scenario, named
 * "bamboo:Team <escaped team name>", the same name TeamLogicImpl.copy builds for a copy.
 */
@Repository("teamInfo")
@Transactional
public class TeamInfoImpl extends CommonInfoImpl implements TeamInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	public void delete(Team team) {
		super.delete(jcrTemplate, team.getId());
	}

	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		// The criteria must be a SingleDependentFieldSearchCriteria whose dependent id is the
		// scenario id. Null criteria or an empty scenario id return null.
		SingleDependentFieldSearchCriteria teamSearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
		if (teamSearchCriteria == null || StringUtils.isEmpty(teamSearchCriteria.getDependentId())) {
			return it;
		} else if (StringUtils.isEmpty(teamSearchCriteria.getSearchField())) {
			// Empty search text lists the scenario's direct Team children without a query.
			return findTeam(teamSearchCriteria.getDependentId());
		} else {
			return findByText(teamSearchCriteria.getDependentId(), teamSearchCriteria.getSearchField());
		}
	}

	private NodeIterator findTeam(final String scenarioId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node node = session.getNodeByIdentifier(scenarioId);
				return node.getNodes("bamboo:Team *");
			}
		});
	}

	private NodeIterator findByText(final String scenarioId, final String searchField) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				// An unknown scenario id throws ItemNotFoundException.
				Node scenarioNode = session.getNodeByIdentifier(scenarioId);
				// Built as a query object model, so the scenario path and the search text are both
				// passed as values and nothing is written into a statement.
				QueryObjectModelFactory qomf = session.getWorkspace().getQueryManager().getQOMFactory();
				Selector selector = qomf.selector("bamboo:Team", "Team");
				Constraint constraint = qomf.and(
						qomf.fullTextSearch("Team", null, qomf.bindVariable("searchField")),
						qomf.descendantNode("Team", scenarioNode.getPath()));
				QueryObjectModel qom = qomf.createQuery(selector, constraint, null, null);
				qom.bindValue("searchField", session.getValueFactory().createValue(searchField));
				QueryResult result = qom.execute();
				return result.getNodes();
			}
		});
	}

	public void save(final Team team) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				String nodeName = NodeUtils.getName("bamboo:Team", false, Text.escapeIllegalJcrChars(team.getName()));
				Node teamNode = null;
				// An empty id means a new team is added under its scenario node. Otherwise the
				// existing node is loaded; it stays under its scenario and is renamed after the
				// team name.
				if (StringUtils.isEmpty(team.getId())) {
					Node scenarioNode = session.getNodeByIdentifier(team.getScenarioId());
					teamNode = scenarioNode.addNode(nodeName, "bamboo:Team");
				} else {
					teamNode = session.getNodeByIdentifier(team.getId());
				}

				Team.copyPropertiesToNode(team, teamNode, getNodes(session, team.getRoles()));
				// Team.copyPropertiesToNode does not write the external id that findByExternalId
				// looks for. A null one (teams loaded through Team.getInstance) keeps the stored
				// value.
				NodeUtils.setProperty(teamNode, NodeUtils.getName("externalId"), team.getExternalId());
				TeamInfoImpl.this.save(jcrTemplate, session, teamNode, team, nodeName);

				return null;
			}
		});
	}

	/**
	 * Resolves the roles to their nodes. A null list gives an empty list, and null entries (ids the
	 * role editor could not resolve) are skipped.
	 */
	private List<Node> getNodes(Session session, List<Role> roles) throws RepositoryException {
		List<Node> nodes = new ArrayList<Node>();
		if (roles != null) {
			for (Role role : roles) {
				if (role != null && StringUtils.isNotEmpty(role.getId())) {
					nodes.add(session.getNodeByIdentifier(role.getId()));
				}
			}
		}
		return nodes;
	}

	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	/**
	 * Returns the first team with this external id, or null if there is none or the id is empty.
	 */
	public Node findByExternalId(final String externalId) {
		if (StringUtils.isEmpty(externalId)) {
			return null;
		}
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Team] where [bamboo:externalId] = $externalId";
				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
		Node node = null;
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
