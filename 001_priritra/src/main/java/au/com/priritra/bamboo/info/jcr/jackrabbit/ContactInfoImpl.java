/*
 * Stores and queries contact nodes, and the item nodes beneath them, in the JCR repository through
 * the injected JcrTemplate. Listing and searching restrict results to the logged-in user's data
 * groups unless that user holds ROLE_SYSTEM_ADMIN. The filter is built by concatenating contains()
 * terms, while search text and type are bound as query values. Saving a contact resolves its data
 * group nodes through DataGroupInfo and copies them onto the node before the inherited save helper
 * runs. Saving an item attaches it as a child of an existing contact under a generated unique node
 * name.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ContactInfo;
import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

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
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("contactInfo")
@Transactional
public class ContactInfoImpl extends CommonInfoImpl implements
		ContactInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Autowired
	private DataGroupInfo dataGroupInfo;


	@Override
	public void delete(Contact contact) {
		// Both delete overloads remove a node by its id through the inherited helper, whether it
		// is a contact or one of its items.
		super.delete(jcrTemplate, contact.getId());
	}

	@Override
	public void delete(Item contactItem) {
		super.delete(jcrTemplate, contactItem.getId());
	}

	private NodeIterator findAll() {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session)
					throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();

				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Contact] as c ");

				// The data-group filter applies only when a user is logged in, has a non-empty
				// list of data group ids and lacks ROLE_SYSTEM_ADMIN; otherwise every contact is
				// listed.
				if (Constants.getLoggedInUser() != null
						&& Constants.getLoggedInUser().getDataGroupIds() != null
						&& !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
						&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {

					List<String> filterIdsStr = new ArrayList<String>();

					for (String dataGroupId : Constants.getLoggedInUser().getDataGroupIds()) {
						// Example: ids g1 and g2 yield where (contains([bamboo:dataGroupIds],
						// 'g1') or contains([bamboo:dataGroupIds], 'g2')), so a contact in any one
						// of the user's groups matches.
						filterIdsStr.add("contains([bamboo:dataGroupIds], '" + dataGroupId + "')");
					}

					sql.append("where (" + StringUtils.join(filterIdsStr, " or ") + ") ");
				}

				// This full listing is sorted by first name, then last name; the search branch
				// below has no order by.
				sql.append("order by [bamboo:firstName] ASC, [bamboo:lastName] ASC");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	@Override
	public NodeIterator find(SearchCriteria searchCriteria, String type) {

		NodeIterator it = null;

		// Any criteria other than SingleFieldSearchCriteria fails this cast; null is allowed.
		final SingleFieldSearchCriteria contactSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
		// Without a type or a search text, the data-group-filtered
		// full list is returned.
		if (StringUtils.isEmpty(type) && (contactSearchCriteria == null
				|| StringUtils.isEmpty(contactSearchCriteria.getSearchField()))) {
			it = findAll();

		} else {
			// A type or a search text is provided. Use JCR-SQL2 query.
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session)
						throws RepositoryException {

					List<String> whereClause = new ArrayList<String>();
					// Starting from an empty string means a null criteria adds no search clause
					// and binds no value.
					String searchField = "";
					if (contactSearchCriteria != null) {
						searchField = contactSearchCriteria.getSearchField();
					}

					QueryManager qm = session.getWorkspace().getQueryManager();

					StringBuffer sql = new StringBuffer("");
					sql.append("select * from [bamboo:Contact] as c ");

					if (Constants.getLoggedInUser() != null
							&& Constants.getLoggedInUser().getDataGroupIds() != null
							&& !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
							&& !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {

						List<String> filterIdsStr = new ArrayList<String>();

						for (String dataGroupId : Constants.getLoggedInUser().getDataGroupIds()) {
							filterIdsStr.add("contains(c.[bamboo:dataGroupIds], '" + dataGroupId + "')");
						}

						// The data-group alternatives are grouped in parentheses so that the or
						// terms stay separate from the and joins below.
						whereClause.add("(" + StringUtils.join(filterIdsStr, " or ") + ") ");
					}

					if (StringUtils.isNotEmpty(searchField)) {
						whereClause.add("contains(c.*, $searchField)");
					}

					if (StringUtils.isNotEmpty(type)) {
						whereClause.add("c.[bamboo:type] = $type");
					}

					// Example: a restricted user searching for smith with type supplier gets where
					// (filter) and contains(c.*, $searchField) and c.[bamboo:type] = $type.
					if (!whereClause.isEmpty()) {
						sql.append("where ").append(StringUtils.join(whereClause, " and "));
					}


					Query q = qm.createQuery(sql.toString(), "JCR-SQL2");

					// Each value is bound only under the same condition that added its variable,
					// because JCR rejects binding a variable the query does not contain.
					if (StringUtils.isNotEmpty(searchField)) {
						q.bindValue("searchField", session
								.getValueFactory().createValue(searchField));
					}

					if (StringUtils.isNotEmpty(type)) {
						q.bindValue("type", session
								.getValueFactory().createValue(type));
					}

					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		}

		return it;
	}

	@Override
	public void save(final Contact contact) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {

				Node root = session.getRootNode();
				Node contactNode = null;

				// A contact without an id is new and is added under the Contacts root child, with
				// its name escaped into a legal node name.
				if (StringUtils.isEmpty(contact.getId())) {
					Node contacts = root.getNode("Contacts");

					contactNode = contacts.addNode(
							Text.escapeIllegalJcrChars(contact.getName()),
							"bamboo:Contact");
				} else {
					contactNode = findById(contact.getId());
				}

				// Resolve the data group nodes
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, contact.getDataGroups());

				// Save Contact item
				Contact.copyPropertiesToNode(contact, contactNode, dataGroupNodeList);

				save(jcrTemplate, session, contactNode, contact,
						Text.escapeIllegalJcrChars(contact.getName()));
				return null;
			}
		});
	}

	@Override
	public void save(final String contactId, final Item contactItem) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {

				// The parent contact must already exist; getNodeByIdentifier throws
				// ItemNotFoundException otherwise.
				Node contactNode = session.getNodeByIdentifier(contactId);

				// The item name is followed by a space, the current milliseconds and a random
				// fraction, e.g. Phone, 12345 and 0.25 give "Phone 123450.25", so items with equal
				// names get distinct node names.
				String uniqueName = contactItem.getName() + " " + (new Date()).getTime() + Math.random();

				Node contactItemNode = null;

				if (StringUtils.isEmpty(contactItem.getId())) {

					// New items become bamboo:PersonItem children of the contact.
					contactItemNode = contactNode.addNode(
							Text.escapeIllegalJcrChars(uniqueName),
							"bamboo:PersonItem");
				} else {
					// An existing item is fetched by its own identifier; the contact node above is
					// not used on this path.
					contactItemNode = session.getNodeByIdentifier(contactItem.getId());
				}
				Item.copyPropertiesToNode(contactItem, contactItemNode);

				// The generated unique name is passed even when the item already exists, so a
				// fresh name reaches the save helper each time.
				save(jcrTemplate, session, contactItemNode, contactItem, uniqueName);
				return null;
			}
		});
	}

	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}


	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	@Override
	public NodeIterator findByDatagroupIds(final String dataGroupIds, final String type) {
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session)
					throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();

				// Space-separated ids become one full-text expression, e.g. "g1 g2" becomes 'g1 OR
				// g2', which matches contacts in either group.
				String dataGroupsStr = StringUtils.replace(dataGroupIds, " ", " OR ");
				// Escape quotes so the ids cannot break out of the string literal
				dataGroupsStr = StringUtils.replace(dataGroupsStr, "'", "''");
				String sql = "select * from [bamboo:Contact] as c where contains(c.[bamboo:dataGroupIds], '" + dataGroupsStr + "')";

				// The optional type filter is appended with and and bound below under the same
				// condition.
				if (StringUtils.isNotEmpty(type)) {
					sql += " and c.[bamboo:type] = $type";
				}

				Query q = qm.createQuery(sql, "JCR-SQL2");

				if (StringUtils.isNotEmpty(type)) {
					q.bindValue("type", session
							.getValueFactory().createValue(type));
				}


				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();


				return nodeIterator;
			}
		});

		return it;

	}

	@Override
	public Node findByExternalId(final String externalId) {
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session)
					throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();

				String sql = "SELECT * FROM [bamboo:Contact] where [bamboo:externalId] = $externalId";

				Query q = qm.createQuery(sql, "JCR-SQL2");

				q.bindValue("externalId", session
						.getValueFactory().createValue(externalId));

				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});

		Node node = null;
		// Only the first contact with this external id is returned, and null when there is none.
		if (it.hasNext()) {
			node = it.nextNode();
		}

		return node;
	}

}
