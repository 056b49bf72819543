/*
 * Stores and queries bamboo:EmergencyContact nodes in a JCR repository through the shared
 * JcrTemplate, and hands generic deletion, id lookup, weak-reference checks and the final save to
 * CommonInfoImpl. New contacts are added under the root's EmergencyContacts node, and their person
 * items are added beneath the contact node; existing nodes are loaded by identifier and
 * overwritten. Listing and text search narrow results to the logged-in user's data groups unless
 * that user holds ROLE_SYSTEM_ADMIN. Each query returns the NodeIterator built inside the template
 * callback, and callers read it after the callback has returned.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.EmergencyContactInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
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

@Repository("emergencyContactInfo")
@Transactional
public class EmergencyContactInfoImpl extends CommonInfoImpl implements
		EmergencyContactInfo {
	
	/**
	 * Every repository access in this class runs through this template, and each method also
	 * passes it to the inherited CommonInfoImpl helpers.
	 */
	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	/**
	 * Converts a contact's data groups into their nodes during save, before the properties are
	 * copied.
	 */
	@Autowired
	private DataGroupInfo dataGroupInfo;
	
	@Override
	public void delete(final EmergencyContact emergencyContact) {
		super.delete(jcrTemplate, emergencyContact.getId());
	}
	
	@Override
	public void delete(final Item emergencyContactItem) {
		super.delete(jcrTemplate, emergencyContactItem.getId());
	}
	
	/**
	 * A null criteria or a blank search field falls back to findAll. Otherwise a full-text match
	 * against any property of the contact is bound as $searchField. The criteria must be a
	 * SingleFieldSearchCriteria, or the cast throws ClassCastException.
	 */
	@Override
	public NodeIterator find(final SearchCriteria searchCriteria) {
		NodeIterator it = null;		 
		final SingleFieldSearchCriteria emergencyContactSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
		
		if (emergencyContactSearchCriteria == null || StringUtils.isEmpty(emergencyContactSearchCriteria.getSearchField())) {
			it = findAll();
		} else {
			it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
					
					StringBuffer sql = new StringBuffer("");
					sql.append("select * from [bamboo:EmergencyContact] as e ");
					sql.append("where contains(e.*, $searchField) ");
					
					// The data-group filter applies only when a user is logged in, has at least
					// one group and is not a system admin. For example, groups g1 and g2 add "and
					// (contains(e.[bamboo:dataGroupIds], 'g1') or
					// contains(e.[bamboo:dataGroupIds], 'g2'))", so a contact in either group
					// matches.
					if(Constants.getLoggedInUser() != null &&
							Constants.getLoggedInUser().getDataGroupIds() != null && 
							!Constants.getLoggedInUser().getDataGroupIds().isEmpty() && 
							!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
					
						List<String> filterIdsStr = new ArrayList<String>();
						for(String dataGroupId : Constants.getLoggedInUser().getDataGroupIds()) {
							filterIdsStr.add("contains(e.[bamboo:dataGroupIds], '" + dataGroupId + "')");
						}
						sql.append("and (" + StringUtils.join(filterIdsStr, " or ") + ") ");
					}					 
					Query q = qm.createQuery(sql.toString(),Query.JCR_SQL2);
					
					q.bindValue("searchField", session.getValueFactory().createValue(emergencyContactSearchCriteria.getSearchField()));
					
					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					
					return nodeIterator;
				}
			});			
		}
		
		return it;				
	}
	
	/**
	 * Lists contacts newest first by jcr:lastModified, using the same data-group filter as find.
	 * Here the filter opens with "where" because no other condition comes before it.
	 */
	private NodeIterator findAll() {
		return (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:EmergencyContact] as e ");
				// If getLoggedInUser() returns null, the resulting NullPointerException is caught
				// and the query runs with no where clause, listing every contact.
				try {
					if(Constants.getLoggedInUser().getDataGroupIds() != null && 
							!Constants.getLoggedInUser().getDataGroupIds().isEmpty() && 
							!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
					
						List<String> filterIdsStr = new ArrayList<String>();
						for(String dataGroupId : Constants.getLoggedInUser().getDataGroupIds()) {
								filterIdsStr.add("contains([bamboo:dataGroupIds], '" + dataGroupId + "')");
						}
						sql.append( "where (" + StringUtils.join(filterIdsStr, " or ") + ") ");
					} 
				} catch (NullPointerException exc) {
					//do nothing
				}
				
				sql.append("order by [jcr:lastModified] desc ");
				Query q = qm.createQuery(sql.toString(),Query.JCR_SQL2);
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				
				return nodeIterator;
			}
		});				
	}	

	/**
	 * A blank id means a new contact, which is added under EmergencyContacts with its escaped
	 * description as the node name; otherwise the existing node is fetched by id. The data-group
	 * nodes must be resolved before copyPropertiesToNode, because that call links them onto the
	 * contact node before CommonInfoImpl persists it.
	 */
	@Override
	public void save(final EmergencyContact emergencyContact) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				// Retrieve the root node
				Node root = session.getRootNode();

				Node emergencyContactNode = null;
				if (StringUtils.isEmpty(emergencyContact.getId())) {
					Node emergencyContacts = root.getNode("EmergencyContacts");
					emergencyContactNode = emergencyContacts.addNode(Text.escapeIllegalJcrChars(emergencyContact.getDescription()),"bamboo:EmergencyContact");
				} else {
					emergencyContactNode = findById(emergencyContact.getId());
				}
				
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, emergencyContact.getDataGroups());				
				
				EmergencyContact.copyPropertiesToNode(emergencyContact, emergencyContactNode, dataGroupNodeList);
				
				save(jcrTemplate, session, emergencyContactNode, emergencyContact, Text.escapeIllegalJcrChars(emergencyContact.getDescription()));				
				
				return null; // return nothing
			}
		});
	}
	
	/**
	 * Adds or updates a person item under the contact with the given identifier. A new item is
	 * named by its escaped name plus the current time in milliseconds, for example "Home
	 * 1700000000000", so two items sharing a name get distinct node names unless they are created
	 * in the same millisecond.
	 */
	@Override
	public void save(final String emergencyContactId, final Item emergencyContactItem) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node emergencyContactNode = session.getNodeByIdentifier(emergencyContactId);
				Node emergencyContactItemNode = null;
				if (StringUtils.isEmpty(emergencyContactItem.getId())) {
					emergencyContactItemNode = emergencyContactNode.addNode(Text.escapeIllegalJcrChars(emergencyContactItem.getName()) + " " + new Date().getTime(), "bamboo:PersonItem");
				} else {
					emergencyContactItemNode = session.getNodeByIdentifier(emergencyContactItem.getId());
				}
				
				Item.copyPropertiesToNode(emergencyContactItem, emergencyContactItemNode);										
				
				save(jcrTemplate, session, emergencyContactItemNode, emergencyContactItem, Text.escapeIllegalJcrChars(emergencyContactItem.getName()) + " " + new Date().getTime());
				
				return null; // return nothing
			}
		});
	}	
	
	@Override
	public Node findById(final String id) {
		return super.findById(jcrTemplate, id);		
	}
	
	@Override
	public boolean hasWeakReferences(final String id) {
		return super.hasWeakReferences(jcrTemplate, id);		
	}
	
	/**
	 * Each DataGroup is joined by its string form with " OR " into a single contains() term on
	 * bamboo:dataGroupIds. A null or empty list leaves out the where clause, and every contact is
	 * returned.
	 */
	@Override
	public NodeIterator findEmergencyContactsInDataGroups(final List<DataGroup> dataGroups) {
		NodeIterator it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				String dataGroupsStr = StringUtils.join(dataGroups, " OR ");
				
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:EmergencyContact] as e ");
				if (dataGroupsStr != null && !dataGroupsStr.isEmpty()) {
					sql.append("where contains(e.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
				}
				
				Query q = qm.createQuery(sql.toString(),Query.JCR_SQL2);
				
				QueryResult result = q.execute();
				
				NodeIterator nodeIterator = result.getNodes();
				
				return nodeIterator;
			}
		});			
		
		return it;				
	}
	
	/**
	 * Matches bamboo:externalId exactly, passing the value as a bound parameter. Only the first
	 * match is returned, or null when nothing matches.
	 */
	@Override
	public Node findByExternalId(final String externalId) {
		NodeIterator it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				String sql = "SELECT * FROM [bamboo:EmergencyContact] where [bamboo:externalId] = $externalId";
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
}
