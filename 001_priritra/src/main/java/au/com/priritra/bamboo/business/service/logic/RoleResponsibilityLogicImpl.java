/*
 * Manages role responsibilities, each stored as a repository node whose first child node is its
 * screen. Reads build a RoleResponsibility together with that screen, most of them also looking up
 * reference data by the screen's code. Saves write the responsibility first and then the screen,
 * which takes the responsibility's id as its parent. Inbound API records are upserted by external
 * id under the role they name, and copy and rename both end in the same save.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.RoleResponsibilityInfo;
import au.com.priritra.bamboo.model.api.inbound.RoleResponsibilityApi;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the RoleResponsibility Logic
 *
 */

@Service("roleResponsibilityLogic")
@Transactional
public class RoleResponsibilityLogicImpl implements RoleResponsibilityLogic {

	/**
	 * Saves the screen child after each responsibility save.
	 */
	@Autowired
	private ScreenLogic screenLogic;

	@Autowired
	private PlanLogic planLogic;


	/**
	 * Resolves reference data from a screen's code when a responsibility is read with all
	 * references.
	 */
	@Autowired
	private ReferenceDataLogic referenceDataLogic;


	/**
	 * Storage layer for responsibility nodes: lookups by id, external id, path and criteria, plus
	 * save, delete and copy.
	 */
	@Autowired
	private RoleResponsibilityInfo roleResponsibilityInfo;


	@Autowired
	private RoleLogic roleLogic;

	@Autowired
	private ScenarioLogic scenarioLogic;


	/**
	 * Resolves the relocation that a RELOCATION_SITE_MAP screen refers to.
	 */
	@Autowired
	private RelocationLogic relocationLogic;


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * au.com.priritra.bamboo.business.service.logic.RoleResponsibilityLogic
	 * #save(au.com.priritra.bamboo.model.jcr.RoleResponsibility)
	 */
	@Override
	public void save(RoleResponsibility roleResponsibility) {
		// Requires a screen to be attached; the order matters because the screen's parent id is
		// read from the responsibility after its save.
		roleResponsibilityInfo.save(roleResponsibility);

		roleResponsibility.getScreen().setParentId(roleResponsibility.getId());
		screenLogic.save(roleResponsibility.getScreen());
	}

	@Override
	public void save(List<RoleResponsibilityApi> roleResponsibilities) {

		// A null or empty list does nothing; each record updates the responsibility with its
		// external id or, if none exists, a new one.
		if (roleResponsibilities != null && !roleResponsibilities.isEmpty()) {
			for (RoleResponsibilityApi roleResponsibilityApi : roleResponsibilities) {
				RoleResponsibility roleResponsibility = findByExternalId(roleResponsibilityApi.getExternalId());
				if (roleResponsibility != null) {
					save(roleResponsibility, roleResponsibilityApi);
				} else {
					save(new RoleResponsibility(), roleResponsibilityApi);
				}
			}
		}
	}


