/*
 * Loads and saves ConsoleGroup nodes through consoleGroupInfo and turns repository nodes into
 * ConsoleGroup objects. There are two conversions: a plain one without members, and one that also
 * resolves the person ids in the node's consoleGroupAssignTo property through personLogic.
 * findById, and find with loadRefs set, use the member-loading form; findByIds, findByName,
 * findByCode and plain find do not.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ConsoleGroupInfo;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The ConsoleGroupLogicImpl class enforces the interface rules for a ConsoleGroup entity.
 */
@Service("consoleGroupLogic")
@Transactional
public class ConsoleGroupLogicImpl implements ConsoleGroupLogic {

	/** Declare @Autowired to link the dependencies in the Spring IoC container at runtime. */
	@Autowired
	private ConsoleGroupInfo consoleGroupInfo;

	/**
	 * PersonLogic dependency
	 */
	@Autowired
	private PersonLogic personLogic;

	/** {@inheritDoc} */
	public void save(ConsoleGroup consoleGroup) {
		consoleGroupInfo.save(consoleGroup);
	}

	/** {@inheritDoc} */
	public void delete(ConsoleGroup consoleGroup) {
	    consoleGroupInfo.delete(consoleGroup);
	}

	/**
	 * Renames the consoleGroupName.
	 *
	 * @param fromGroupId -
	 *            rename from
	 * @param newGroup -
	 *            new consoleGroup
	 */
	public void rename(String fromGroupId, ConsoleGroup newGroup ) {
		// Only the name is copied from newGroup onto the stored group before it is saved; every
		// other field of newGroup is ignored.
		ConsoleGroup group = findById(fromGroupId);
		group.setName(newGroup.getName());
		consoleGroupInfo.save(group);
	}

	/** {@inheritDoc} */
	public ConsoleGroup findById(String id) {
		Node node = consoleGroupInfo.findById(id);
		return getInstanceWithRef(node);
	}

	private ConsoleGroup getInstance(Node node) {
		try{
			// Passing null for the members builds the group without loading the assigned persons.
			return ConsoleGroup.getInstance(node,null);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	private ConsoleGroup getInstanceWithRef(Node node) {
		try{
			// Reads the assigned person ids from consoleGroupAssignTo and loads them with one
			// personLogic.findByIds call per group.
			return ConsoleGroup.getInstance(node,personLogic.findByIds(NodeUtils.getStrings(node, "consoleGroupAssignTo")));
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/** {@inheritDoc} */
	public List<ConsoleGroup> findByIds(String[] ids){
		List<ConsoleGroup> groupList = new ArrayList<ConsoleGroup>();
		// Members are not loaded here. A null from getInstance is skipped, so the result can be
		// shorter than ids.
		for (String id: ids) {
			Node node = consoleGroupInfo.findById(id);
			ConsoleGroup group = getInstance(node);
			if (group != null){
				groupList.add(group);
			}
		}
		return groupList;
	}

	/** {@inheritDoc} */
    public List<ConsoleGroup> find(SearchCriteria searchCriteria) {
    	// Defaults to the lighter conversion, which does not load members.
    	return this.find(searchCriteria,false);
    }

	/** {@inheritDoc} */
	public List<ConsoleGroup> find(SearchCriteria searchCriteria, boolean loadRefs) {
		List<ConsoleGroup> groups = new ArrayList<ConsoleGroup>();
		NodeIterator nodeIterator = consoleGroupInfo.find(searchCriteria);
		while (nodeIterator.hasNext()) {
			Node node = nodeIterator.nextNode();
			if (loadRefs){
				groups.add(getInstanceWithRef(node));
			} else
			groups.add(getInstance(node));
		}
		return groups;
	}

	/** {@inheritDoc} */
	public ConsoleGroup findByName(String name) {
		ConsoleGroup group = null;
		try {
			Node node = consoleGroupInfo.findByName(name);
			// Returns null when no node has the name; findByCode below does the same for an
			// unknown code.
			if (node != null) {
				group = ConsoleGroup.getInstance(node,null);
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return group;
	}

	/** {@inheritDoc} */
	public boolean hasWeakReferences(String id) {
		return consoleGroupInfo.hasWeakReferences(id);
	}

    /** {@inheritDoc} */
    public ConsoleGroup findByCode(String code) {
        ConsoleGroup group = null;
        try {
            Node node = consoleGroupInfo.findByCode(code);
            if (node != null) {
                group = ConsoleGroup.getInstance(node,null);
            }
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return group;
    }

    /** {@inheritDoc} */
    public List<Person> findPersons(String id) {
        List<Person> list=null;
        //retrieve node where id = node id
        Node node= consoleGroupInfo.findById(id);
        // Returns null, not an empty list, when no node exists for the id.
        if (node !=null){
            list = personLogic.findByIds(NodeUtils.getStrings(node, "consoleGroupAssignTo"));
        }
        return list;
    }
}
