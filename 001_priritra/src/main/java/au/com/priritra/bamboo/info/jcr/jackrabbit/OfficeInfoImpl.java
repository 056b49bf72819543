/*
 * Stores and queries office records (bamboo:Office nodes) through the jcrTemplate bean, running
 * each operation as a JcrCallback. find performs a full-text search over name and address when
 * search text is given, and otherwise lists all offices by name. Both paths add a data-group
 * restriction for a logged-in user who has data groups and lacks ROLE_SYSTEM_ADMIN. save finds the
 * node by id or creates one under the root's Offices child, named after the escaped office name.
 * It writes extra attributes into a bamboo:OtherAttribute child and converts data groups through
 * DataGroupInfo. It then copies the properties and persists the office node followed by the
 * attribute node.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.OfficeInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.OtherAttribute;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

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

@Repository("officeInfo")
@Transactional
public class OfficeInfoImpl extends CommonInfoImpl implements OfficeInfo {
	
    @Autowired
    @Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;  
	
    /**
     * Used by save to turn the office's data groups into nodes before properties are copied.
     */
    @Autowired
    private DataGroupInfo dataGroupInfo;


	@Override
	public void delete(final Office office) {
		super.delete(jcrTemplate, office.getId());
	}
	

	@Override	
	public NodeIterator find(final SearchCriteria searchCriteria) {
		NodeIterator it = null;
		
		// A null criteria or a blank search field takes the list-all branch; a subtype other than
		// SingleFieldSearchCriteria throws ClassCastException.
		final SingleFieldSearchCriteria officeSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
		if (officeSearchCriteria != null && !StringUtils.isEmpty(officeSearchCriteria.getSearchField())) {
			it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
	
					StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:Office] as o ");

					// The name and address matches sit inside parentheses, so the data-group
					// clause appended with "and" applies to both. Each match uses its own
					// placeholder, and both are bound to the same search text.
					sql.append("where (contains(o.[bamboo:name], $searchField) ");
					sql.append("or contains(o.[bamboo:address], $searchField1)) ");
					
					// Adding data group search (if user is logged in and does not have a role of a System Admin)
					if (Constants.getLoggedInUser() != null &&
							Constants.getLoggedInUser().getDataGroupIds() != null && 
							!Constants.getLoggedInUser().getDataGroupIds().isEmpty() && 
							!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))
					{
						String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						// Example: groups [g1, g2] add "and contains(o.[bamboo:dataGroupIds], 'g1
						// OR g2')", so an office in either group qualifies.
						sql.append("and contains(o.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
					}
					
					// sorting
					sql.append("order by o.[jcr:lastModified] DESC ");
					
					Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

					q.bindValue("searchField", session.getValueFactory().createValue(officeSearchCriteria.getSearchField()));
					q.bindValue("searchField1", session.getValueFactory().createValue(officeSearchCriteria.getSearchField()));
					
					QueryResult result = q.execute();

					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		}
		else {
			// Without search text, every visible office is returned, sorted by name in ascending
			// order.
			it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					
					StringBuffer sql = new StringBuffer("");
		
					QueryManager qm = session.getWorkspace().getQueryManager();
					
					sql.append("SELECT * FROM [bamboo:Office] as o ");
	
					// Adding data group search (if user is logged in and does not have a role of a System Admin)
					if (Constants.getLoggedInUser() != null &&
							Constants.getLoggedInUser().getDataGroupIds() != null && 
							!Constants.getLoggedInUser().getDataGroupIds().isEmpty() && 
							!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))
					{
						String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						// This is the only condition on this path, so it opens with where rather
						// than and.
						sql.append("where contains(o.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
					}
	
					sql.append("order by [bamboo:name] ASC");
					
					Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				
					QueryResult result = q.execute();
		
					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		}
		
		return it;
	}
	
	
	@Override
	public Node findByExternalId(final String externalId) {
		// Returns the first office whose bamboo:externalId equals the argument, or null when
		// nothing matches.
		NodeIterator it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();
				
				String sql = "SELECT * FROM [bamboo:Office] where [bamboo:externalId] = $externalId";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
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


	@Override	
	public void save(final Office office) {

		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				
				Node officeNode = null;
				
				// An id that findById cannot resolve also leaves officeNode null, so the office is
				// then created as a new node.
				if (! StringUtils.isEmpty(office.getId())) {
					officeNode = findById(office.getId());
				}
				
				if (officeNode == null) {
					// this is a new office
					Node root = session.getRootNode();
					Node offices = root.getNode("Offices");
					// The node name is the office name with characters that are illegal in JCR
					// names escaped by Jackrabbit's Text utility.
					officeNode = offices.addNode(Text.escapeIllegalJcrChars(office.getName()), "bamboo:Office");
				}

				Node otherAttributesNode = null;
				// When there are no other attributes, otherAttributesNode stays null; that null is
				// passed to copyPropertiesToNode and the second save is skipped.
				if (office.getOtherAttributes() != null && ! office.getOtherAttributes().isEmpty()) {
					// There are some new or changed other attributes
					
					if (officeNode.hasNode("bamboo:OtherAttribute")) {
						// A single child named bamboo:OtherAttribute holds all extra attributes,
						// and it is reused across saves.
						otherAttributesNode = officeNode.getNode("bamboo:OtherAttribute");
					} else {
						otherAttributesNode = officeNode.addNode("bamboo:OtherAttribute", "bamboo:OtherAttribute");
					}
					for (String attributeName : office.getOtherAttributes().keySet()) {
						// Names starting with jcr: are skipped. Names starting with bamboo: are
						// kept as they are, and other names go through NodeUtils.getName. Each
						// value is cast to String, so a value of another type throws
						// ClassCastException.
						if (! attributeName.startsWith("jcr:")) {
							String newAttributeName = attributeName.startsWith("bamboo:") ? attributeName : NodeUtils.getName(attributeName);
							otherAttributesNode.setProperty(newAttributeName, (String) office.getOtherAttributes().get(attributeName));
						}
					}
				}
			
				// Prepare list of data group nodes to be copied to the object node 
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, office.getDataGroups());
				
				Office.copyPropertiesToNode(office, officeNode, otherAttributesNode, dataGroupNodeList);
				// The escaped office name passed here is the same value used as the node name at
				// creation.
				save(jcrTemplate, session, officeNode, office, Text.escapeIllegalJcrChars(office.getName()));

				if (otherAttributesNode != null) {
					// The attribute node is saved after the office node, using an empty
					// OtherAttribute model.
					save(jcrTemplate, session, otherAttributesNode, new OtherAttribute(), null);
				}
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
		// The check is delegated to the inherited helper, using this class's template.
		return super.hasWeakReferences(jcrTemplate, id);
	}

	/**
	 * Find nodes by the data group ID
	 * 
	 * @param dataGroupIds Data Group IDs separated by space (in String format)
	 * @return nodeIterator of the node found
	 */
	@Override
	public NodeIterator findByDataGroupIds(final String dataGroupIds) {
		NodeIterator it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
	
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:Office] as o ");

				// Adding data group search
				String dataGroupIdsStr = StringUtils.replace(dataGroupIds, " ", " OR ");
				// Example: dataGroupIds "g1 g2" becomes "g1 OR g2", bound as a parameter so
				// contains matches offices in either group; the most recently modified offices
				// come first.
				sql.append("where contains(o.[bamboo:dataGroupIds], $dataGroupIds) ");

				// sorting
				sql.append("order by o.[jcr:lastModified] DESC ");
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupIdsStr));
				QueryResult result = q.execute();
				
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
		
		return it;
	}
}
