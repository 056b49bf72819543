/*
 * Turns data group repository nodes from DataGroupInfo into DataGroup objects and passes writes
 * straight through to it. Lookups come in two depths: getInstanceWithRef also loads the assigned
 * persons through PersonLogic from the node's "dataGroupAssignTo" values, while getInstance and
 * the name and external-id lookups pass null for them. Public methods run inside the class-level
 * Spring transaction, and a caught RepositoryException is rethrown wrapped in a RuntimeException.
 * populateDataGroups resolves incoming names to stored, previously added or newly saved groups.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.model.api.inbound.DataGroupApi;
import au.com.priritra.bamboo.model.jcr.DataGroup;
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

@Service("dataGroupLogic")
@Transactional
public class DataGroupLogicImpl implements DataGroupLogic {

    @Autowired
    private DataGroupInfo dataGroupInfo;

    @Autowired
    private PersonLogic personLogic;

    @Override
    public void save(DataGroup dataGroup) {
        dataGroupInfo.save(dataGroup);
    }

    @Override
    public void delete(DataGroup dataGroup) {
        dataGroupInfo.delete(dataGroup);
    }

    /**
     * Reloads the stored group by id and copies only the name from newGroup before saving the
     * reloaded group, so every other field of newGroup is ignored.
     */
    @Override
    public void rename(final String fromGroupId, final DataGroup newGroup) {
        DataGroup group = this.findById(fromGroupId);
        group.setName(newGroup.getName());
        dataGroupInfo.save(group);
    }

    @Override
    public DataGroup findById(String id) {
        Node node = dataGroupInfo.findById(id);
        return getInstanceWithRef(node);
    }

    private DataGroup getInstance(Node node) {
        try {
            return DataGroup.getInstance(node, null);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    private DataGroup getInstanceWithRef(Node node) {
        try {
            return DataGroup.getInstance(node, personLogic.findByIds(
                    NodeUtils.getStrings(node, "dataGroupAssignTo")));
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    /**
     * Each id is a separate repository lookup, and the groups are built without assigned persons.
     * Any group for which getInstance returns null is dropped, so the list can be shorter than ids
     * but keeps their order.
     */
    @Override
    public List<DataGroup> findByIds(String[] ids) {
        List<DataGroup> groupList = new ArrayList<>();
        DataGroup group;
        for (String id : ids) {
            Node node = dataGroupInfo.findById(id);
            group = getInstance(node);
            if (group != null) {
                groupList.add(group);
            }
        }

        return groupList;
    }

    @Override
    public List<DataGroup> find(SearchCriteria searchCriteria) {
        return this.find(searchCriteria, false);
    }

    /**
     * With loadRefs true, each result node costs one extra PersonLogic lookup to fill the assigned
     * persons; with false they stay unset. The list follows the iterator order.
     */
    @Override
    public List<DataGroup> find(SearchCriteria searchCriteria, boolean loadRefs) {
        List<DataGroup> groups = new ArrayList<>();
        NodeIterator nodeIterator = dataGroupInfo.find(searchCriteria);
        Node node;
        while (nodeIterator.hasNext()) {
            node = (Node) nodeIterator.next();
            if (loadRefs) {
                groups.add(getInstanceWithRef(node));
            } else {
                groups.add(getInstance(node));
            }

        }
        return groups;
    }

    @Override
    public DataGroup findByName(String name) {
        DataGroup group = null;
        try {
            Node node = dataGroupInfo.findByName(name);
            // A missing node gives a null result instead of an exception, and a found group is
            // built without assigned persons.
            if (node != null) {
                group = DataGroup.getInstance(node, null);
            }
            return group;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public DataGroup findByExternalId(String externalId) {
        DataGroup group = null;
        try {
            Node node = dataGroupInfo.findByExternalId(externalId);
            if (node != null) {
                group = DataGroup.getInstance(node, null);
            }
            return group;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return dataGroupInfo.hasWeakReferences(id);
    }

    /**
     * Reads the person ids straight from the node without building a DataGroup. Returns null, not
     * an empty list, when no node is found for the id.
     */
    @Override
    public List<Person> findPersons(String id) {
        List<Person> list = null;
        Node node = dataGroupInfo.findById(id);
        if (node != null) {
            list = personLogic.findByIds(NodeUtils.getStrings(node, "dataGroupAssignTo"));
        }
        return list;
    }

    /**
     * Pushes a progress message naming the node to the browser, then collects the ids in the call
     * tree of each person assigned to the group. The HashSet merges ids shared between call trees,
     * so a person reached from two assignees appears once. An empty node id or a group with no
     * assignees yields an empty set.
     */
    @Override
    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
        BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
        Set<String> personIds = new HashSet<>();
        String dataGroupId = NodeUtils.getNodeId(node);
        if (StringUtils.isNotEmpty(dataGroupId)) {
            DataGroup dataGroup = this.findById(dataGroupId);
            if (dataGroup != null) {
                List<Person> persons = dataGroup.getAssignTo();
                if (persons != null && !persons.isEmpty()) {
                    for (Person person : persons) {
                        personIds.addAll(personLogic.findPersonCallTree(msa, person.getId()));
                    }
                }
            }
        }

        return personIds;
    }

    @Override
    public void removePersonFromDatagroups(String personID) {
        dataGroupInfo.removePersonFromDatagroups(personID);
    }

    @Override
    public void addPersonToDataGroups(final Person person) {
        dataGroupInfo.addPersonToDataGroups(person);
    }

    /**
     * Maps each incoming name to a group in input order. It first looks for a stored group with
     * that name, then for a matching entry in previouslyAddedDataGroups, and otherwise creates and
     * saves a new group with read and write set. For example, with names A, B and C, where A is
     * stored and B is in the previous list, the result is stored A, the previous B and a newly
     * saved C.
     */
    @Override
    public List<DataGroup> populateDataGroups(List<DataGroupApi> dataGroups, List<DataGroup> previouslyAddedDataGroups) {

        List<DataGroup> associatedDataGroups = new ArrayList<>();
        for (DataGroupApi dataGroupName : dataGroups) {

            // search for matching data group
            DataGroup dataGroup = findByName(dataGroupName.getName());
            if (dataGroup != null) {
                // add existing data group
                associatedDataGroups.add(dataGroup);
                continue;
            }

            // prevent duplicates if data group already added to dataGroupList
            boolean alreadyExists = false;
            if (previouslyAddedDataGroups != null && !previouslyAddedDataGroups.isEmpty()) {
                for (DataGroup dataGroupAlreadyAdded : previouslyAddedDataGroups) {
                    // StringUtils.equals treats two null names as equal, so a null incoming name
                    // matches a previously added group whose name is null.
                    if (StringUtils.equals(dataGroupName.getName(), dataGroupAlreadyAdded.getName())) {
                        alreadyExists = true;
                        associatedDataGroups.add(dataGroupAlreadyAdded); // if exists add existing
                        break;
                    }
                }
            }

            // group does not exist, therefore save
            if (!alreadyExists) {
                DataGroup newDataGroup = new DataGroup();
                newDataGroup.setName(dataGroupName.getName());
                newDataGroup.setRead(true);
                newDataGroup.setWrite(true);
                // The new group is saved within the current transaction before it is returned, so
                // the caller receives a group that has already gone through DataGroupInfo.save.
                save(newDataGroup);

                // add dataGroup to be associated with the person
                associatedDataGroups.add(newDataGroup);
            }
        }

        return associatedDataGroups;
    }
}
