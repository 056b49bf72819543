/*
 * Handles role templates through roleTemplateInfo: saves and deletes pass straight through, reads
 * turn each stored node into a RoleTemplate, and rename loads a template, replaces its name and
 * saves it. Repository errors from reads and copies surface as unchecked RuntimeExceptions.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.RoleTemplateInfo;
import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the RoleTemplate Logic
 *
 */

@Service("roleTemplateLogic")
@Transactional
public class RoleTemplateLogicImpl implements RoleTemplateLogic {

	@Autowired
	private RoleTemplateInfo roleTemplateInfo;

	@Override
	public void save(RoleTemplate roleTemplate) {
		roleTemplateInfo.save(roleTemplate);
	}

	@Override
	public void delete(RoleTemplate roleTemplate) {
		roleTemplateInfo.delete(roleTemplate);
	}


	/**
	 * After the repository copy, the copy is read back by its path and the new name is stored on
	 * it.
	 */
	@Override
	public void copy(String fromRoleTemplateId, RoleTemplate newRoleTemplate) {
		try {
			Node fromRoleTemplateNode = roleTemplateInfo.findById(fromRoleTemplateId);

			// The copy goes to a free sibling path, then takes the new name; the source keeps its own.
			String newPath = fromRoleTemplateNode.getParent().getPath() + "/" + fromRoleTemplateNode.getName() + " " + new Date().getTime();
			// For a source at /T/Lead the target is /T/Lead followed by a space and the current
			// millisecond count.
			roleTemplateInfo.copy(fromRoleTemplateNode.getPath(), newPath);

			// The new node is found by path through the source node's session and then reloaded by
			// identifier, so it goes through the same mapping as any other read.
			RoleTemplate roleTemplate = findById(fromRoleTemplateNode.getSession().getNode(newPath).getIdentifier());

			roleTemplate.setName(newRoleTemplate.getName());
			save(roleTemplate);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}


	@Override
	public void rename(String fromRoleTemplateId, RoleTemplate newRoleTemplate) {
		// Only the name is replaced before the template is saved again.
		RoleTemplate roleTemplate = findById(fromRoleTemplateId);
		roleTemplate.setName(newRoleTemplate.getName());
		save(roleTemplate);
	}

	@Override
	public RoleTemplate findById(String id) {
		RoleTemplate roleTemplate = null;
		try {
			Node node = roleTemplateInfo.findById(id);
			roleTemplate = RoleTemplate.getInstance(node);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return roleTemplate;
	}

	@Override
	public List<RoleTemplate> find(SearchCriteria searchCriteria) {

		List<RoleTemplate> roleTemplates = new ArrayList<RoleTemplate>();

		try {

			// Any repository error while mapping aborts the whole search rather than skipping the
			// node.
			NodeIterator nodeIterator = roleTemplateInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				roleTemplates.add(RoleTemplate.getInstance(node));
			}

		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return roleTemplates;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return roleTemplateInfo.hasWeakReferences(id);
	}



}
