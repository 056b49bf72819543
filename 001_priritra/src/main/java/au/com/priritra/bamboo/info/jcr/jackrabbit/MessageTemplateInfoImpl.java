/*
 * Stores, lists and searches bamboo:MessageTemplate nodes through the jcrTemplate, with each call
 * running in a JcrCallback. Listing and search build JCR-SQL2 queries; for a user with data groups
 * who lacks ROLE_SYSTEM_ADMIN, they add one contains test per group, joined with or. Saving
 * creates or loads the node, links its data group nodes and passes it to the inherited save.
 * Delete, findById, weak-reference checks and copy are passed to CommonInfoImpl with this
 * template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.MessageTemplateInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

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

@Repository("messageTemplateInfo")
@Transactional 
public class MessageTemplateInfoImpl extends CommonInfoImpl implements MessageTemplateInfo {
	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;
	
	/**
	 * Converts a template's data group models into nodes during save.
	 */
	@Autowired
	private DataGroupInfo dataGroupInfo;
	
	@Override
	public void delete(MessageTemplate messageTemplate) {
		super.delete(jcrTemplate, messageTemplate.getId());		
	}
	
	/**
	 * Lists all visible templates in ascending bamboo:name order, with no search text.
	 */
	private NodeIterator findAll(){
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			
			public Object doInJcr(Session session) throws RepositoryException {

				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:MessageTemplate] as mt ");
				
				//NOT ADMIN USER
				if(Constants.getLoggedInUser().getDataGroupIds() != null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty() && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")){
					List<String> filterIdsStr = new ArrayList<String>();
					for (String dataGroupId: Constants.getLoggedInUser().getDataGroupIds()) {
						// One contains test per group, with single quotes doubled; groups a and b
						// give where (contains([bamboo:dataGroupIds], 'a') or
						// contains([bamboo:dataGroupIds], 'b')), so a template in any of the
						// user's groups is listed.
						filterIdsStr.add("contains([bamboo:dataGroupIds], '"  + StringUtils.replace(dataGroupId, "'", "''") + "')");
					}
					sql.append("where (" + StringUtils.join(filterIdsStr, " or ") + ") ");
				}
				
				sql.append("order by [bamboo:name] asc ");
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			} 
		});
	}

	@Override
	public NodeIterator find(final SearchCriteria searchCriteria){
		NodeIterator it = null;
		// Null criteria or an empty search field falls back to findAll; any criteria type other
		// than SingleFieldSearchCriteria fails this cast.
		final SingleFieldSearchCriteria messageTemplateSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
		if(messageTemplateSearchCriteria == null || StringUtils.isEmpty(messageTemplateSearchCriteria.getSearchField())){ //If search field is empty, get all templates
			it = findAll();
		}else{
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				
				public Object doInJcr(Session session) throws RepositoryException {
					QueryManager qm = session.getWorkspace().getQueryManager();
					StringBuffer sql = new StringBuffer("");
					sql.append("select * from [bamboo:MessageTemplate] as mt ");
					// The search text is a bound parameter matched against every property of the
					// template.
					sql.append("where contains(mt.*, $searchField) ");
					
					//NOT ADMIN USER
					if(Constants.getLoggedInUser().getDataGroupIds() != null && !Constants.getLoggedInUser().getDataGroupIds().isEmpty() && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")){
						List<String> filterIdsStr = new ArrayList<String>();
						for (String dataGroupId: Constants.getLoggedInUser().getDataGroupIds()) {
							filterIdsStr.add("contains(mt.[bamboo:dataGroupIds], '"  + StringUtils.replace(dataGroupId, "'", "''") + "')");
						}
						// The parentheses keep the or-joined group tests together; without them,
						// and would bind tighter and only the first group would need the search
						// match.
						sql.append("and (" + StringUtils.join(filterIdsStr, " or ") + ") ");
					}
					
					// Unlike findAll, no ORDER BY is added, so results come in whatever order the
					// query engine returns.
					Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2); 
					
					q.bindValue("searchField", session.getValueFactory().createValue(messageTemplateSearchCriteria.getSearchField()));
					
					QueryResult result = q.execute();
					
					NodeIterator nodeIterator = result.getNodes();		
					return nodeIterator;
				}
			});
		}
		return it;
	}

	
	@Override
	public void save(final MessageTemplate messageTemplate) {
		jcrTemplate.execute(new JcrCallback() {
			
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node messageTemplateNode = null;
				if(StringUtils.isEmpty(messageTemplate.getId())){
					Node root = session.getRootNode();  
					Node messageTemplates = root.getNode("MessageTemplates");
					// New templates go under the MessageTemplates root node, named after the
					// template with JCR-illegal characters escaped.
					messageTemplateNode = messageTemplates.addNode(Text.escapeIllegalJcrChars(messageTemplate.getName()), "bamboo:MessageTemplate");		
				}else{
					messageTemplateNode = findById(messageTemplate.getId());
				}
				List<Node> dataGroupNodeList = dataGroupInfo.convert(session, messageTemplate.getDataGroups());				
				MessageTemplate.copyPropertiesToNode(messageTemplate, messageTemplateNode, dataGroupNodeList);
				// The escaped name passed here is in the same form used when the node was created.
				save(jcrTemplate, session, messageTemplateNode, messageTemplate, Text.escapeIllegalJcrChars(messageTemplate.getName()));		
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
	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);		
	}

	@Override
	public Node findByExternalId(final String externalId) {
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				// The external id is bound as a parameter and compared for equality with
				// bamboo:externalId.
				String sql = "SELECT * FROM [bamboo:MessageTemplate] where [bamboo:externalId] = $externalId";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));
				QueryResult result = q.execute();
				
				NodeIterator nodeIterator = result.getNodes();		
				return nodeIterator;
			}
		});
		
		Node node = null;
		// Returns the first match, or null when no template has that external id.
		if(it.hasNext()){
			node = it.nextNode(); 
		}
		return node;
	}
}
