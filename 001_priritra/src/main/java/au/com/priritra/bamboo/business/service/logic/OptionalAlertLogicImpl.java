/*
 * Maps optional alert JCR nodes from optionalAlertInfo to OptionalAlert objects in two forms. The
 * bare form passes null references, while the full form resolves data groups through
 * dataGroupLogic and assigned persons through personLogic. The defaults differ: findById(id) loads
 * references, while find(criteria) and findByIds do not. findPersonAffectedByThisNode reloads the
 * alert and then each of its data groups to collect the ids of the persons assigned to them.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.OptionalAlertInfo;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.jcr.Person;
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

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("optionalAlertLogic")
@Transactional
public class OptionalAlertLogicImpl implements OptionalAlertLogic {

	@Autowired
	private OptionalAlertInfo optionalAlertInfo;
	@Autowired
	private DataGroupLogic dataGroupLogic;
	@Autowired
	private PersonLogic personLogic;

	@Override
	public void save(OptionalAlert profile) {
		optionalAlertInfo.save(profile);
	}

	@Override
	public void delete(OptionalAlert profile) {
		optionalAlertInfo.delete(profile);
	}

	@Override
	public void rename(String fromGroupId, OptionalAlert newGroup) {
		// Loads the stored alert with references, changes only its name and saves it, so the other
		// fields of newGroup are ignored.
		OptionalAlert profile = findById(fromGroupId);
		profile.setName(newGroup.getName());
		optionalAlertInfo.save(profile);
	}

	@Override
	public OptionalAlert findById(String id) {
		return findById(id, true);
	}

	@Override
	public OptionalAlert findById(String id, boolean loadAllRefs) {
		Node node = optionalAlertInfo.findById(id);
		OptionalAlert optionalAlert = null;
		if (loadAllRefs) {
			optionalAlert = getInstanceWithRef(node);
		} else {
			optionalAlert = getInstance(node);
		}
		return optionalAlert;
	}

	private OptionalAlert getInstance(Node node) {
		OptionalAlert optionalAlert;
		try {
			// Both reference arguments are null, so the data group and person fields are whatever
			// OptionalAlert.getInstance makes of null.
			optionalAlert = OptionalAlert.getInstance(node, null, null);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return optionalAlert;
	}

	private OptionalAlert getInstanceWithRef(Node node) {
		OptionalAlert profile;
		try {
			// The node's "dataGroups" and "optionalAlertAssignTo" properties hold the ids that are
			// resolved into data groups and persons.
			profile = OptionalAlert.getInstance(node, dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")), 
					personLogic.findByIds(NodeUtils.getStrings(node, "optionalAlertAssignTo")));
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return profile;
	}

	@Override
	public List<OptionalAlert> findByIds(String[] ids) {
		List<OptionalAlert> profileList = new ArrayList<OptionalAlert>();
		// ids must not be null, because the for-each throws NullPointerException on a null array.
		// Each id costs one repository lookup.
		for (String id : ids) {
			Node node = optionalAlertInfo.findById(id);
			// References are not loaded here.
			OptionalAlert profile = getInstance(node);
			// Null results are skipped, so the returned list can be shorter than ids.
			if (profile != null) {
				profileList.add(profile);
			}
		}
		return profileList;
	}

	@Override
	public List<OptionalAlert> find(SearchCriteria searchCriteria) {
		// The default search loads no references, unlike findById(id).
		return find(searchCriteria, false);
	}
	
	@Override
	public List<OptionalAlert> find(SearchCriteria searchCriteria, boolean loadRefs) {
		List<OptionalAlert> profiles = new ArrayList<OptionalAlert>();
		NodeIterator nodeIterator = optionalAlertInfo.find(searchCriteria);
		while (nodeIterator.hasNext()) {
			Node node = (Node) nodeIterator.next();
			if (loadRefs) {
				profiles.add(getInstanceWithRef(node));
			} else {
				profiles.add(getInstance(node));
			}
		}
		return profiles;
	}

	@Override
	public OptionalAlert findByName(String name) {
		OptionalAlert profile = null;
		try {
			Node node = optionalAlertInfo.findByName(name);
			// An unknown name yields null instead of an exception.
			if (node != null) {
				profile = OptionalAlert.getInstance(node, null, null);
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return profile;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return optionalAlertInfo.hasWeakReferences(id);
	}

	@Override
	public List<DataGroup> findDataGroups(String id) {
		// Returns null, not an empty list, when no node has the id.
		List<DataGroup> list = null;
		Node node = optionalAlertInfo.findById(id);
		if (node != null) {
			list = dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups"));
		}
		return list;
	}

	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
		Set<String> personIds = new HashSet<String>();
		String lmtId = NodeUtils.getNodeId(node);
		if (StringUtils.isNotEmpty(lmtId)) {
			// findById(id) loads references, so the alert's data groups are populated. Each group
			// is then fetched again by id and its assignTo persons are read, and the Set removes
			// persons shared by several groups.
			OptionalAlert lmt = findById(lmtId);
			if (lmt != null && lmt.getDataGroups() != null && !lmt.getDataGroups().isEmpty()) {
				for (DataGroup dataGroup : lmt.getDataGroups()) {
					DataGroup dataGroupWithRef = dataGroupLogic.findById(dataGroup.getId());
					if (dataGroupWithRef != null) {
						List<Person> persons = dataGroupWithRef.getAssignTo();
						if (persons != null && !persons.isEmpty()) {
							personIds.addAll(Person.getIds(persons));
						}
					}
				}
			}
		}
		return personIds;
	}
}
