/*
 * Stores and queries bamboo:Geofence nodes, each kept below a profile node named by the geofence's
 * LocateMyTeam profile id. Searches are scoped to one profile: the criteria's dependent id picks
 * the profile, and its optional search field adds a full-text match, with results ordered newest
 * first by jcr:lastModified. Saving, lookup by id, deletion and weak-reference checks go through
 * the CommonInfoImpl helpers with the injected JcrTemplate.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.GeofenceInfo;
import au.com.priritra.bamboo.model.jcr.Geofence;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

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

@Repository("geofenceInfo")
@Transactional
public class GeofenceInfoImpl extends CommonInfoImpl implements GeofenceInfo {
	
	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Override
	public void delete(final Geofence geofence) {
		super.delete(jcrTemplate, geofence.getId());
	}
	
	/**
	 * A null criteria runs no query and returns null. A blank search field lists all of the
	 * profile's geofences; otherwise findByText also filters by text. The criteria must be a
	 * SingleDependentFieldSearchCriteria.
	 */
	@Override
	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;		 
		final SingleDependentFieldSearchCriteria geofenceSearchCriteria = (SingleDependentFieldSearchCriteria)searchCriteria;		
		
		//without search criteria no search is executed
		if (geofenceSearchCriteria == null) {
			//do nothing
		} else if (StringUtils.isEmpty(geofenceSearchCriteria.getSearchField())) {
			it = findGeofence(geofenceSearchCriteria.getDependentId());
		} else {
			it = findByText(geofenceSearchCriteria.getDependentId(), geofenceSearchCriteria.getSearchField());
		}
		
		return it;				
	}

	/**
	 * Returns null without querying when the profile id is null or empty. Otherwise it resolves
	 * the profile node and limits the query to nodes below that node's path.
	 */
	private NodeIterator findGeofence(final String profileId) {
		NodeIterator it = null;
		
		if(StringUtils.isNotEmpty(profileId)) {
			it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					return jcrTemplate.execute(new JcrCallback() {
						public Object doInJcr(Session session) throws RepositoryException {
							Node profileNode = session.getNodeByIdentifier(profileId);
							
							QueryManager qm = session.getWorkspace().getQueryManager();					 
							StringBuffer sql = new StringBuffer();
							sql.append("SELECT * FROM [bamboo:Geofence] as g ");
							sql.append("where ISDESCENDANTNODE(['");
							// Single quotes in the path are doubled so that the path stays one
							// JCR-SQL2 string literal, for example /profiles/x'y becomes
							// /profiles/x''y.
							sql.append(StringUtils.replace(profileNode.getPath(), "'", "''")).append("']) ");
							sql.append("order by g.[jcr:lastModified] DESC ");
							Query q = qm.createQuery(sql.toString(),Query.JCR_SQL2);
							QueryResult result = q.execute();
							NodeIterator nodeIterator = result.getNodes();
							
							return nodeIterator;
						}
					});
				}
			});
		}
		
		
		return it;
	}
	
	/**
	 * The profile id must identify an existing node, because getNodeByIdentifier throws a
	 * RepositoryException otherwise. The search text is bound as $searchField and is not
	 * concatenated into the query.
	 */
	private NodeIterator findByText(final String profileId, final String searchField) {
		return (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				return jcrTemplate.execute(new JcrCallback() {
					public Object doInJcr(Session session) throws RepositoryException {
						Node profileNode = session.getNodeByIdentifier(profileId);
						
						QueryManager qm = session.getWorkspace().getQueryManager();

						StringBuffer sql = new StringBuffer();
						sql.append("SELECT * FROM [bamboo:Geofence] as g ");
						sql.append("where contains(g.*, $searchField) ");
						sql.append("and ISDESCENDANTNODE(['");
						sql.append(StringUtils.replace(profileNode.getPath(), "'", "''")).append("']) ");
						sql.append("order by g.[jcr:lastModified] DESC ");
						Query q = qm.createQuery(sql.toString(),Query.JCR_SQL2);
						q.bindValue("searchField", session.getValueFactory().createValue(searchField));
						
						QueryResult result = q.execute();
						NodeIterator nodeIterator = result.getNodes();
						
						return nodeIterator;
					}
				});
			}
		});					
	}	
	
	/**
	 * A blank id creates the geofence under the profile node given by getLocateMyTeamProfileId,
	 * with its escaped name as the node name; otherwise the existing node is loaded by id.
	 * Properties are then copied onto the node, and CommonInfoImpl's save persists it.
	 */
	@Override
	public void save(final Geofence geofence) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {								

				Node geofenceNode = null;
				if (StringUtils.isEmpty(geofence.getId())) {		
					Node profileNode = session.getNodeByIdentifier(geofence.getLocateMyTeamProfileId());
					geofenceNode = profileNode.addNode(Text.escapeIllegalJcrChars(geofence.getName()), "bamboo:Geofence");																			
				} else {
					geofenceNode = findById(geofence.getId());
				}
				
				Geofence.copyPropertiesToNode(geofence, geofenceNode);
				
				save(jcrTemplate, session, geofenceNode, geofence, Text.escapeIllegalJcrChars(geofence.getName()));
				
				return null; // return nothing
			}
		});
	}
	
	@Override
	public Node findById(final String id) {
		return super.findById(jcrTemplate, id);		
	}	
	
	/**
	 * Matches bamboo:name exactly across all profiles. Only the first hit is returned, or null
	 * when none matches.
	 */
	@Override
	public Node findByName(final String name) {
		NodeIterator it = (NodeIterator)jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				String sql = "SELECT * FROM [bamboo:Geofence] where [bamboo:name] = $name";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("name", session.getValueFactory().createValue(name));
				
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
	public boolean hasWeakReferences(final String id) {
		return super.hasWeakReferences(jcrTemplate, id);		
	}	
}
