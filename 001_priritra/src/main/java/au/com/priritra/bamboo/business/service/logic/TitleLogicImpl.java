/*
 * Persists titles through titleInfo and rebuilds repository nodes as Title objects, resolving each
 * node's dataGroups ids through dataGroupLogic so every returned Title carries its data groups.
 * Checked repository errors are rethrown unchecked. The person lookup walks weak references from a
 * title node to person nodes and merges each person's call tree from personLogic.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.TitleInfo;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Logic Class for Title.
 */
@Service("titleLogic")
@Transactional
public class TitleLogicImpl implements TitleLogic {

	@Autowired
	private TitleInfo titleInfo;
	
	@Autowired
	private PersonLogic personLogic;
	
	@Autowired
	private DataGroupLogic dataGroupLogic;

	@Override
	public void save(Title title) {
		titleInfo.save(title);
	}

	@Override
	public void delete(Title title) {
		titleInfo.delete(title);
	}
	
	@Override
	public void rename(String fromTitleId, Title newTitle) {
		Title title = findById(fromTitleId);
		// Only the name is taken from newTitle; the stored title keeps its other fields and its
		// data groups.
		title.setName(newTitle.getName());
		titleInfo.save(title);
	}

	@Override
	public Title findById(String id) {
		Title title = null;
		try {
			Node node = titleInfo.findById(id);
			// The node's dataGroups string values are resolved to data groups before the Title is
			// built, so each lookup also queries dataGroupLogic.
			title = Title.getInstance(node, dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
		} catch (RepositoryException re) {
			// RepositoryException is checked, so it is wrapped to leave the interface signatures
			// free of it.
			throw new RuntimeException(re);
		}
		return title;
	}

	@Override
	public List<Title> find(SearchCriteria searchCriteria) {
		List<Title> titles = new ArrayList<Title>();
		try {
			NodeIterator nodeIterator = titleInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				titles.add(Title.getInstance(node, dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups"))));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return titles;
	}

	@Override
	public Title findByName(String name) {
		Title title = null;
		try {
			Node node = titleInfo.findByName(name);
			// A missing name yields null here rather than an exception, so callers must check the
			// result.
			if (node != null) {
				title = Title.getInstance(node, dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return title;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return titleInfo.hasWeakReferences(id);
	}
	
	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		Set<String> personIds = new HashSet<String>();
		// The browser sees a progress message naming the title before the references are walked.
		BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
		// Collects bamboo:Person nodes whose title property weakly references this node.
		List<Node> persons = NodeUtils.getWeakReferences(node, "title", "bamboo:Person");
		if (persons != null && !persons.isEmpty()) {
			for (Node person : persons) {
				// Merging into a set drops duplicates, so a person reached through several call
				// trees appears once; with no referencing persons the set stays empty.
				personIds.addAll(personLogic.findPersonCallTree(msa, NodeUtils.getNodeId(person)));
			}
		}
		return personIds;
	}
}
