package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.UserRoleInfo;
import au.com.priritra.bamboo.model.jcr.UserRole;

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
 * User role repository over the content workspace. Roles are bamboo:UserRole nodes under the
 * UserRoles root, named after their code; every public method runs inside a Spring transaction.
 */
@Repository("userRoleInfo")
@Transactional
public class UserRoleInfoImpl extends CommonInfoImpl implements UserRoleInfo {

	/**
	 * Root folder of the user roles, as exported and imported by MigrateJcr. initAdmin does not
	 * create it, so save adds it on first use.
	 */
	private static final String ROOT_FOLDER = "UserRoles";

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Override
	public void save(final UserRole userRole) {
		jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node userRoleNode = null;
				if (StringUtils.isEmpty(userRole.getId())) {
					Node root = session.getRootNode();
					if (!root.hasNode(ROOT_FOLDER)) {
						root.addNode(ROOT_FOLDER);
					}
					// A blank id means a new role, created under /UserRoles and named from its
					// code with characters illegal in JCR names escaped.
					userRoleNode = root.getNode(ROOT_FOLDER).addNode(Text.escapeIllegalJcrChars(userRole.getCode()),
							"bamboo:UserRole");
				} else {
					userRoleNode = findById(userRole.getId());
				}
				UserRole.copyPropertiesToNode(userRole, userRoleNode);
				// A changed code renames the node, so the name keeps following the code.
				save(jcrTemplate, session, userRoleNode, userRole, Text.escapeIllegalJcrChars(userRole.getCode()));
				return null;
			}
		});
	}

	@Override
	public void delete(UserRole userRole) {
		super.delete(jcrTemplate, userRole.getId());
	}

	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	/**
	 * Every user role ordered by name. The query selects by node type, so a repository without the
	 * UserRoles root gives an empty iterator instead of an error.
	 */
	@Override
	public NodeIterator findAll() {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:UserRole] as r order by r.[bamboo:name] ASC";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
	}

	/**
	 * Exact, case-sensitive match on the code (for example ROLE_SYSTEM_ADMIN). Returns the first
	 * match, or null when no role has this code.
	 */
	@Override
	public Node findByCode(final String code) {
		if (code == null) {
			return null;
		}
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:UserRole] where [bamboo:code] = $code";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				// A null code returns no match before the query, so no null is bound.
				q.bindValue("code", session.getValueFactory().createValue(code));
				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
		Node node = null;
		if (it.hasNext()) {
			node = it.nextNode();
		}
		return node;
	}
}
