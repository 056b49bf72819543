/*
 * Stores and looks up position nodes in a JCR repository through an injected JcrTemplate, and each
 * query or write runs inside a callback that receives the JCR Session. Searches build JCR-SQL2
 * text and pass user input as bound values. For a logged-in user who has data groups and lacks
 * ROLE_SYSTEM_ADMIN, they add a full-text filter so only positions tagged with one of those groups
 * come back. Saving creates or reloads the node, then resolves the linked reports-to, person and
 * data group nodes through this class and the injected services. It then copies the fields across
 * and hands off to the inherited save. Id lookups, reference checks and deletes go to inherited
 * helpers with the same template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.PositionInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Title;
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

@Repository(value = "positionInfo")
@Transactional
public class PositionInfoImpl extends CommonInfoImpl implements PositionInfo {

	
	/**
	 * Supplies the JCR Session to every callback in this class and is passed to each inherited
	 * helper; the qualifier selects the bean named jcrTemplate.
	 */
	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;
	
	/**
	 * Turns the position's assigned people into JCR nodes during save.
	 */
	@Autowired
	private PersonInfo personInfo;
	   
    /**
     * Turns the position's data groups into JCR nodes during save.
     */
    @Autowired
    private  DataGroupInfo dataGroupInfo;
	
	
	
	public PositionInfoImpl() {
		super();
	}

	/**
	 * Deletes by the title's id through the shared helper, using this class's template.
	 */
	public void delete(Title title) {
		super.delete(jcrTemplate, title.getId());
		
	}

	/**
	 * Returns every position, sorted by name ascending, when the criteria are null or the search
	 * field is null or empty. Otherwise it returns positions with any property containing the
	 * search text, most recently modified first. A criteria object of another SearchCriteria type
	 * fails with ClassCastException at the cast.
	 */
	@Override
	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it  = null;
        // Declared final so the anonymous callbacks below can read it.
        final SingleFieldSearchCriteria titleSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
        
        if(titleSearchCriteria == null || StringUtils.isEmpty(titleSearchCriteria.getSearchField())) {
        	it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {       		
    			public Object doInJcr(Session session) throws RepositoryException {
    	
    				QueryManager qm = session.getWorkspace().getQueryManager();
    				StringBuffer sql = new StringBuffer();
    				sql.append("SELECT * FROM [bamboo:Position] as p ");
    				String dataGroupsStr = null;
    				
    				// The data group filter applies only when a user is logged in, has at least
    				// one data group id and is not a system admin. In every other case, including
    				// no logged-in user, the query returns all positions.
    				if(Constants.getLoggedInUser()!=null && Constants.getLoggedInUser().getDataGroupIds()!=null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
    						    && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
    						  ){
    						 // Ids are joined into one full-text expression, so ids g1 and g2 give
    						 // "g1 OR g2", and a node matches when its data group property
    						 // contains either.
    						 dataGroupsStr =  StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
    						 // This branch has no other condition, so the filter opens the WHERE
    						 // clause and must be appended before the ORDER BY.
    						 sql.append("where contains([bamboo:dataGroupIds], $dataGroupIds) ");
    						 
    				}
    				sql.append("order by p.[bamboo:name] ASC ");					
    				
    				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
    				if (dataGroupsStr != null) {
    					q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
    				}
    				QueryResult result = q.execute();					
    
    				NodeIterator nodeIterator = result.getNodes(); 	
    				return nodeIterator;
    			}
    		});
        } else {
        	it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
        		public Object doInJcr(Session session) throws RepositoryException {	
        			QueryManager qm = session.getWorkspace().getQueryManager();
        			StringBuffer sql = new StringBuffer();
    				sql.append("SELECT * FROM [bamboo:Position] as p where contains(p.*, $searchField) ");
    				String dataGroupsStr = null;
    				if(Constants.getLoggedInUser()!=null && Constants.getLoggedInUser().getDataGroupIds()!=null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
						    && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
						  ){
						 dataGroupsStr =  StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						 // This query already has a WHERE clause for the search text, so the data
						 // group test is joined with AND.
						 sql.append("and contains([bamboo:dataGroupIds], $dataGroupIds) ");
						 
				    }
    				sql.append("order by p.[jcr:lastModified] DESC ");
        			Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
        			// The search text is bound as a value instead of being spliced into the query
        			// string.
        			q.bindValue("searchField", session.getValueFactory().createValue(titleSearchCriteria.getSearchField()));
        			if (dataGroupsStr != null) {
        				q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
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
	 * A null or empty id means a new node, named from the escaped position name, under the root's
	 * Positions node; getNode throws if that node does not exist. Any other id reloads the stored
	 * node. The reports-to, person and data group nodes are resolved next, and only then are the
	 * properties copied and the inherited save called with the same escaped name.
	 */
	@Override
	public void save(final Position position) {
		
		jcrTemplate.execute(new JcrCallback() {   		
			public Object doInJcr(Session session) throws RepositoryException {
				Node positionNode = null;
				if(StringUtils.isEmpty(position.getId())) {
					Node root = session.getRootNode();
					Node positions = root.getNode("Positions");
					positionNode = positions.addNode(Text.escapeIllegalJcrChars(position.getName()), "bamboo:Position");
				} else {
					positionNode = findById(position.getId());
				}
				
				
				Node reportsTo = convert(position);
				
				List<Node> assignToNodeList = personInfo.convert(session, position.getAssignTo());
				
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, position.getDataGroups());
				
				Position.copyPropertiesToNode(position, positionNode, reportsTo , assignToNodeList, dataGroupNodeList);
				
				save(jcrTemplate, session, positionNode, position, Text.escapeIllegalJcrChars(position.getName()));
				return null;
			}
		});
		
		
	}

	
	/**
	 * Returns the node of the position this one reports to, looked up by its id, or null when the
	 * position or its reports-to is null.
	 */
	private Node convert(Position position) {
		Node reportsTo = null;
		if (position != null && position.getReportsTo()!=null){
			reportsTo = findById(position.getReportsTo().getId());
		}
		return reportsTo;
	}

	@Override
	public void delete(Position position) {
		super.delete(jcrTemplate, position.getId());
	}

	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	/**
	 * Runs an exact-match query on the external id and returns only the first hit, or null when
	 * nothing matches; the query sets no order, so which of several matches comes first is not
	 * fixed.
	 */
	@Override
	public Node findByExternalId(final String externalId) {
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {   		
			public Object doInJcr(Session session) throws RepositoryException {	
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Position] where [bamboo:externalId] = $externalId";
				
				Query q = qm.createQuery(sql, "JCR-SQL2");
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));
				QueryResult result = q.execute();					

				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
				
			}
		});
		Node node = null;
		if(it.hasNext()) {
			node = (Node)it.nextNode();
		}
		return node;
	}
}
