/*
 * Stores and queries Locate My Team profile nodes in a JCR repository through the shared
 * jcrTemplate, with each repository call running inside a JcrCallback. Listing and search build
 * JCR-SQL2 queries over bamboo:LocateMyTeamProfile. A logged-in user who has data groups and is
 * not a system admin gets a full-text filter on bamboo:dataGroupIds, so results are limited to
 * those groups. Saving creates or loads the profile node, links its data group nodes and hands off
 * to the inherited save. Delete, findById and weak-reference checks are passed to CommonInfoImpl
 * with this template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.LocateMyTeamProfileInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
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
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("locateMyTeamProfileInfo")
@Transactional 
public class LocateMyTeamProfileInfoImpl extends CommonInfoImpl implements LocateMyTeamProfileInfo {
	/**
	 * Template bound to the bean qualified jcrTemplate; every query and write in this class goes
	 * through its execute method.
	 */
	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;
	
	/**
	 * Turns the profile's data group models into nodes during save.
	 */
	@Autowired
	private DataGroupInfo dataGroupInfo;
	
	@Override
	public void delete(final LocateMyTeamProfile group) {
		super.delete(jcrTemplate, group.getId());		
	}

	@Override
	public NodeIterator find(final SearchCriteria searchCriteria){
		NodeIterator it = null;
		// The criteria must be a SingleFieldSearchCriteria or null; any other type fails this cast
		// with ClassCastException, while null passes through to the check below.
		final SingleFieldSearchCriteria fieldSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
		if(fieldSearchCriteria == null || StringUtils.isEmpty(fieldSearchCriteria.getSearchField())){ //If search field is empty, get all profiles
			it = findAll();
		}else{			
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
					StringBuffer sql = new StringBuffer();
					sql.append("SELECT * FROM [bamboo:LocateMyTeamProfile] as p ");
					List<String> whereClause = new ArrayList<String>();
					// The data group filter is skipped when no user is logged in, the user has no
					// data groups, or the user holds ROLE_SYSTEM_ADMIN, so those callers see every
					// matching profile.
					if(Constants.getLoggedInUser()!= null && Constants.getLoggedInUser().getDataGroupIds() != null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty() && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")){
						// All group ids go into one full-text expression, so ids g1 and g2 give
						// contains([bamboo:dataGroupIds], 'g1 OR g2'), which matches profiles in
						// either group; single quotes are doubled so an id cannot end the string
						// literal.
						String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						whereClause.add(" contains([bamboo:dataGroupIds], '"  + StringUtils.replace(dataGroupsStr, "'", "''") + "') ");
					}
					if (StringUtils.isNotEmpty(fieldSearchCriteria.getSearchField())) {
						
						// The search text is bound as the $searchField parameter below rather than
						// concatenated, and p.* matches it against any property of the profile.
						whereClause.add(" contains(p.*, $searchField) ");
					}
					// Clauses are joined with and, so a restricted user gets both conditions; with
					// no clauses the WHERE keyword is left out entirely.
					if(!whereClause.isEmpty()){
						sql.append("where " + StringUtils.join(whereClause, " and "));
					}
					// Most recently modified profiles come first.
					sql.append("order by p.[jcr:lastModified] DESC ");
					
					Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2); 
										
					if (StringUtils.isNotEmpty(fieldSearchCriteria.getSearchField())) {
						q.bindValue("searchField", session.getValueFactory().createValue(fieldSearchCriteria.getSearchField()));
					}
					
					QueryResult result = q.execute();
					
					NodeIterator nodeIterator = result.getNodes();		
					return nodeIterator;
				}
			});
		}
		return it;
	}
	
	/**
	 * Lists every profile, newest modified first, with the same data group restriction as find but
	 * with no search text.
	 */
	private NodeIterator findAll(){
		
		
		
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			
			public Object doInJcr(Session session) throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:LocateMyTeamProfile] as p ");
				
				//NOT ADMIN USER
				if(Constants.getLoggedInUser()!= null && Constants.getLoggedInUser().getDataGroupIds() != null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty() && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")){
					String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
					sql.append("where contains(p.[bamboo:dataGroupIds], '"  + StringUtils.replace(dataGroupsStr, "'", "''") + "') ");
				}
				sql.append("order by [jcr:lastModified] desc ");
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			} 
		});
	}
	
	@Override
	public void save(final LocateMyTeamProfile locateMyTeamProfile) {
		jcrTemplate.execute(new JcrCallback() {
			
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node locateMyTeamProfileNode = null;
				if(StringUtils.isEmpty(locateMyTeamProfile.getId())){
					Node root = session.getRootNode();  
					Node locateMyTeamProfiles = root.getNode("LocateMyTeamProfiles");
					// A new profile becomes a child of the LocateMyTeamProfiles root node, named
					// after the profile with characters illegal in JCR names escaped.
					locateMyTeamProfileNode = locateMyTeamProfiles.addNode(Text.escapeIllegalJcrChars(locateMyTeamProfile.getName()), "bamboo:LocateMyTeamProfile");			
				}else{
					// An existing profile is loaded by identifier so its properties are
					// overwritten in place.
					locateMyTeamProfileNode = findById(locateMyTeamProfile.getId());
				}
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, locateMyTeamProfile.getDataGroups());				
				LocateMyTeamProfile.copyPropertiesToNode(locateMyTeamProfile, locateMyTeamProfileNode, dataGroupNodeList);
				// The escaped name handed to the inherited save is in the same form used when the
				// node was created.
				save(jcrTemplate, session, locateMyTeamProfileNode, locateMyTeamProfile, Text.escapeIllegalJcrChars(locateMyTeamProfile.getName()));		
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
			
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				// The name is bound as a parameter and compared for equality with bamboo:name.
				String sql = "SELECT * FROM [bamboo:LocateMyTeamProfile] where [bamboo:name] = $name";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("name", session.getValueFactory().createValue(name));
				QueryResult result = q.execute();
				
				NodeIterator nodeIterator = result.getNodes();		
				return nodeIterator;
			}
		});
		
		Node node = null;
		// Only the first match is returned, and null means no match; the query has no order, so if
		// several profiles share a name, which one comes back is not fixed.
		if(it.hasNext()){
			node = it.nextNode(); 
		}
		return node;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	@Override
	public List<Node> convert(Session session, List<LocateMyTeamProfile> locateMyTeamProfileList) {
		try{
			List<Node> nodeList = new ArrayList<Node>();
			// A null list yields an empty list; each profile id must name an existing node,
			// otherwise getNodeByIdentifier throws ItemNotFoundException, which is rethrown
			// unchecked below.
			if(locateMyTeamProfileList != null){
				for(LocateMyTeamProfile locateMyTeamProfile : locateMyTeamProfileList){
					Node locateMyTeamProfileNode = session.getNodeByIdentifier(locateMyTeamProfile.getId());			
					nodeList.add(locateMyTeamProfileNode);
				}
			}
			return nodeList;	
		}catch(RepositoryException re){
			throw new RuntimeException(re);
		}
	}
	
	/**
	 * Returns true as soon as one profile whose data groups contain the given id has its enabled
	 * property true, and false if no such profile is found; this query applies no logged-in user
	 * filter.
	 */
	@Override
	public boolean hasActiveLMTProfile(final String dataGroupId) {
		boolean found = false;
	NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:LocateMyTeamProfile] as p ");
				// The id goes into the full-text literal with single quotes doubled.
				sql.append("where contains(p.[bamboo:dataGroupIds], '"  + StringUtils.replace(dataGroupId, "'", "''") + "') ");
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
	});
		if ( it!= null) {
			while (it.hasNext()) {
				Node lmtProfileNode = it.nextNode(); 
				boolean profileEnabled = NodeUtils.getBoolean(lmtProfileNode, "enabled");
				if ( lmtProfileNode !=null && profileEnabled){
					found = true;
					break;
				}
			} 
		}
		return found;
	}
	

}
