/*
 * Role templates live as children of a top-level RoleTemplates node and are reached through the
 * injected JcrTemplate. find lists them all via the inherited findAll when there is no search
 * text, or else runs a full-text JCR-SQL2 query over every RoleTemplate node. save names new
 * template nodes after the escaped template name and passes them to the inherited save helper.
 * delete, findById, hasWeakReferences and copy call CommonInfoImpl with this template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.RoleTemplateInfo;
import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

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

@Repository("roleTemplateInfo")
@Transactional
public class RoleTemplateInfoImpl extends CommonInfoImpl implements
	RoleTemplateInfo {

    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    public void delete(RoleTemplate roleTemplate) {
	super.delete(jcrTemplate, roleTemplate.getId());

    }

    public NodeIterator find(SearchCriteria searchCriteria) {
	NodeIterator it = null;
	final SingleFieldSearchCriteria roleTemplateSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
	// Null criteria and empty search text both lead to the full listing of RoleTemplate nodes
	// under "RoleTemplates".
	if (roleTemplateSearchCriteria == null
		|| StringUtils.isEmpty(roleTemplateSearchCriteria
			.getSearchField())) {
	    it = super.findAll(jcrTemplate, "bamboo:RoleTemplate",
		    "RoleTemplates");
	} else {
	    it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
		public Object doInJcr(Session session) throws RepositoryException {
		    QueryManager qm = session.getWorkspace().getQueryManager();
		    // The text query covers all RoleTemplate nodes in the workspace, not only those under
		    // RoleTemplates, and binds the search text as a parameter.
		    String sql = "SELECT * FROM [bamboo:RoleTemplate] as RoleTemplate where contains(RoleTemplate.*, $searchField)";
		    Query q = qm.createQuery(sql, "JCR-SQL2");
		    q.bindValue("searchField", session.getValueFactory()
			    .createValue(
				    roleTemplateSearchCriteria.getSearchField()));
		    QueryResult result = q.execute();
		    NodeIterator nodeIterator = result.getNodes();
		    return nodeIterator;
		}
	    });
	}
	return it;
    }

    public void save(final RoleTemplate roleTemplate) {
	jcrTemplate.execute(new JcrCallback() {
	    public Object doInJcr(Session session) throws RepositoryException {
		Node roleTemplateNode = null;
		if (StringUtils.isEmpty(roleTemplate.getId())) {
		    Node root = session.getRootNode();
		    // getNode throws if the root has no "RoleTemplates" child, so that node must exist
		    // before the first template is created.
		    Node roleTemplates = root.getNode("RoleTemplates");
		    // Text.escapeIllegalJcrChars turns characters not allowed in JCR names, such as "/",
		    // into escape sequences, so any template name can become a node name.
		    roleTemplateNode = roleTemplates.addNode(
			    Text.escapeIllegalJcrChars(roleTemplate.getName()),
			    "bamboo:RoleTemplate");

		} else {
		    roleTemplateNode = findById(roleTemplate.getId());
		}
		RoleTemplate.copyPropertiesToNode(roleTemplate, roleTemplateNode);
		// The escaped name is given to the inherited save for both new and existing templates,
		// with no session.save in this method.
		RoleTemplateInfoImpl.this.save(jcrTemplate, session,
			roleTemplateNode, roleTemplate,
			Text.escapeIllegalJcrChars(roleTemplate.getName()));
		return null;
	    }
	});
    }

    public Node findById(String id) {
	return super.findById(jcrTemplate, id);
    }

    public boolean hasWeakReferences(String id) {
	return super.hasWeakReferences(jcrTemplate, id);
    }
    
	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);		
	}

}
