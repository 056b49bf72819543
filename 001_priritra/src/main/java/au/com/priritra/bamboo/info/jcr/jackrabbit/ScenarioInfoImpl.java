package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ScenarioInfo;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Scenario;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * Spring repository bean "scenarioInfo". A scenario is a child of its plan, named
 * "bamboo:Scenario <own identifier>"; every public method runs in a transaction.
 */
@Repository("scenarioInfo")
@Transactional
public class ScenarioInfoImpl extends CommonInfoImpl implements ScenarioInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	public void delete(Scenario scenario) {
		super.delete(jcrTemplate, scenario.getId());
	}

	/**
	 * Null criteria list every scenario, newest modification first (ScenarioServiceImpl.findAll).
	 * Otherwise the criteria must be a SingleDependentFieldSearchCriteria whose dependent id is the
	 * plan id; an empty id gives null.
	 */
	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		SingleDependentFieldSearchCriteria scenarioSearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
		if (scenarioSearchCriteria == null) {
			return super.findAll(jcrTemplate, "bamboo:Scenario", "Scenario");
		} else if (StringUtils.isEmpty(scenarioSearchCriteria.getDependentId())) {
			return it;
		} else if (StringUtils.isEmpty(scenarioSearchCriteria.getSearchField())) {
			// Empty search text lists the plan's direct Scenario children without a query.
			return findScenario(scenarioSearchCriteria.getDependentId());
		} else {
			return findByText(scenarioSearchCriteria.getDependentId(), scenarioSearchCriteria.getSearchField());
		}
	}

	private NodeIterator findScenario(final String planId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node node = session.getNodeByIdentifier(planId);
				// Copies are named "<source name> <millis>", so they match the pattern as well.
				return node.getNodes("bamboo:Scenario *");
			}
		});
	}

	private NodeIterator findByText(final String planId, final String searchField) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				// An unknown plan id throws ItemNotFoundException.
				Node planNode = session.getNodeByIdentifier(planId);
				// Built as a query object model, so the plan path and the search text are both
				// passed as values and nothing is written into a statement.
				QueryObjectModelFactory qomf = session.getWorkspace().getQueryManager().getQOMFactory();
				Selector selector = qomf.selector("bamboo:Scenario", "Scenario");
				Constraint constraint = qomf.and(
						qomf.fullTextSearch("Scenario", null, qomf.bindVariable("searchField")),
						qomf.descendantNode("Scenario", planNode.getPath()));
				QueryObjectModel qom = qomf.createQuery(selector, constraint, null, null);
				qom.bindValue("searchField", session.getValueFactory().createValue(searchField));
				QueryResult result = qom.execute();
				return result.getNodes();
			}
		});
	}

	public void save(final Scenario scenario) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node scenarioNode = null;
				// An empty id means a new scenario is added under its plan node. Otherwise the
				// existing node is loaded and its properties overwritten.
				if (StringUtils.isEmpty(scenario.getId())) {
					Node planNode = session.getNodeByIdentifier(scenario.getPlanId());
					scenarioNode = planNode.addNode(NodeUtils.getName("bamboo:Scenario", false), "bamboo:Scenario");
				} else {
					scenarioNode = session.getNodeByIdentifier(scenario.getId());
				}

				// The three contact lists are stored as weak references to the contact nodes.
				Scenario.copyPropertiesToNode(scenario, scenarioNode,
						getNodes(session, scenario.getThirdParties()),
						getNodes(session, scenario.getExternalKeyContacts()),
						getNodes(session, scenario.getInternalKeyContacts()));
				session.save();
				ScenarioInfoImpl.this.save(jcrTemplate, session, scenarioNode, scenario,
						NodeUtils.getName("bamboo:Scenario", false, scenarioNode.getIdentifier()));

				return null;
			}
		});
	}

	/**
	 * Resolves the models to their nodes. A null list gives an empty list, and null entries (ids
	 * the form editors or the external-id lookups could not resolve) are skipped.
	 */
	private List<Node> getNodes(Session session, List<? extends BaseModel> models) throws RepositoryException {
		List<Node> nodes = new ArrayList<Node>();
		if (models != null) {
			for (BaseModel model : models) {
				if (model != null && StringUtils.isNotEmpty(model.getId())) {
					nodes.add(session.getNodeByIdentifier(model.getId()));
				}
			}
		}
		return nodes;
	}

	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	/**
	 * Returns the first scenario with this external id, or null if there is none or the id is
	 * empty.
	 */
	public Node findByExternalId(final String externalId) {
		if (StringUtils.isEmpty(externalId)) {
			return null;
		}
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Scenario] where [bamboo:externalId] = $externalId";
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

	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);
	}
}
