/*
 * Maps role-position assignments between stored repository nodes and RolePosition objects, and
 * writes them back through rolePositionInfo. Each read fetches a node, then resolves its "role"
 * and "position" properties through roleLogic and positionLogic before building the object with
 * RolePosition.getInstance, so every node read costs two further lookups. Inbound API records are
 * upserted by external id and attached to a scenario. Primary flags are handled per role within a
 * scenario: marking one assignment primary first clears the flag on that role's other assignments
 * in the scenario.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.RolePositionInfo;
import au.com.priritra.bamboo.model.api.inbound.RolePositionApi;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the RolePosition Logic
 *
 */

@Service("rolePositionLogic")
@Transactional
public class RolePositionLogicImpl implements RolePositionLogic {

	/**
	 * Resolves the role id held on each node, and the role external id during import.
	 */
	@Autowired
	private RoleLogic roleLogic;

	/**
	 * Resolves the position id held on each node, and the position external id during import.
	 */
	@Autowired
	private PositionLogic positionLogic;

	/**
	 * Storage layer for role-position nodes; every save, delete and node lookup here goes through
	 * it.
	 */
	@Autowired
	private RolePositionInfo rolePositionInfo;


	/**
	 * Finds the parent scenario during import and supplies the person ids for a scenario.
	 */
	@Autowired
	private ScenarioLogic scenarioLogic;


	@Override
	public void save(RolePosition rolePosition) {
		// Writes straight to storage with no lookup of role, position or scenario.
		rolePositionInfo.save(rolePosition);
	}



	/**
	 * Upserts each inbound record: an assignment with the same external id is updated in place,
	 * otherwise a new one is created carrying that external id. The parent comes from the scenario
	 * external id when it is non-blank, else from the plan external id, and both go through
	 * scenarioLogic.findByExternalId.
	 */
	@Override
	public void save(List<RolePositionApi> rolePositions) {

		RolePosition rolePositionToAdd = null;
		RolePosition existingRolePosition = null;
		Position position = null;
		Role role = null;
		Scenario parentScenario = null;

		for (RolePositionApi eachRolePosition : rolePositions) {

			// Per-record lookups are reset at the top of each pass, so no value carries over from
			// the previous record.
			existingRolePosition = null;
			position = null;
			role = null;

			existingRolePosition = findByExternalId(eachRolePosition.getExternalId());
			if (existingRolePosition != null) {
				rolePositionToAdd = existingRolePosition;
			} else {
				rolePositionToAdd = new RolePosition();
				rolePositionToAdd.setExternalId(eachRolePosition.getExternalId());
			}

			if (StringUtils.isNotBlank(eachRolePosition.getScenarioExternalId())) {
				//Scenario role positions
				parentScenario = scenarioLogic.findByExternalId(eachRolePosition.getScenarioExternalId());

			} else {
				//Plan role positions
				parentScenario = scenarioLogic.findByExternalId(eachRolePosition.getPlanExternalId());
			}

			position = positionLogic.findByExternalId(eachRolePosition.getPositionExternalId());
			role = roleLogic.findByExternalId(eachRolePosition.getRoleExternalId());

			// Primary flag, role, position and scenario id are all overwritten, so an existing
			// assignment takes every one of these from the inbound record; unlike the map-based
			// save, no other assignment of the role has its primary flag cleared here.
			rolePositionToAdd.setPrimary(eachRolePosition.isPrimary());
			rolePositionToAdd.setRole(role);
			rolePositionToAdd.setPosition(position);
			rolePositionToAdd.setScenarioId(parentScenario.getId());

			save(rolePositionToAdd);

		}
	}


	/**
	 * Takes a map from role id to the id of the assignment that should be that role's primary,
	 * e.g. {r1 -> rp7}. For r1 it loads all assignments in the scenario, saves every one whose
	 * role is r1 with primary false, then loads rp7 and saves it with primary true.
	 */
	@Override
	public void save(Map<String, String> primaryRolePositionMap,
			String scenarioId) {


		RolePosition rolePosition;

		//Take the role ids from the map of role ids and their primary position id
		Set<String> roleIds = primaryRolePositionMap.keySet();

		Iterator<String> roleIdIterator = roleIds.iterator();
		while (roleIdIterator.hasNext()) {

			//Get the role
			String roleId = roleIdIterator.next();

			//Get the position that is associated to this role that should be the primary position
			RolePosition rolePositionUpdate = findById(primaryRolePositionMap.get(roleId));


			//Set all as non primary
			SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
			// The scenario search is rerun for every role in the map, so each pass sees the flags
			// stored by the passes before it.
			searchCriteria.setDependentId(scenarioId);
			List<RolePosition> rolePositionList = find(searchCriteria);

			Iterator<RolePosition> rolePositionIterator = rolePositionList.iterator();
			while (rolePositionIterator.hasNext()) {
				RolePosition rolePositionInScenario = rolePositionIterator.next();

				//If this assigned role position matches the role we are looking for
				if (roleId.equals(rolePositionInScenario.getRole().getId())) {
					rolePositionInScenario.setPrimary(false);
					rolePositionInScenario.setScenarioId(scenarioId);
					rolePositionInfo.save(rolePositionInScenario);
				}
			}


			//Now indicate the primary position for this role
			rolePosition = findById(rolePositionUpdate.getId());
			// The target is read again after the clearing pass, so the object saved here starts
			// from the state that pass stored rather than from the copy loaded before it.
			rolePosition.setPrimary(true);
			rolePosition.setScenarioId(scenarioId);
			rolePositionInfo.save(rolePosition);
		}

	}




