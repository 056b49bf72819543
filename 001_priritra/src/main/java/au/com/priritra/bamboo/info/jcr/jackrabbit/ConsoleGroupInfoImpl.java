/*
 * Stores and looks up console group nodes in the JCR repository, running each repository step as a
 * callback through the injected JcrTemplate. Listing and free-text search return a NodeIterator of
 * bamboo:ConsoleGroup nodes. Lookups by name or by code run a JCR-SQL2 query with a bound
 * parameter and return only its first hit. Saving either adds a new node under the ConsoleGroups
 * root child or reuses the node found by id, copies the group's properties and resolved person
 * nodes onto it, then hands off to the inherited save helper. Delete, id lookup and weak-reference
 * checks forward to inherited helpers with this class's template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ConsoleGroupInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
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

@Repository("consoleGroupInfo")
@Transactional
public class ConsoleGroupInfoImpl extends CommonInfoImpl implements
		ConsoleGroupInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Autowired
	private PersonInfo personInfo;

	@Override
	public void delete(ConsoleGroup group) {
		super.delete(jcrTemplate, group.getId());
	}

	@Override
	public NodeIterator find(SearchCriteria searchCriteria) {

		NodeIterator it = null;

		// A criteria object of another type fails this cast with a ClassCastException; a null
		// criteria casts fine and is handled by the check below.
		final SingleFieldSearchCriteria groupSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
		if (groupSearchCriteria == null || StringUtils.isEmpty(groupSearchCriteria.getSearchField())) {
			// With no criteria or an empty search text, the inherited helper is given the node
			// type and the ConsoleGroups name, and no filtering happens here.
			it = super.findAll(jcrTemplate, "bamboo:ConsoleGroup", "ConsoleGroups");
		} else {
			// Search criteria is provided. Use JCR-SQL2 query.
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session)
						throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();

					// contains over Group.* is a full-text match on any property of the group, and
					// the newest modified groups come first.
					String sql = "SELECT * FROM [bamboo:ConsoleGroup] as Group where contains(Group.*, $searchField) order by Group.[jcr:lastModified] DESC";

					Query q = qm.createQuery(sql, "JCR-SQL2");

					// The search text is bound as a query value rather than pasted into the SQL
					// string, so quotes in it do not change the query.
					q.bindValue("searchField", session
							.getValueFactory().createValue(groupSearchCriteria.getSearchField()));

					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		}

		return it;
	}

	@Override
	public void save(final ConsoleGroup group) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {

				Node groupNode = null;
				// A null or empty id marks a new group, which is added under the ConsoleGroups
				// node with its name escaped to a legal JCR node name.
				if (StringUtils.isEmpty(group.getId())) {
					Node root = session.getRootNode();
					Node groups = root.getNode("ConsoleGroups");

					groupNode = groups.addNode(
							Text.escapeIllegalJcrChars(group.getName()),
							"bamboo:ConsoleGroup");
				} else {
					groupNode = findById(group.getId());
				}

				// Resolve the assigned person nodes
				List<Node> personNodeList = personInfo.convert(session, group.getAssignTo());

				// Save Group item
				ConsoleGroup.copyPropertiesToNode(group, groupNode, personNodeList);
				// The same escaped name is passed on, so a new node and the inherited save agree
				// on the name.
				save(jcrTemplate, session, groupNode, group,
						Text.escapeIllegalJcrChars(group.getName()));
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
			public Object doInJcr(Session session)
					throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();

				String sql = "SELECT * FROM [bamboo:ConsoleGroup] where [bamboo:name] = $name";

				Query q = qm.createQuery(sql, "JCR-SQL2");

				q.bindValue("name", session
						.getValueFactory().createValue(name));

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});

		Node node = null;
		// Only the first match is returned, and null when none matches; the query has no order, so
		// if several groups share a name, which one comes back is left to the repository.
		if (it.hasNext()) {
			node = it.nextNode();
		}

		return node;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	@Override
	public Node findByCode(final String code) {
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session)
					throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();

				String sql = "SELECT * FROM [bamboo:ConsoleGroup] where [bamboo:code] = $code";

				Query q = qm.createQuery(sql, "JCR-SQL2");

				q.bindValue("code", session
						.getValueFactory().createValue(code));

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});

		Node node = null;
		// As with the name lookup, this gives the first hit or null, with no order among duplicate
		// codes.
		if (it.hasNext()) {
			node = it.nextNode();
		}

		return node;
	}

}
