/*
 * Manages bamboo:Module nodes under the Modules root node through the template qualified
 * deviceDataJcrTemplate, a different template bean from the one the other info classes here use.
 * Delete removes the node directly inside a callback. Listing, lookup by id or path, and
 * weak-reference checks go to CommonInfoImpl with this template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ModuleInfo;
import au.com.priritra.bamboo.model.jcr.Module;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("moduleInfo")
@Transactional 
public class ModuleInfoImpl extends CommonInfoImpl implements ModuleInfo {
	@Autowired
	@Qualifier("deviceDataJcrTemplate")
	private JcrTemplate jcrTemplate;
	
	@Override
	public void delete(final Module Module) {
		// Looks the node up by id, removes it and saves the session, all within this one callback.
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node node = findById(Module.getId());				
				node.remove();				
				session.save();
				return null;
			}
		});		
	}

	@Override
	public NodeIterator findAll() {
		// Passes the Modules node name to the inherited findAll.
		return super.findAll(jcrTemplate, "Modules");
	}

	@Override
	public void save(final Module module) {
		jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node moduleNode = null;
				if(StringUtils.isEmpty(module.getId())){
					Node root = session.getRootNode();  
					Node Modules = root.getNode("Modules");
					// Modules are named by their code rather than a name, with JCR-illegal
					// characters escaped.
					moduleNode = Modules.addNode(Text.escapeIllegalJcrChars(module.getCode()), "bamboo:Module");		
				}else{
					moduleNode = findById(module.getId());
				}
				
				au.com.priritra.bamboo.model.jcr.Module.copyPropertiesToNode(module, moduleNode);
				// The escaped code handed to the inherited save is in the same form used when the
				// node was created.
				save(jcrTemplate, session, moduleNode, module, Text.escapeIllegalJcrChars(module.getCode()));		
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
	public Node findNodeByPath(String path) {
		return super.findNodeByPath(jcrTemplate, path);
	}

}