	/**
	 * Copies name, sort order and external id from the record and places the responsibility under
	 * the role found by the record's role external id. An existing screen keeps its identity and
	 * has its code and content overwritten; a missing one is created.
	 */
	private void save(RoleResponsibility roleResponsibility, RoleResponsibilityApi roleResponsibilityApi) {

		roleResponsibility.setName(roleResponsibilityApi.getName());
		roleResponsibility.setSortOrder(roleResponsibilityApi.getSortOrder());

		Role role = roleLogic.findByExternalId(roleResponsibilityApi.getRoleExternalId());
		roleResponsibility.setParentId(role.getId());
		roleResponsibility.setExternalId(roleResponsibilityApi.getExternalId());

		Screen screen = roleResponsibility.getScreen();

		if (screen == null) {
			screen = new Screen();
		}

		screen.setCode(roleResponsibilityApi.getScreenCode());
		screen.setContent(roleResponsibilityApi.getScreenContent());

		// Only this code sets the screen's refer-to id, from the relocation named by the record's
		// refer-to external id; any other code leaves it as it was.
		if ("RELOCATION_SITE_MAP".equals(screen.getCode())) {
			Relocation relocation = relocationLogic.findByExternalId(roleResponsibilityApi.getReferToExternalId());
			screen.setReferToId(relocation.getId());
		}

		roleResponsibility.setScreen(screen);
		roleResponsibilityInfo.save(roleResponsibility);

		screen.setParentId(roleResponsibility.getId());
		screenLogic.save(roleResponsibility.getScreen());

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * au.com.priritra.bamboo.business.service.logic.RoleResponsibilityLogic
	 * #delete(au.com.priritra.bamboo.model.jcr.RoleResponsibility)
	 */

	@Override
	public void delete(RoleResponsibility roleResponsibility) {
		roleResponsibilityInfo.delete(roleResponsibility);
	}

	@Override
	public void copy(String fromRoleResponsibilityId, RoleResponsibility newRoleResponsibility) {
		try {
			Node fromRoleResponsibilityNode = roleResponsibilityInfo.findById(fromRoleResponsibilityId);
			// The copy goes beside the source, named by the new name escaped for JCR plus a space
			// and the current millisecond count, e.g. "Lead" under /Plans/x becomes /Plans/x/Lead
			// followed by that count.
			String newPath = StringUtils.substringBeforeLast(fromRoleResponsibilityNode.getPath(), "/") + "/"
					+ Text.escapeIllegalJcrChars(newRoleResponsibility.getName()) + " " + new Date().getTime();

			roleResponsibilityInfo.copy(fromRoleResponsibilityNode.getPath(), newPath);

			RoleResponsibility roleResponsibility = findByPath(newPath);
			// The stored name is the unescaped new name; saving also writes the copied screen.
			roleResponsibility.setName(newRoleResponsibility.getName());

			save(roleResponsibility);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public void rename(String fromRoleResponsibilityId, RoleResponsibility newRoleResponsibility) {
		RoleResponsibility roleResponsibility = findById(fromRoleResponsibilityId);
		roleResponsibility.setName(newRoleResponsibility.getName());
		save(roleResponsibility);
	}

	/**
	 * Treats the first child node as the screen and looks up reference data by its "code"
	 * property; the node needs at least one child, since nextNode on an exhausted iterator throws.
	 */
	private RoleResponsibility getInstanceWithAllRef(Node node) {
		try {
			Node screenNode = node.getNodes().nextNode();
			String screenCode = screenNode.getProperty(NodeUtils.getName("code")).getString();
			ReferenceData referenceData = referenceDataLogic.findByCode(screenCode);
			return RoleResponsibility.getInstance(node, Screen.getInstance(screenNode, referenceData));

		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * Same mapping without the reference data lookup, so the screen gets null; only find(roleId)
	 * uses it.
	 */
	private RoleResponsibility getInstanceWithScreenRef(Node node) {
		try {
			Node screenNode = node.getNodes().nextNode();
			return RoleResponsibility.getInstance(node, Screen.getInstance(screenNode, null));

		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * au.com.priritra.bamboo.business.service.logic.RoleResponsibilityLogic
	 * #findById(java.lang.String)
	 */
	@Override
	public RoleResponsibility findById(String id) {
		RoleResponsibility roleResponsibility = null;
		// A null or empty id returns null without touching the repository.
		if (StringUtils.isNotEmpty(id)) {
			Node node = roleResponsibilityInfo.findById(id);

			roleResponsibility = getInstanceWithAllRef(node);
		}
		return roleResponsibility;
	}

	@Override
	public RoleResponsibility findByExternalId(String externalId) {

		RoleResponsibility roleResponsibility = null;
		// A null or empty external id returns null without a lookup.
		if (StringUtils.isNotEmpty(externalId)) {

			
			Node node = roleResponsibilityInfo.findByExternalId(externalId);
			if (node != null) {
				roleResponsibility = getInstanceWithAllRef(node);
			}
		}
		return roleResponsibility;

	}

	@Override
	public List<RoleResponsibility> find(SearchCriteria searchCriteria) {
		List<RoleResponsibility> roleResponsibilities = new ArrayList<RoleResponsibility>();

		NodeIterator nodeIterator = roleResponsibilityInfo.find(searchCriteria);
		while (nodeIterator.hasNext()) {
			Node node = nodeIterator.nextNode();
			roleResponsibilities.add(getInstanceWithAllRef(node));
		}

		// Results pass through sortByLastModifiedDesc, whereas find(roleId) keeps storage order.
		return RoleResponsibility.sortByLastModifiedDesc(roleResponsibilities);
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return roleResponsibilityInfo.hasWeakReferences(id);
	}

	/**
	 * Lists one role's responsibilities by using the role id as the dependent id, with screens
	 * that carry no reference data.
	 */
	@Override
	public List<RoleResponsibility> find(String roleId) {

		List<RoleResponsibility> roleResponsibilities = new ArrayList<RoleResponsibility>();
		SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
		searchCriteria.setDependentId(roleId);

		NodeIterator nodeIterator = roleResponsibilityInfo.find(searchCriteria);
		while (nodeIterator.hasNext()) {
			Node node = nodeIterator.nextNode();
			roleResponsibilities.add(getInstanceWithScreenRef(node));
		}

		return roleResponsibilities;
	}

	private RoleResponsibility findByPath(String path) {

		// Used by copy to read back the node it has just created at a known path.
		Node node = roleResponsibilityInfo.findNodeByPath(path);
		return getInstanceWithAllRef(node);

	}
	
	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		Set<String> personIds = new HashSet<String>();


		// Only nodes under /Plans count; the browser is told the node's name before any lookup.
		// Person ids come from the scenario of the responsibility's parent role, and an empty id
		// or a null responsibility or role leaves the set empty.
		if (StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")) {
			BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
			String id = NodeUtils.getNodeId(node);
			if (StringUtils.isNotEmpty(id)) {
				RoleResponsibility roleResponsibility = findById(id);
				if (roleResponsibility != null) {
					String roleId = roleResponsibility.getParentId();
					Role role = roleLogic.findById(roleId);
					if (role != null) {
						String scenarioId = role.getScenarioId();
						personIds.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, scenarioId));
					}
				}
			}
		}


		return personIds;
	}



}
