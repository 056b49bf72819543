package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.UserInfo;
import au.com.priritra.bamboo.model.jcr.User;
import au.com.priritra.bamboo.model.jcr.UserRole;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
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

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * User repository over the content workspace. Users are bamboo:User nodes under the Users root,
 * named after their username, and point at their bamboo:UserRole nodes through the weak
 * references in "roles". Every public method runs inside a Spring transaction.
 */
@Repository("userInfo")
@Transactional
public class UserInfoImpl extends CommonInfoImpl implements UserInfo {

	/**
	 * Root folder of the users, as exported and imported by MigrateJcr. initAdmin does not create
	 * it, so save adds it on first use.
	 */
	private static final String ROOT_FOLDER = "Users";

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Override
	public void save(final User user) {
		jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node userNode = null;
				if (StringUtils.isEmpty(user.getId())) {
					Node root = session.getRootNode();
					if (!root.hasNode(ROOT_FOLDER)) {
						root.addNode(ROOT_FOLDER);
					}
					// A blank id means a new user, created under /Users and named from the
					// username with characters illegal in JCR names escaped.
					userNode = root.getNode(ROOT_FOLDER).addNode(Text.escapeIllegalJcrChars(user.getUsername()),
							"bamboo:User");
				} else {
					userNode = findById(user.getId());
					// copyPropertiesToNode writes the password as it is, and a null value would
					// remove the stored one; a user edited without a password keeps the old one.
					if (StringUtils.isEmpty(user.getPassword()) && userNode != null
							&& userNode.hasProperty(NodeUtils.getName("password"))) {
						user.setPassword(NodeUtils.getString(userNode, "password"));
					}
				}
				// Roles without an id, or whose node is gone, are dropped from the references.
				List<Node> roleNodes = new ArrayList<Node>();
				if (user.getRoles() != null) {
					for (UserRole userRole : user.getRoles()) {
						Node roleNode = userRole != null ? findById(userRole.getId()) : null;
						if (roleNode != null) {
							roleNodes.add(roleNode);
						}
					}
				}
				User.copyPropertiesToNode(user, userNode, roleNodes);
				save(jcrTemplate, session, userNode, user, Text.escapeIllegalJcrChars(user.getUsername()));
				return null;
			}
		});
	}

	@Override
	public void delete(User user) {
		super.delete(jcrTemplate, user.getId());
	}

	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	/**
	 * Null criteria, or criteria without search text, list every user. A SingleFieldSearchCriteria
	 * with text matches it against any property. The sort fields are name (first then last name),
	 * username, email and lastModified; the default is by name.
	 */
	@Override
	public NodeIterator find(final SearchCriteria searchCriteria) {
		final String searchField = searchCriteria instanceof SingleFieldSearchCriteria
				? ((SingleFieldSearchCriteria) searchCriteria).getSearchField() : null;
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:User] as u ");
				if (StringUtils.isNotEmpty(searchField)) {
					sql.append("where contains(u.*, $searchField) ");
				}
				String sort = searchCriteria != null ? searchCriteria.getSort() : null;
				// Only asc and desc are accepted, so the direction written into the statement is
				// never free text.
				String direction = "desc".equalsIgnoreCase(StringUtils.trim(sort)) ? "DESC" : "ASC";
				String sortField = searchCriteria != null ? searchCriteria.getSortField() : null;
				if ("username".equals(sortField)) {
					sql.append("order by u.[bamboo:username] " + direction);
				} else if ("email".equals(sortField)) {
					sql.append("order by u.[bamboo:email] " + direction);
				} else if ("lastModified".equals(sortField)) {
					sql.append("order by u.[jcr:lastModified] " + direction);
				} else {
					sql.append("order by u.[bamboo:firstName] " + direction + ", u.[bamboo:lastName] " + direction);
				}
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				// Bound only when the placeholder was written, since binding an absent variable
				// fails.
				if (StringUtils.isNotEmpty(searchField)) {
					q.bindValue("searchField", session.getValueFactory().createValue(searchField));
				}
				if (searchCriteria != null && searchCriteria.getLimit() > 0) {
					q.setLimit(searchCriteria.getLimit());
				}
				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
	}

	/**
	 * Case-insensitive, like the person lookups; returns the first match or null.
	 */
	@Override
	public Node findByUsername(final String username) {
		return findFirst("username", username);
	}

	/**
	 * Case-insensitive; returns the first match or null.
	 */
	@Override
	public Node findByEmail(final String email) {
		return findFirst("email", email);
	}

	/**
	 * The role nodes the user's "roles" weak references point at, in stored order. References to
	 * deleted roles are skipped. An unknown user id gives an empty iterator.
	 */
	@Override
	public NodeIterator findUserRolesByUserId(String id) {
		List<Node> roleNodes = new ArrayList<Node>();
		Node userNode = findById(id);
		for (String roleId : NodeUtils.getStrings(userNode, "roles")) {
			Node roleNode = findById(roleId);
			if (roleNode != null) {
				roleNodes.add(roleNode);
			}
		}
		return new NodeIteratorAdapter(roleNodes);
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	/**
	 * Runs lower([bamboo:property]) = $value with the value lower-cased; property is one of the
	 * fixed names above, never user input.
	 */
	private Node findFirst(final String property, final String value) {
		if (value == null) {
			return null;
		}
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:User] where lower([" + NodeUtils.getName(property) + "]) = $value";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				// A null value returns no match before the query, so no null is bound.
				q.bindValue("value", session.getValueFactory().createValue(StringUtils.lowerCase(value)));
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
