/*
 * Stores role-to-position assignment nodes under scenario nodes and looks them up through the
 * injected JcrTemplate. find returns every assignment in the repository when no criteria are
 * given, lists a scenario's assignment children when no search text is given, and otherwise runs a
 * full-text query within the scenario's subtree. save uses the roleInfo and positionInfo beans to
 * resolve the related role and position nodes and copies them onto the assignment together with
 * the model. On creation it also decides whether the assignment is primary for its role within the
 * scenario.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.PositionInfo;
import au.com.priritra.bamboo.info.RoleInfo;
import au.com.priritra.bamboo.info.RolePositionInfo;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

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

@Repository(value="rolePositionInfo")
@Transactional
public class RolePositionInfoImpl extends CommonInfoImpl implements
	RolePositionInfo {

    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;
    
    @Autowired
    private RoleInfo roleInfo;
    
    @Autowired
    private PositionInfo positionInfo;

    @Override
    public void delete(RolePosition rolePosition) {
	super.delete(jcrTemplate, rolePosition.getId());

    }

    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {
	SingleDependentFieldSearchCriteria rolePositionSearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;
	// Unlike the role and responsibility lookups, null criteria here return all assignments via
	// findAll instead of null.
	if (rolePositionSearchCriteria == null)
	    return findAll();
	else if (StringUtils.isEmpty(rolePositionSearchCriteria.getSearchField()))
	    return findRolePosition(rolePositionSearchCriteria.getDependentId());

	else
	    return findByText(rolePositionSearchCriteria.getDependentId(),
		    rolePositionSearchCriteria.getSearchField());
    }

    private NodeIterator findRolePosition(String scenarioId) {
	NodeIterator it = null;
	// An empty or null scenario id gives null rather than an empty iterator.
	if (StringUtils.isNotEmpty(scenarioId)) {
	    it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
		public Object doInJcr(Session session) throws RepositoryException {
		    Node node = session.getNodeByIdentifier(scenarioId);
		    // Only children whose names begin with "bamboo:RolePosition " followed by anything are
		    // returned.
		    return node.getNodes("bamboo:RolePosition *");
		}
	    });
	}
	return it;
    }

    private NodeIterator findByText(final String scenarioId,
	    final String searchField) {

	return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
	    public Object doInJcr(Session session) throws RepositoryException {
		QueryManager qm = session.getWorkspace().getQueryManager();
		Node scenarioNode = session.getNodeByIdentifier(scenarioId);
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM [bamboo:RolePosition] as RolePosition ");
		sql.append("where contains(RolePosition.*, $searchField) ");
		// Matches anywhere below the scenario node, not only its direct children; the search text
		// stays a bound parameter.
		sql.append("and ISDESCENDANTNODE(['");
		// single quotes in the path are doubled for the SQL2 string literal
		sql.append(StringUtils.replace(scenarioNode.getPath(),"'","''")).append("']) ");
		Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
		q.bindValue("searchField", session.getValueFactory().createValue(
			searchField));
		QueryResult result = q.execute();
		NodeIterator nodeIterator = result.getNodes();
		return nodeIterator;
	    }
	});

    }

    @Override
    public void save(final RolePosition rolePosition) {
	jcrTemplate.execute(new JcrCallback() {
	    public Object doInJcr(Session session) throws RepositoryException {
	    	Node rolePositionNode = null;
    		// The scenario is fetched for both new and existing assignments, so getScenarioId must
    		// name an existing node even on update, or getNodeByIdentifier throws.
    		Node scenarioNode = session.getNodeByIdentifier(rolePosition.getScenarioId());

    		if (StringUtils.isEmpty(rolePosition.getId())) {
    	    	rolePositionNode = scenarioNode.addNode(NodeUtils.getName("bamboo:RolePosition", false), "bamboo:RolePosition");
    	    	// This looks for sibling nodes whose names begin with the name NodeUtils builds
    	    	// from the role id, the same form passed to the inherited save below, followed by
    	    	// a space. If none is found, the new assignment becomes primary. For example, the
    	    	// first assignment of a role in a scenario finds no match and is set primary, and
    	    	// a later one finds a match and is set non-primary.
    	    	boolean assignmentAlreadyExists = scenarioNode.getNodes(NodeUtils.getName("bamboo:RolePosition", false, rolePosition.getRole().getId()) + " *").hasNext();
    	    	rolePosition.setPrimary(!assignmentAlreadyExists);
    	    } else {
    	        // Existing assignments keep the primary flag their model already carries; it is
    	        // only computed on creation.
    	        rolePositionNode = findById(rolePosition.getId());
    	    }
    		
    		// getRole() and getPosition() must be non-null, and their ids are resolved through the
    		// other info beans before anything is copied.
    		Node roleNode = roleInfo.findById(rolePosition.getRole().getId());    	    
    		Node positionNode = positionInfo.findById(rolePosition.getPosition().getId());    	    

    		RolePosition.copyPropertiesToNode(rolePosition, rolePositionNode, roleNode, positionNode);
			session.save();
			
		    // The name handed to the inherited save is built from the role id and the new or
		    // existing node's identifier.
		    RolePositionInfoImpl.this.save(jcrTemplate, session, rolePositionNode, rolePosition, NodeUtils.getName("bamboo:RolePosition", false, rolePosition.getRole().getId(), rolePositionNode.getIdentifier()));
		    return null;
	    }
	});
    }
    
    @Override
    public NodeIterator findAll(){
		NodeIterator it = null;
		it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				// No path restriction or ordering, so this returns every RolePosition node in the
				// workspace.
				sql.append("select * from [bamboo:RolePosition] ");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
		return it;
    }


    @Override
    public Node findById(String id) {
	return super.findById(jcrTemplate, id);
    }

    @Override
    public Node findByExternalId(final String externalId) {
	NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
	    public Object doInJcr(Session session) throws RepositoryException {
		QueryManager qm = session.getWorkspace().getQueryManager();
		String sql = "SELECT * FROM [bamboo:RolePosition] where [bamboo:externalId] = $externalId";
		Query q = qm.createQuery(sql, "JCR-SQL2");
		q.bindValue("externalId", session.getValueFactory().createValue(
			externalId));
		QueryResult result = q.execute();
		NodeIterator nodeIterator = result.getNodes();
		return nodeIterator;
	    }
	});
	Node node = null;
	// Returns the first match in query order, or null when no node has this external id.
	if (it.hasNext())
	    node = it.nextNode();

	return node;

    }

    @Override
    public boolean hasWeakReferences(String id) {
	return super.hasWeakReferences(jcrTemplate, id);
    }

}
