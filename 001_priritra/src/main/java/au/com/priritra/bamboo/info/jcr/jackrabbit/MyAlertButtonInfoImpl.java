/*
 * Stores and queries alert-button records and their notes in a JCR repository through the
 * deviceDataJcrTemplate bean, running each operation as a JcrCallback. Listing builds JCR-SQL2
 * queries over bamboo:MyAlertButton nodes. The data-group restriction is added only for a user who
 * has data groups and lacks ROLE_SYSTEM_ADMIN. Without search text, find falls back to findAll,
 * which has its own sort fields and a default order. Saving creates a node under the root's
 * MyAlertButtons child, or reuses one found by id, copies the model's properties onto it and hands
 * it to the inherited save. Notes are stored as child nodes of an alert node.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.MyAlertButtonInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("myAlertInfo")
@Transactional
public class MyAlertButtonInfoImpl extends CommonInfoImpl implements MyAlertButtonInfo {
	
    /**
     * Every repository call in this class goes through this template; the qualifier selects the
     * deviceDataJcrTemplate bean.
     */
    @Autowired
    @Qualifier("deviceDataJcrTemplate")
	private JcrTemplate jcrTemplate;  


	@Override
	public void delete(final MyAlertButton myAlert) {
		super.delete(jcrTemplate, myAlert.getId());
	}
	

	@Override	
	public NodeIterator find(final SearchCriteria searchCriteria) {
		NodeIterator it = null;
		// Assumes callers pass a SingleFieldSearchCriteria; any other subtype throws
		// ClassCastException, while null casts to null and is sent to findAll.
		final SingleFieldSearchCriteria fieldSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
		if (fieldSearchCriteria != null && !StringUtils.isEmpty(fieldSearchCriteria.getSearchField())) {
			it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
	
					StringBuffer sql = new StringBuffer();
					sql.append("SELECT * FROM [bamboo:MyAlertButton] as p ");
									
					// where clause
					List<String> whereClause = new ArrayList<String>();

					// Adding data group search (if user is logged in and does not have a role of a System Admin)
					if (Constants.getLoggedInUser() != null &&
							Constants.getLoggedInUser().getDataGroupIds() != null && 
							!Constants.getLoggedInUser().getDataGroupIds().isEmpty() && 
							!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))
					{
						// Example: data group ids [g1, g2] join to "g1 OR g2", which contains
						// treats as a full-text expression matching either id.
						String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						whereClause.add(" contains([bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
					}
					
					// searching					
					if (StringUtils.isNotEmpty(fieldSearchCriteria.getSearchField())) {
						// p.* makes the full-text match cover every property of the node; the
						// $searchField placeholder is bound after the query is created.
						whereClause.add(" contains(p.*, $searchField) ");
					}
					
					// Clauses are joined with "and", so a node must be in the user's data groups
					// and also match the text; each clause ends in a space so the order by clause
					// can follow directly.
					if (! whereClause.isEmpty()) {
						sql.append("where " + StringUtils.join(whereClause, " and "));
					}
					
					// sorting
					String sort = "";
					String sortField = "";
					if (searchCriteria != null) {
						// An unrecognised direction becomes "", which skips ordering entirely.
						sort = sortDirection(searchCriteria.getSort());
						sortField = searchCriteria.getSortField();
					}
					// Only name, email and lastModified are honoured here; any other sort field
					// leaves the results unordered.
					if (StringUtils.isNotEmpty(sort) && StringUtils.isNotEmpty(sortField)) {
						// Name ordering sorts by first name and then by last name, both in the
						// same direction.
						if ("name".equals(sortField)) {
							// sort by name
							sql.append("order by [bamboo:firstName] " + sort + ", [bamboo:lastName] " + sort);								

						} else if ("email".equals(sortField)) {
							// sort by email
							sql.append("order by [bamboo:email] " + sort);		
						}  else if ("lastModified".equals(sortField)) {
							// sort by last modified
							sql.append("order by [jcr:lastModified] " + sort);												
						}
					}
					
					Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
					
					// Mirrors the check that added $searchField, so the placeholder is bound
					// exactly when it appears in the query.
					if (StringUtils.isNotEmpty(fieldSearchCriteria.getSearchField())) {
						q.bindValue("searchField", session.getValueFactory().createValue(fieldSearchCriteria.getSearchField()));								
					}

					QueryResult result = q.execute();

					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		} else {
			it = this.findAll(searchCriteria);
		}
		return it;
	}


	/**
	 * Find all MyAlertButton objects.
	 * 
	 * @return iterator over all MyAlertButton nodes
	 */		
	private NodeIterator findAll (final SearchCriteria searchCriteria) {
		// Lists every alert node, restricted to the user's data groups when applicable, with a
		// sort chosen from the criteria or newest first.
		return (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:MyAlertButton] as p ");

				// Adding data group search (if user does not have a role of a System Admin)
				if (Constants.getLoggedInUser().getDataGroupIds() != null && 
						!Constants.getLoggedInUser().getDataGroupIds().isEmpty() && 
						!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))
				{
					// Reads the logged-in user without a null check, so a user must be set before
					// this runs.
					String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
					sql.append("where contains(p.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
				}
				
				// sorting
				String sort = "";
				String sortField = "";
				if (searchCriteria != null) {
					sort = sortDirection(searchCriteria.getSort());
					sortField = searchCriteria.getSortField();
				}
				if (StringUtils.isNotEmpty(sort) && StringUtils.isNotEmpty(sortField)) {
					// Accepts a different set of sort fields from find: personName, email,
					// timestampFormatted (mapped to bamboo:timestamp), status and lastModified.
					if ("personName".equals(sortField)) {
						// sort by person's name
						sql.append("order by [bamboo:personName] " + sort);
					} else if ("email".equals(sortField)) {
						// sort by email
						sql.append("order by [bamboo:email] " + sort);		
					}  else if ("timestampFormatted".equals(sortField)) {
						// sort by alert raised time
						sql.append("order by [bamboo:timestamp] " + sort);												
					} else if ("status".equals(sortField)) {
						// sort by alert status
						sql.append("order by [bamboo:status] " + sort);
					} else if ("lastModified".equals(sortField)) {
						// sort by last modified
						sql.append("order by [jcr:lastModified] " + sort);	 
					}
				} else {
					// With no usable direction or field, results come back newest alert first.
					sql.append("order by [bamboo:timestamp] DESC");
				}

				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				QueryResult result = q.execute();
				
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});		
	}	
	
	@Override	
	public void save(final MyAlertButton myAlert) {
		
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				
				Node myAlertNode = null;

				// An empty id marks a new alert. Its node name is the person id, a space and the
				// current epoch millis; for example, person "p7" at time 1234 gives "p7 1234".
				if (StringUtils.isEmpty(myAlert.getId())) {
					Node root = session.getRootNode();
					Node myAlerts = root.getNode("MyAlertButtons");
					myAlertNode = myAlerts.addNode(myAlert.getPersonId() + " " + new Date().getTime() + "", "bamboo:MyAlertButton");
				} else {
					// An existing alert is resolved through findById, which uses this class's
					// template.
					myAlertNode = findById(myAlert.getId());
				}

				// Properties must be on the node before the inherited save persists it.
				MyAlertButton.copyPropertiesToNode(myAlert, myAlertNode);
				
				save(jcrTemplate, session, myAlertNode, myAlert, null);
				
				return null;
			}
		});
	}

	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	/**
	 * Compares case-insensitively and is null-safe: "asc" returns "ASC", while null or "up"
	 * returns "".
	 */
	private static String sortDirection(String sort) {
		if ("ASC".equalsIgnoreCase(sort)) {
			return "ASC";
		}
		if ("DESC".equalsIgnoreCase(sort)) {
			return "DESC";
		}
		return "";
	}
	
	@Override
	public Node findActiveAlert(final String personId) {
     // Returns the first bamboo:MyAlertButton for the person whose statusCode is "Activated", or
     // null if none exists. When several match, the query sets no order to decide which is
     // returned.
     Node node = null;
		NodeIterator it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:MyAlertButton] as p ");
				
				sql.append("where p.[bamboo:personId] = $personId ");
				sql.append("and p.[bamboo:statusCode] = $active ");

				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				q.bindValue("personId", session.getValueFactory().createValue(personId));
				q.bindValue("active", session.getValueFactory().createValue("Activated"));
				
				QueryResult result = q.execute();
				
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});	
		
		if (it != null && it.hasNext()) {
			node = it.nextNode();
		}
		return node;
	}
	
	@Override	
	public void save(final String myAlertButtonId, final MyAlertNote note) {
		
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				
				Node alertNoteNode = null;

				// A new note becomes a child of the alert node and is named with the current epoch
				// millis.
				if (StringUtils.isEmpty(note.getId())) {
					Node myAlertNode = session.getNodeByIdentifier(myAlertButtonId);
					String pathName = new Date().getTime() + "";
					alertNoteNode = myAlertNode.addNode(pathName, "bamboo:MyAlertNote");
				} else {
					// An existing note is fetched directly by its identifier rather than through
					// findById.
					alertNoteNode = session.getNodeByIdentifier(note.getId());
				}

				MyAlertNote.copyPropertiesToNode(note, alertNoteNode);
				
				save(jcrTemplate, session, alertNoteNode, note, null);
				
				return null;
			}
		});
	}
	
	@Override
	public NodeIterator findMyAlertButtonNotesByMABId(final String id) {
		return (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node myAlertButtonNode = null;
				myAlertButtonNode = findById(id);
				// Returns every child node of the alert, which is where save(String, MyAlertNote)
				// places notes.
				NodeIterator it = myAlertButtonNode.getNodes();
				return it;
			}
		});
	}	
	
	
}