	@Override
	public void delete(RolePosition rolePosition) {
		rolePositionInfo.delete(rolePosition);
	}

	@Override
	public RolePosition findById(String id) {
		RolePosition rolePosition = null;
		try {
			// Unlike findByExternalId, there is no null check on the node before its properties
			// are read.
			Node node = rolePositionInfo.findById(id);
			Role role = roleLogic.findById(NodeUtils.getString(node, "role"));
			Position position = positionLogic.findById(NodeUtils.getString(node, "position"));
			rolePosition = RolePosition.getInstance(node, role, position);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return rolePosition;
	}


	@Override
	public RolePosition findByExternalId(String externalId) {
		RolePosition rolePosition = null;

		try {
			// A missing node leaves the result null, which the import save uses to choose between
			// update and create.
			Node node = rolePositionInfo.findByExternalId(externalId);
			if (node != null) {
				Role role = roleLogic.findById(NodeUtils.getString(node, "role"));
				Position position = positionLogic.findById(NodeUtils.getString(node, "position"));
				rolePosition = RolePosition.getInstance(node, role, position);
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return rolePosition;

	}


	@Override
	public List<RolePosition> findByIds(String[] ids) {
		List<RolePosition> rolePositionList = new ArrayList<RolePosition>();
		try {
			// Ids are resolved in order; the first repository error aborts the whole call, so no
			// partial list is returned.
			for (String id : ids) {
				Node node = rolePositionInfo.findById(id);
				Role role = roleLogic.findById(NodeUtils.getString(node, "role"));
				Position position = positionLogic.findById(NodeUtils.getString(node, "position"));
				RolePosition rolePosition = RolePosition.getInstance(node, role, position);
				rolePositionList.add(rolePosition);
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return rolePositionList;
	}

	@Override
	public List<RolePosition> find(SearchCriteria searchCriteria) {

		List<RolePosition> rolePositions = new ArrayList<RolePosition>();

		try {

			NodeIterator nodeIterator = rolePositionInfo.find(searchCriteria);
			// A null iterator from storage yields an empty list rather than null.
			if (nodeIterator != null) {

				while (nodeIterator.hasNext()) {
					Node node = nodeIterator.nextNode();
					Role role = roleLogic.findById(NodeUtils.getString(node, "role"));
					Position position = positionLogic.findById(NodeUtils.getString(node, "position"));
					rolePositions.add(RolePosition.getInstance(node, role, position));
				}
			}

		} catch (RepositoryException re) {

			throw new RuntimeException(re);
		}
		return rolePositions;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return rolePositionInfo.hasWeakReferences(id);
	}


	/**
	 * Counts the scenario's assignments for roleId and stops at the second match, e.g. roles r1,
	 * r2, r1 give count 2 on the third item and true; one match or none gives false.
	 */
	@Override
	public boolean hasMoreThanOneRoleAssignment(String scenarioId,
			String roleId) {

		int count = 0;

		SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
		searchCriteria.setDependentId(scenarioId);
		List<RolePosition> rolePositionList = find(searchCriteria);

		Iterator<RolePosition> rolePositionIterator = rolePositionList.iterator();
		while (rolePositionIterator.hasNext()) {
			RolePosition rolePositionInScenario = rolePositionIterator.next();

			//If this assigned role position matches the role we are looking for
			if (roleId.equals(rolePositionInScenario.getRole().getId())) {
				if (++count > 1) {
					break;
				}
			}
		}

		return (count > 1) ? true : false;
	}


	/**
	 * Only nodes whose path starts with "/Plans" count; any other node, an empty node id or a null
	 * lookup gives an empty set. On a match the browser is told the affected role and position
	 * names, and the person ids come from scenarioLogic for the assignment's scenario.
	 */
	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		Set<String> personIds = new HashSet<String>();



		if (StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")) {

			String id = NodeUtils.getNodeId(node);
			if (StringUtils.isNotEmpty(id)) {
				RolePosition rolePosition = findById(id);
				if (rolePosition != null) {
					BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + rolePosition.getRole().getName() + " " + rolePosition.getPosition().getName());
					String scenarioId = rolePosition.getScenarioId();
					personIds.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, scenarioId));
				}
			}
		}


		return personIds;
	}


	/**
	 * Splits the search results into [primary, alternate] in that order, e.g. flags true, false,
	 * true give lists of sizes 2 and 1.
	 */
	@Override
	public List<ArrayList<RolePosition>> findGroupedRolesAndPositionList(SingleDependentFieldSearchCriteria singleDependentFieldSearchCriteria) {

		List<RolePosition> rolesAndPositionList = find(singleDependentFieldSearchCriteria);
		ArrayList<RolePosition> primaryList = new ArrayList<RolePosition>();
		ArrayList<RolePosition> alternateList = new ArrayList<RolePosition>();
		ArrayList<ArrayList<RolePosition>> groupedRolesAndPositionList = new ArrayList<ArrayList<RolePosition>>();

		if (rolesAndPositionList != null) {
			for (RolePosition rp : rolesAndPositionList) {
				if (rp.getPrimary()) {
					primaryList.add(rp);
				} else {
					alternateList.add(rp);
				}
			}
		}
		// When the search finds nothing, null is returned instead of two empty lists, so callers
		// must test for null.
		if (primaryList.isEmpty() && alternateList.isEmpty()) {
			groupedRolesAndPositionList = null;
		} else {
			groupedRolesAndPositionList.add(primaryList);
			groupedRolesAndPositionList.add(alternateList);
		}

		return groupedRolesAndPositionList;

	}

}
