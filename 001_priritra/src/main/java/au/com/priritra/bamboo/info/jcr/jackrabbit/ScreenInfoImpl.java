package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ScreenInfo;
import au.com.priritra.bamboo.model.jcr.Screen;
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

/**
 * Spring repository bean "screenInfo". A screen is the single child "bamboo:Screen" of its owner
 * (an Activity, RoleResponsibility or HomeScreenContent), which reads it back as its first child.
 */
@Repository("screenInfo")
@Transactional
public class ScreenInfoImpl extends CommonInfoImpl implements ScreenInfo {

	private static final String SCREEN_NODE_NAME = NodeUtils.getName("bamboo:Screen", false);

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	public void delete(Screen screen) {
		super.delete(jcrTemplate, screen.getId());
	}

	/**
	 * Null criteria list every screen, newest modification first (ScreenServiceImpl.findAll).
	 * Otherwise the criteria must be a SingleDependentFieldSearchCriteria: its dependent id names
	 * the owner whose screen is listed, and its search text is not used. An empty dependent id
	 * also lists every screen, since ScreenLogicImpl.find does not accept null.
	 */
	public NodeIterator find(SearchCriteria searchCriteria) {
		SingleDependentFieldSearchCriteria screenSearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
		if (screenSearchCriteria == null || StringUtils.isEmpty(screenSearchCriteria.getDependentId())) {
			return super.findAll(jcrTemplate, "bamboo:Screen", "Screen");
		}
		final String parentId = screenSearchCriteria.getDependentId();
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node parentNode = session.getNodeByIdentifier(parentId);
				return parentNode.getNodes(SCREEN_NODE_NAME);
			}
		});
	}

	public void save(final Screen screen) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node screenNode = null;
				if (StringUtils.isEmpty(screen.getId())) {
					Node parentNode = session.getNodeByIdentifier(screen.getParentId());
					// An owner has one screen. A screen posted without its id updates the owner's
					// existing screen instead of adding a second child that would never be read.
					if (parentNode.hasNode(SCREEN_NODE_NAME)) {
						screenNode = parentNode.getNode(SCREEN_NODE_NAME);
					} else {
						screenNode = parentNode.addNode(SCREEN_NODE_NAME, "bamboo:Screen");
					}
				} else {
					screenNode = session.getNodeByIdentifier(screen.getId());
				}

				Screen.copyPropertiesToNode(screen, screenNode);
				// The node keeps its name; the inherited save stamps it, saves the session and
				// copies the identifier back into the screen.
				ScreenInfoImpl.this.save(jcrTemplate, session, screenNode, screen, null);

				return null;
			}
		});
	}

	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	/**
	 * The only caller, ScreenLogicImpl.findScreenByCode, passes the owner node's path as the
	 * second argument. Returns the owner's screen child whose code matches, or null when either
	 * value is empty, the path does not exist or no screen child has that code.
	 */
	public Node findByCode(final String code, final String parentPath) {
		if (StringUtils.isEmpty(code) || StringUtils.isEmpty(parentPath)) {
			return null;
		}
		return (Node) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				if (!session.nodeExists(parentPath)) {
					return null;
				}
				NodeIterator it = session.getNode(parentPath).getNodes();
				while (it.hasNext()) {
					Node node = it.nextNode();
					if (node.isNodeType("bamboo:Screen") && StringUtils.equals(NodeUtils.getString(node, "code"), code)) {
						return node;
					}
				}
				return null;
			}
		});
	}

	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	public Node findNodeByPath(String path) {
		return super.findNodeByPath(jcrTemplate, path);
	}

	/**
	 * Whether any screen names this id in its bamboo:referToId, e.g. a team shown by a
	 * CONTACT_A_SPECIFIC_TEAM screen (TeamController.delete). An empty id gives false, so screens
	 * without a target are not counted.
	 */
	public boolean hasReferToIdReferences(final String id) {
		if (StringUtils.isEmpty(id)) {
			return false;
		}
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Screen] where [bamboo:referToId] = $referToId";
				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("referToId", session.getValueFactory().createValue(id));
				q.setLimit(1);
				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
		return it.hasNext();
	}
}
